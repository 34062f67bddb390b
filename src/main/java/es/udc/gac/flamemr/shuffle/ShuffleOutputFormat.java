/*
 * Supplies a new ShuffleRecordWriter on every call, which writes records in the length-prefixed
 * shuffle layout.
 */
package es.udc.gac.flamemr.shuffle;

import es.udc.gac.flamemr.core.conf.AbstractConfiguration;
import es.udc.gac.flamemr.core.data.record.RecordWriter;

import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;

public class ShuffleOutputFormat<K, V> extends FileOutputFormat<K, V> {

	@Override
	public RecordWriter<K, V> getRecordWriter(AbstractConfiguration conf) {
		return new ShuffleRecordWriter<K, V>(conf);
	}

}
