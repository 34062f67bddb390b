/*
 * Holds the property keys for job-level settings as shared constants, so callers read and write
 * the same strings. Keys mix standard Hadoop mapreduce names with FlameMR-specific ones for
 * debugging, containers, memory and networking.
 */
package es.udc.gac.flamemr.core.conf;

public class ConfigurationProperties {
	/**
	 * These three reuse Hadoop's own key names, so values set under the usual Hadoop job
	 * properties are read here.
	 */
	public static final String JOBOUTPUT = "mapreduce.output.fileoutputformat.outputdir";
	public static final String JOBINPUT = "mapreduce.input.fileinputformat.inputdir";
	public static final String JOBNAME = "mapreduce.job.name";
	public static final String JOBDEBUG = "FlameMR.job.debug";
	public static final String JOBPROFILE = "FlameMR.job.profile";
	public static final String CONTAINERMEMORY = "FlameMR.job.container.memory";
	public static final String CONTAINERVIRTUALCORES = "FlameMR.job.container.virtual_cores";
	public static final String CONTAINERSPERNODE = "FlameMR.job.containers.per.node";
	public static final String WORKING_DIR = "FlameMR.job.working.dir";
	public static final String NETWORK_CONNECTIONS_PER_WORKER = "NetworkManager.connections_per_worker";
	public static final String NETWORK_PARALLEL_COPIES = "NetworkManager.parallel_copies";
	public static final String JOBAMMEMORY = "FlameMR.job.am_memory";
	public static final String CONF_FILE = "FlameMR.job.conf.file";

}
