/*
 * Reads plain text line by line. Each chunk gets a line reader that yields LongWritable keys and
 * Text values.
 */
package org.apache.hadoop.mapreduce.lib.input;

import es.udc.gac.flamemr.core.conf.AbstractConfiguration;
import es.udc.gac.flamemr.core.data.chunk.DataChunk;
import es.udc.gac.flamemr.core.data.record.LineRecordReader;
import es.udc.gac.flamemr.core.data.record.RecordReader;
import es.udc.gac.flamemr.util.FlameMRException;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;

/**
 * Text input format.
 */
public class TextInputFormat extends FileInputFormat<LongWritable, Text> {

	@Override
	public RecordReader<LongWritable, Text> getRecordReader(
			AbstractConfiguration conf, DataChunk inputChunk)
			throws FlameMRException {
		// A fresh reader is made for each chunk from the chunk and the job configuration.
		return new LineRecordReader(inputChunk, conf);
	}

}
