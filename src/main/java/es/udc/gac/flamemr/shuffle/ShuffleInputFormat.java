/*
 * Supplies readers for shuffle chunks: each call builds a new ShuffleRecordReader over the given
 * chunk, decoding the length-prefixed records that ShuffleRecordWriter writes.
 */
package es.udc.gac.flamemr.shuffle;

import es.udc.gac.flamemr.core.conf.AbstractConfiguration;
import es.udc.gac.flamemr.core.data.chunk.DataChunk;
import es.udc.gac.flamemr.core.data.record.RecordReader;
import es.udc.gac.flamemr.util.FlameMRException;

import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;

public class ShuffleInputFormat<K, V> extends FileInputFormat<K, V> {
	
	@Override
	public RecordReader<K, V> getRecordReader(AbstractConfiguration conf, 
			DataChunk inputChunk) throws FlameMRException {
		return new ShuffleRecordReader<K, V>(inputChunk, conf);
	}
	
}
