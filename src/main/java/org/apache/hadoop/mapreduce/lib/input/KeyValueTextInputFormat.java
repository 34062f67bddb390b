/*
 * Makes file input read each chunk as key/value pairs where both key and value are Text, using a
 * key/value line reader.
 */
package org.apache.hadoop.mapreduce.lib.input;

import es.udc.gac.flamemr.core.conf.AbstractConfiguration;
import es.udc.gac.flamemr.core.data.chunk.DataChunk;
import es.udc.gac.flamemr.core.data.record.KeyValueRecordReader;
import es.udc.gac.flamemr.core.data.record.RecordReader;
import es.udc.gac.flamemr.util.FlameMRException;

import org.apache.hadoop.io.Text;

public class KeyValueTextInputFormat extends FileInputFormat<Text, Text> {

	@Override
	public RecordReader<Text, Text> getRecordReader(AbstractConfiguration conf,
			DataChunk inputChunk) throws FlameMRException {
		// A new reader is built for every chunk it is asked about.
		return new KeyValueRecordReader(inputChunk, conf);
	}

}
