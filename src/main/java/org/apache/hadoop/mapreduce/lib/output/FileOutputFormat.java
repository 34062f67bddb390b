package org.apache.hadoop.mapreduce.lib.output;

import es.udc.gac.flamemr.core.conf.AbstractConfiguration;
import es.udc.gac.flamemr.core.conf.ConfigurationProperties;
import es.udc.gac.flamemr.io.output.OutputWriterFactory;
import es.udc.gac.flamemr.io.output.SplitWriter;
import es.udc.gac.flamemr.util.InstanceCreationException;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.OutputFormat;

/**
 * Base of the file-based output formats: chunks are written to files under the job's output dir
 * by the configured split writer.
 * @param <K> the output key class
 * @param <V> the output value class
 */
public abstract class FileOutputFormat<K, V> implements OutputFormat<K, V> {

	/**
	 * The split writer class: SimpleFileWriter (default) or PoolFileWriter.
	 */
	private static final String SPLITWRITERCLASSPROPERTY = "SplitWriter.class";

	@Override
	public SplitWriter getSplitWriter(AbstractConfiguration conf)
			throws InstanceCreationException {
		return OutputWriterFactory.newOutputWriter(conf, SPLITWRITERCLASSPROPERTY);
	}

	/**
	 * The output dir must be set and must not exist yet.
	 */
	@Override
	public void checkOutputSpecs(JobContext context) throws IOException, InterruptedException {
		Configuration conf = context.getConfiguration();
		String outputDir = conf.get(ConfigurationProperties.JOBOUTPUT);
		if (outputDir == null)
			throw new IOException("Output directory not set");
		Path path = new Path(outputDir);
		if (path.getFileSystem(conf).exists(path))
			throw new IOException("Output directory " + path + " already exists");
	}

}
