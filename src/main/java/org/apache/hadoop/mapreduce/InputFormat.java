package org.apache.hadoop.mapreduce;

import es.udc.gac.flamemr.core.conf.AbstractConfiguration;
import es.udc.gac.flamemr.core.data.chunk.DataChunk;
import es.udc.gac.flamemr.core.data.record.RecordReader;
import es.udc.gac.flamemr.io.input.SplitReader;
import es.udc.gac.flamemr.util.FlameMRException;

/**
 * MapReduce input format: reads the input splits into chunks (split reader) and the records of
 * a chunk (record reader).
 * @param <K> the input key class
 * @param <V> the input value class
 */
public abstract class InputFormat<K, V> {

	/**
	 * Returns a new reader for the records of a chunk read by this format's split reader.
	 */
	public abstract RecordReader<K, V> getRecordReader(AbstractConfiguration conf,
			DataChunk dataChunk) throws FlameMRException;

	/**
	 * Returns the reader that turns an input split into a chunk.
	 */
	public abstract SplitReader getSplitReader(AbstractConfiguration conf)
			throws FlameMRException;

}
