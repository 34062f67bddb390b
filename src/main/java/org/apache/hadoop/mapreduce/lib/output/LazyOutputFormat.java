package org.apache.hadoop.mapreduce.lib.output;

/**
 * Holds only the key that Hadoop's JobConf reads from this class while it loads (JobConf is
 * loaded whenever Hadoop builds a configured object, and by TotalOrderPartitioner's Job). The
 * jar's class extends Hadoop's abstract OutputFormat, which cannot link here because the
 * project's own OutputFormat is an interface.
 */
public class LazyOutputFormat {

	public static String OUTPUT_FORMAT = "mapreduce.output.lazyoutputformat.outputformat";

}
