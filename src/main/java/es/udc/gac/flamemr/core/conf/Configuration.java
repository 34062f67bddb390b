/*
 * Wraps a Hadoop configuration and forwards typed property reads and writes to it, layering the
 * bundled defaults first and a job file after them through loadProperties. Alongside it keeps the
 * worker's runtime state: its id, the worker list, the input splits, a data pool and partitioner
 * built lazily on first request, and the counters. The calls need an order: setWorkerId before
 * setWorkersFile, because the local worker is looked up by id while the file loads, and
 * updateNumberOfThreads before getNumberOfThreads, which otherwise returns 0. The partition
 * arithmetic divides by the size of the worker list, so that list must be set first.
 */
package es.udc.gac.flamemr.core.conf;

import es.udc.gac.flamemr.core.data.chunk.DataBufferFactory;
import es.udc.gac.flamemr.core.data.chunk.DataChunk;
import es.udc.gac.flamemr.core.data.record.RecordWriterFactory;
import es.udc.gac.flamemr.core.data.spill.DataPool;
import es.udc.gac.flamemr.core.data.spill.SimpleDataPool;
import es.udc.gac.flamemr.core.data.structure.DataStructureFactory;
import es.udc.gac.flamemr.io.FileSystemUtils;
import es.udc.gac.flamemr.io.FlameMRIOException;
import es.udc.gac.flamemr.io.input.InputLocationFactory;
import es.udc.gac.flamemr.io.input.InputSplit;
import es.udc.gac.flamemr.io.net.NetworkDestination;
import es.udc.gac.flamemr.partition.HashPartitioner;
import es.udc.gac.flamemr.partition.Partitioner;
import es.udc.gac.flamemr.util.ClassLoaderUtils;
import es.udc.gac.flamemr.util.InstanceCreationException;
import es.udc.gac.flamemr.util.WorkerProxy;
import es.udc.gac.flamemr.util.WorkerProxyFactory;
import es.udc.gac.flamemr.yarn.FlameMRConstants;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.Counters;

/**
 * The worker's configuration: job properties live in a Hadoop configuration (the shipped
 * defaults, then the job's file), while the worker topology, the data pool, the partitioner and
 * the counters are kept here, one per worker. Partition p belongs to worker p % workers, where it
 * is the relative partition p / workers.
 */
public class Configuration extends AbstractConfiguration {
	/**
	 * Loaded as a classpath resource in the constructor; Hadoop lets resources added later
	 * override earlier ones, so job files loaded afterwards win over these defaults.
	 */
	private static final String DEFAULTSFILE = "job-defaults.xml";
	private static final String NUMREDUCESPROPERTY = "mapreduce.job.reduces";
	private static final String WORKERCORESPROPERTY = "Worker.cores";
	private static final String DATAPOOLCLASSPROPERTY = "DataPool.class";
	/**
	 * Used when DataPool.class is unset.
	 */
	private static final Class<? extends DataPool> DEFAULTDATAPOOLCLASS = SimpleDataPool.class;
	private static final String PARTITIONERCLASSPROPERTY = "Partitioner.class";
	@SuppressWarnings("rawtypes")
	private static final Class<? extends Partitioner> DEFAULTPARTITIONERCLASS = HashPartitioner.class;
	private static final String FILEPREFIX = "part-";

	private final org.apache.hadoop.conf.Configuration conf;
	private final Counters counters = new Counters();
	/**
	 * Stays 0 until updateNumberOfThreads runs.
	 */
	private int numberOfThreads;
	private int workerId;
	private List<InputSplit> inputLocations;
	private List<WorkerProxy> workerProxies;
	/**
	 * Filled either by setWorkersFile, from the id, or directly by setWorkerProxies.
	 */
	private WorkerProxy thisWorker;
	private DataPool dataPool;
	private Partitioner<?, ?> partitioner;

	public Configuration(org.apache.hadoop.conf.Configuration conf) {
		this.conf = conf;
		conf.addResource(DEFAULTSFILE);
	}

	@Override
	public void loadProperties(String filePrefix) {
		// A Path is read from a file system rather than looked up on the classpath, and because it
		// is added after the defaults its values override theirs.
		conf.addResource(new Path(filePrefix));
	}

