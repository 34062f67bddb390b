package es.udc.gac.flamemr.core.data.record;

import es.udc.gac.flamemr.core.data.chunk.DataChunk;
import es.udc.gac.flamemr.util.FlameMRException;

/**
 * Serializes KV pairs into DataChunks. bytesToWrite lets callers pick chunk boundaries before
 * writing.
 */
public interface RecordWriter<KEYOUT, VALUEOUT> {
	
	
	/**
	 * Writes the specified KEYOUT,VALUEOUT to the target DataChunk
	 */
	public int write(DataChunk outputChunk,KEYOUT keyOut, VALUEOUT valueOut) throws FlameMRException;
	
	
	/**
	 * Gets the required bytes for writing the specified KEYOUT,VALUEOUT
	 */
	public int bytesToWrite(KEYOUT keyOut, VALUEOUT valueOut);
	
	

}
