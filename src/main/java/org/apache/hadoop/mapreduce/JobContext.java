package org.apache.hadoop.mapreduce;

import org.apache.hadoop.conf.Configuration;

/**
 * The job as seen by {@link OutputFormat#checkOutputSpecs}. An interface, as Hadoop's: its Job
 * class implements it when Hadoop code running inside the worker builds a Job.
 */
public interface JobContext {

	public Configuration getConfiguration();

}
