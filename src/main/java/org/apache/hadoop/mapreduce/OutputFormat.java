package org.apache.hadoop.mapreduce;

import es.udc.gac.flamemr.core.conf.AbstractConfiguration;
import es.udc.gac.flamemr.core.data.record.RecordWriter;
import es.udc.gac.flamemr.io.output.SplitWriter;
import es.udc.gac.flamemr.util.FlameMRException;
import es.udc.gac.flamemr.util.InstanceCreationException;

import java.io.IOException;

/**
 * MapReduce output format.
 * <p>
 * FlameMR OutputFormats must provide the next features: <ul>
 * <li>Output stage validation</li>
 * <li>Record writing</li>
 * <li>File splitting</li>
 * </ul>
 * @param <K> the output key class
 * @param <V> the output value class
 */
public interface OutputFormat<K, V> {

	/**
	 * Returns the writer for final output records. It throws InstanceCreationException if the
	 * writer cannot be instantiated.
	 */
	public RecordWriter<K, V> getRecordWriter(AbstractConfiguration conf)
			throws InstanceCreationException, FlameMRException;

	/**
	 * Validates the output stage before records are written. Throwing here rejects the job's
	 * output setup.
	 */
	public void checkOutputSpecs(JobContext context)
			throws IOException, InterruptedException;

	/**
	 * Gets a specific split writer.
	 * @return the file splitter
	 * @throws InstanceCreationException if the split writer cannot be
	 * instantiated
	 */
	public SplitWriter getSplitWriter(AbstractConfiguration conf)
			throws InstanceCreationException;

}
