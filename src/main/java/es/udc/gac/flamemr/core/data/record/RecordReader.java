package es.udc.gac.flamemr.core.data.record;

import es.udc.gac.flamemr.core.conf.AbstractConfiguration;
import es.udc.gac.flamemr.core.data.chunk.DataChunk;
import es.udc.gac.flamemr.util.FlameMRException;

/**
 * A RecordReader reads records from a {@link DataChunk} to build a KV pair.
 */
public abstract class RecordReader<KEYIN, VALUEIN> implements Comparable<RecordReader<KEYIN, VALUEIN>>{
	
	/**
	 * Moves to the next record.
	 * @return true if the move is correct, false if EOF has been reached
	 * @throws FlameMRException thrown in case of error
	 */
	public abstract boolean nextKeyValue() throws FlameMRException;
	
	/**
	 * Gets the current key
	 */
	public abstract KEYIN getCurrentKey();
	
	/**
	 * Value of the current pair, matching getCurrentKey().
	 */
	public abstract VALUEIN getCurrentValue();

	/**
	 * Copies current KV pair to target.
	 * @param target 
	 * @throws FlameMRException
	 */
	public abstract void copyPair(DataChunk target) throws FlameMRException ;
	
	public abstract Class<KEYIN> getKeyClass();
	
	public abstract Class<VALUEIN> getValueClass();



	/**
	 * Each call builds a new IterableRecordReader around this reader.
	 */
	public IterableRecordReader getIterableRecordReader(AbstractConfiguration conf) throws FlameMRException {
		
		return new IterableRecordReader<KEYIN,VALUEIN>(this,conf);
		
	}
	
}
