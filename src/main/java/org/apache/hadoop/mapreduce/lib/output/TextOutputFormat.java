package org.apache.hadoop.mapreduce.lib.output;

import es.udc.gac.flamemr.core.conf.AbstractConfiguration;
import es.udc.gac.flamemr.core.data.record.RecordWriter;
import es.udc.gac.flamemr.core.data.record.TextRecordWriter;

/**
 * Writes each pair as a text line: key, separator (key.value.separator, tab by default), value.
 * @param <K> the output key class
 * @param <V> the output value class
 */
public class TextOutputFormat<K, V> extends FileOutputFormat<K, V> {

	/**
	 * Hadoop's JobConf reads this key from this class while it loads.
	 */
	public static String SEPARATOR = "mapreduce.output.textoutputformat.separator";

	@SuppressWarnings("unchecked")
	@Override
	public RecordWriter<K, V> getRecordWriter(AbstractConfiguration conf) {
		return (RecordWriter<K, V>) (RecordWriter<?, ?>) new TextRecordWriter(conf);
	}

}