	@Override
	public void storeProperties(Path filePath) throws IOException {
		// The path's scheme picks the file system, and try-with-resources closes the stream even
		// when writeXml fails.
		try (OutputStream out = filePath.getFileSystem(conf).create(filePath)) {
			conf.writeXml(out);
		}
	}

	@Override
	public org.apache.hadoop.conf.Configuration getConfiguration() {
		return conf;
	}

	@Override
	public boolean debug() {
		return getBoolean(ConfigurationProperties.JOBDEBUG, false);
	}

	@Override
	public void setDebug(boolean debug) {
		conf.setBoolean(ConfigurationProperties.JOBDEBUG, debug);
	}

	/**
	 * A null property has no value, where Hadoop's get would throw.
	 */
	@Override
	public String get(String property) {
		return property == null ? null : conf.get(property);
	}

	@Override
	public String get(String property, String defaultValue) {
		return conf.get(property, defaultValue);
	}

	@Override
	public boolean getBoolean(String property, boolean defaultValue) {
		return conf.getBoolean(property, defaultValue);
	}

	@Override
	public int getInt(String property, int defaultValue) {
		return conf.getInt(property, defaultValue);
	}

	@Override
	public long getLong(String property, long defaultValue) {
		return conf.getLong(property, defaultValue);
	}

	@Override
	public double getDouble(String property, double defaultValue) {
		return conf.getDouble(property, defaultValue);
	}

	@Override
	public String[] getStrings(String property, String... defaultValues) {
		return conf.getStrings(property, defaultValues);
	}

	@Override
	public void set(String property, String value) {
		conf.set(property, value);
	}

	@Override
	public void setOutputDir(String dirName) {
		set(ConfigurationProperties.JOBOUTPUT, dirName);
	}

	@Override
	public String getOutputDir() {
		return get(ConfigurationProperties.JOBOUTPUT);
	}

	@Override
	public void setInputDir(String dirName) {
		set(ConfigurationProperties.JOBINPUT, dirName);
	}

	@Override
	public String getInputDir() {
		return get(ConfigurationProperties.JOBINPUT);
	}

	@Override
	public int getNumberOfThreads() {
		return numberOfThreads;
	}

	/**
	 * One operation thread per core given to the worker.
	 */
	@Override
	public void updateNumberOfThreads() {
		// Falls back to the processor count of this JVM when Worker.cores is unset.
		numberOfThreads = getInt(WORKERCORESPROPERTY, Runtime.getRuntime().availableProcessors());
	}

	/**
	 * The job's reduces; a job without reduces has one partition per worker, the worker's own.
	 */
	@Override
	public int getNumberOfPartitions() {
		int reduces = getInt(NUMREDUCESPROPERTY, 1);
		// An unset property counts as one reduce; with 0 reduces and 4 workers this gives 4
		// partitions.
		return reduces > 0 ? reduces : workerProxies.size();
	}

	@Override
	public int getNumberOfPartitionsPerWorker() {
		int workers = workerProxies.size();
		// Ceiling division, an upper bound per worker: 10 partitions over 4 workers gives (10 + 3)
		// / 4 = 3, though workers 2 and 3 get only 2 each (2, 6 and 3, 7).
		return (getNumberOfPartitions() + workers - 1) / workers;
	}

	@Override
	public NetworkDestination getDestination(DataChunk dataChunk) {
		// Indexes the list by position, not by proxy id, so the list order fixes ownership:
		// partition 9 with 4 workers goes to list entry 1.
		return workerProxies.get(dataChunk.getAbsolutePartition() % workerProxies.size());
	}

	@Override
	public int getRelativePartition(int partition) {
		// Partition 9 with 4 workers is relative partition 2 on its owner.
		return partition / workerProxies.size();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setSplitsFile(String fileName) throws FlameMRIOException, InstanceCreationException {
		inputLocations = (List<InputSplit>) FileSystemUtils.readWritables(this, new Path(fileName),
				InputLocationFactory.getLocationFactory(this));
	}

	@Override
	public List<InputSplit> getInputLocations() {
		return inputLocations;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setWorkersFile(String fileName) throws FlameMRIOException {
		workerProxies = (List<WorkerProxy>) FileSystemUtils.readWritables(this, new Path(fileName),
				WorkerProxyFactory.getWorkerProxyFactory(this));
		// Resolved at load time from the current workerId, so setWorkerId must come first; with no
		// matching id thisWorker becomes null.
		thisWorker = getWorkerProxy(workerId);
	}

	@Override
	public void setWorkerId(int workerId) {
		this.workerId = workerId;
	}

	@Override
	public int getWorkerId() {
		return workerId;
	}

	@Override
	public WorkerProxy thisWorker() {
		return thisWorker;
	}

	@Override
	public void setWorkerProxies(List<WorkerProxy> workerProxies, WorkerProxy localWorker) {
		// No id lookup here; the caller names the local worker itself.
		this.workerProxies = workerProxies;
		this.thisWorker = localWorker;
	}

	@Override
	public List<WorkerProxy> getWorkerProxies() {
		return workerProxies;
	}

	/**
	 * Null when no worker has that id, as for a peer that is not a worker.
	 */
	@Override
	public WorkerProxy getWorkerProxy(int workerId) {
		if (workerProxies != null) {
			for (WorkerProxy proxy : workerProxies) {
				// Linear scan in which the first proxy with that id wins.
				if (proxy.getId() == workerId)
					return proxy;
			}
		}
		return null;
	}

	@Override
	public synchronized DataPool getDataChunkPool() throws InstanceCreationException, FlameMRIOException {
		// Synchronized so concurrent first callers share one pool, and init runs only once.
		if (dataPool == null) {
			dataPool = ClassLoaderUtils.newInstanceByProperty(this, DATAPOOLCLASSPROPERTY,
					DEFAULTDATAPOOLCLASS).init(this);
		}
		return dataPool;
	}

	@Override
	protected DataBufferFactory newDataBufferFactory() throws InstanceCreationException {
		// These are the property names holding the buffer class for input, output and in-memory
		// data.
		return new DataBufferFactory(this, "InputDataBuffer.class", "OutputDataBuffer.class",
				"MemoryDataBuffer.class");
	}

	@Override
	protected RecordWriterFactory newRecordWriterFactory() throws InstanceCreationException {
		return new RecordWriterFactory(this, "PipelinedRecordWriter.class",
				"PartitionedRecordWriter.class");
	}

	@Override
	protected DataStructureFactory newDataStructureFactory() throws InstanceCreationException {
		return new DataStructureFactory(this, "DataStructure.Memory.class",
				"DataStructure.Input.class", "DataStructure.Output.class",
				"DataStructure.Merge.class");
	}

	/**
	 * Without reduces every record goes to this worker's own partition.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public synchronized <KEYOUT, VALUEOUT> Partitioner<KEYOUT, VALUEOUT> getPartitioner()
			throws InstanceCreationException {
		if (partitioner == null) {
			// Same reduces test, with the same default of 1, as getNumberOfPartitions.
			if (getInt(NUMREDUCESPROPERTY, 1) > 0) {
				partitioner = ClassLoaderUtils.newInstanceByProperty(this, PARTITIONERCLASSPROPERTY,
						DEFAULTPARTITIONERCLASS).init(this);
			} else {
				partitioner = new Partitioner<Object, Object>() {
					public Partitioner<Object, Object> init(AbstractConfiguration conf) {
						return this;
					}

					public int getPartition(Object key, Object value, int numPartitions) {
						// Ignores the key, the value and numPartitions, and uses the worker id as
						// the absolute partition.
						return workerId;
					}
				};
			}
		}
		return (Partitioner<KEYOUT, VALUEOUT>) partitioner;
	}

	@Override
	public Counters getCounters() {
		return counters;
	}

	/**
	 * The application master's address, as the container's environment gives it.
	 */
	@Override
	public WorkerProxy getAppMasterProxy() {
		// The id -1 sets it apart from the workers.
		WorkerProxy appMaster = new WorkerProxy("appmaster", -1);
		appMaster.setHost(System.getenv(FlameMRConstants.CLIENTHOSTNAME));
		// Integer.parseInt throws NumberFormatException when the variable is missing or not a
		// number.
		appMaster.setPort(Integer.parseInt(System.getenv(FlameMRConstants.CLIENTPORT)));
		return appMaster;
	}

	@Override
	public String getFilePrefix() {
		return FILEPREFIX;
	}

	@Override
	public String toString() {
		return "Configuration(worker " + workerId + ", " + conf + ")";
	}
}
