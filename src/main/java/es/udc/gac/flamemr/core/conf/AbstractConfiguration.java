/*
 * Defines the configuration contract for FlameMR workers: abstract accessors for typed properties,
 * directories, workers and partitions, plus concrete getters that build pluggable components on
 * first use. Each component getter reads a class name from a property through ClassLoaderUtils,
 * supplies a default implementation, and caches the result in a field, so later calls return the
 * same object. Subclasses supply the three factory builders and the file prefix, and may rename
 * the input and output format keys. The output localizer captures getOutputPrefix when it is first
 * built, so the output directory and file prefix must be in place before that first call.
 */
package es.udc.gac.flamemr.core.conf;

import es.udc.gac.flamemr.core.data.chunk.DataBufferFactory;
import es.udc.gac.flamemr.core.data.chunk.DataChunk;
import es.udc.gac.flamemr.core.data.record.RecordWriterFactory;
import es.udc.gac.flamemr.core.data.spill.DataPool;
import es.udc.gac.flamemr.core.data.structure.DataStructureFactory;
import es.udc.gac.flamemr.io.FlameMRIOException;
import es.udc.gac.flamemr.io.input.InputSplit;
import es.udc.gac.flamemr.io.local.LocalFS;
import es.udc.gac.flamemr.io.net.NetworkDestination;
import es.udc.gac.flamemr.io.output.FileOutputLocalizer;
import es.udc.gac.flamemr.io.output.OutputLocalizer;
import es.udc.gac.flamemr.merge.KWayMerger;
import es.udc.gac.flamemr.merge.Merger;
import es.udc.gac.flamemr.partition.Partitioner;
import es.udc.gac.flamemr.sort.BDComparator;
import es.udc.gac.flamemr.sort.DefaultComparator;
import es.udc.gac.flamemr.sort.Sorter;
import es.udc.gac.flamemr.sort.SplitSorter;
import es.udc.gac.flamemr.util.ClassLoaderUtils;
import es.udc.gac.flamemr.util.FlameMRException;
import es.udc.gac.flamemr.util.InstanceCreationException;
import es.udc.gac.flamemr.util.WorkerProxy;
import es.udc.gac.flamemr.util.buffer.ByteBufferPool;
import es.udc.gac.flamemr.util.buffer.QueueByteBufferPool;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.Counters;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.OutputFormat;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;

public abstract class AbstractConfiguration {
	/**
	 * Filled by the matching getter on first use; null means not yet built, or that the builder
	 * returned null, in which case the builder runs again on the next call.
	 */
	private DataBufferFactory dataBufferFactory;
	private RecordWriterFactory recordWriterFactory;
	private DataStructureFactory dataStructureFactory;
	
	public AbstractConfiguration() {

	}

    public abstract void loadProperties(String filePrefix);
    public abstract boolean debug();
    public abstract void setDebug(boolean debug);
    public abstract String get(String property);
    
    public abstract String get(String property, String defaultValue);
	public abstract boolean getBoolean(String property, boolean defaultValue);
    
    public abstract int getInt(String property, int defaultValue);
    public abstract long getLong(String property, long defaultValue);
    public abstract double getDouble(String property, double defaultValue);
    public abstract String[] getStrings(String property, String... defaultValues);
    public abstract void set(String property, String value);
    /**
     * Joins directory and role prefix with a slash; for example "/out" with MapperConf's "part-m-"
     * gives "/out/part-m-".
     */
    public final String getOutputPrefix(){
    	return getOutputDir()+"/"+getFilePrefix();
    }
    public abstract void setOutputDir(String dirName);
    public abstract String getOutputDir();
    public abstract void setInputDir(String dirName);
    public abstract String getInputDir();
    public abstract int getNumberOfThreads();
    public abstract void updateNumberOfThreads();
    public abstract int getNumberOfPartitions();
    public abstract int getNumberOfPartitionsPerWorker();
	public abstract NetworkDestination getDestination(DataChunk dataChunk);
	public abstract int getRelativePartition(int partition);
    
    public abstract void setSplitsFile(String fileName) throws FlameMRIOException, InstanceCreationException;
    public abstract List<InputSplit> getInputLocations();

    public abstract void setWorkersFile(String fileName) throws FlameMRIOException;
    public abstract void setWorkerId(int workerId);

	public abstract int getWorkerId();
	
    public abstract WorkerProxy thisWorker();
	public abstract void setWorkerProxies(List<WorkerProxy> workerProxies,
			WorkerProxy localWorker);
	public abstract List<WorkerProxy> getWorkerProxies();
	public abstract WorkerProxy getWorkerProxy(int workerId);
    
    public abstract DataPool getDataChunkPool() throws InstanceCreationException, FlameMRIOException;
	protected abstract DataBufferFactory newDataBufferFactory() throws InstanceCreationException;
	protected abstract RecordWriterFactory newRecordWriterFactory() throws InstanceCreationException;
	protected abstract DataStructureFactory newDataStructureFactory() throws InstanceCreationException;
    /**
     * Calls newDataBufferFactory only while the field is null; if the builder throws, the field
     * stays null and the next call retries. Declared final, unlike the two sibling getters below,
     * so subclasses can change only how this factory is built.
     */
    public final DataBufferFactory getDataBufferFactory() throws InstanceCreationException{
    	if(dataBufferFactory==null){
    		dataBufferFactory = newDataBufferFactory();
    	}
    	return dataBufferFactory;
    }

    public RecordWriterFactory getRecordWriterFactory() throws InstanceCreationException{
    	if(recordWriterFactory==null){
    		recordWriterFactory = newRecordWriterFactory();
    	}
    	return recordWriterFactory;
    }
    public DataStructureFactory getDataStructureFactory() throws InstanceCreationException{
    	if(dataStructureFactory==null){
    		dataStructureFactory = newDataStructureFactory();	
    	}
    	return dataStructureFactory;
    }
    public abstract <KEYOUT, VALUEOUT> Partitioner<KEYOUT, VALUEOUT> getPartitioner() throws InstanceCreationException;
    
    /**
     * Key naming the OutputLocalizer class, with FileOutputLocalizer as the default passed to
     * ClassLoaderUtils.
     */
    private static final String OUTPUTLOCALIZERCLASSPROPERTY = "OutputLocalizer.class";
    private static final Class<? extends OutputLocalizer> DEFAULTOUTPUTLOCALIZERCLASS = FileOutputLocalizer.class;

    private OutputLocalizer outputLocalizer;
    /**
     * Built once and initialised with the output prefix as it stands at that moment, so a later
     * setOutputDir does not reach the cached localizer.
     */
    public OutputLocalizer getOutputLocalizer() throws InstanceCreationException {
    	if(outputLocalizer==null){
    	  outputLocalizer = ClassLoaderUtils.newInstanceByProperty(this,
    			OUTPUTLOCALIZERCLASSPROPERTY,
    			DEFAULTOUTPUTLOCALIZERCLASS).init(this, getOutputPrefix());
    	}
    	return outputLocalizer;
	}

    private static final String SORTERCLASSPROPERTY = "Sorter.class";
    private static final Class<? extends Sorter> DEFAULTSORTERCLASS = SplitSorter.class;
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private Class<? extends Sorter> sorterClass;
    /**
     * Resolves the Sorter class once, then creates and initialises a new Sorter on every call for
     * the given chunk, so sorters are not shared between chunks. Passes null where getInputFormat
     * passes a second property name.
     */
    public Sorter<?,?> getSorter(DataChunk dataChunk) throws FlameMRException {
    	if(sorterClass==null){
    		sorterClass = ClassLoaderUtils.getClassByProperty(this, SORTERCLASSPROPERTY,
    				null,
    				DEFAULTSORTERCLASS);
    	}
    	return ClassLoaderUtils.newInstanceByClass(sorterClass).init(this, dataChunk);
	}
    private static final String MERGERCLASSPROPERTY = "Merger.class";
    private static final Class<? extends Merger> DEFAULTMERGERCLASS = KWayMerger.class;

	private Merger<?, ?> merger;
    /**
     * One Merger per configuration, initialised with this configuration on the first call;
     * whatever init returns is what gets cached.
     */
    public Merger<?, ?> getMerger() throws InstanceCreationException, FlameMRIOException{
    	if(merger==null){
    		merger = ClassLoaderUtils.newInstanceByProperty(this,
    				MERGERCLASSPROPERTY,
    				DEFAULTMERGERCLASS).init(this);
    	}
        return merger;
    }
    /**
     * The byte buffer pool follows the same key, default and cache-once scheme, so every caller of
     * this configuration gets the same pool.
     */
    private static final String BYTEBUFFERPOOLPROPERTY = "ByteBufferPool.class";
    private static final Class<? extends ByteBufferPool> DEFAULTBYTEBUFFERPOOL = QueueByteBufferPool.class;
    private ByteBufferPool byteBufferPool;
    private LocalFS localFS;
    public ByteBufferPool getByteBufferPool() throws InstanceCreationException, FlameMRIOException{
    	if(byteBufferPool==null){
    		byteBufferPool = ClassLoaderUtils.newInstanceByProperty(this, 
    				BYTEBUFFERPOOLPROPERTY,
    				DEFAULTBYTEBUFFERPOOL).init(this);
    	}
        return byteBufferPool;
    }
    /**
     * Built with a plain constructor and no property lookup, so unlike the other getters it
     * declares no exception.
     */
    public LocalFS getLocalFS(){
    	if(localFS==null){
    		localFS = new LocalFS();
    	}
        return localFS;
    }
    
    private static final String COMPARATORCLASSPROPERTY = "Comparator.class";
    private static final Class<? extends BDComparator> DEFAULTCOMPARATORCLASS = DefaultComparator.class;
    private BDComparator<?> comparator;
    /**
     * The one cached comparator is returned cast to whatever T the caller asks for; the cast is
     * unchecked, so callers must agree on the key type. Unlike the other components it gets no
     * init call.
     */
    @SuppressWarnings("unchecked")
	public <T> BDComparator<T> getComparator() throws InstanceCreationException {
    	if(comparator==null){
    		comparator = ClassLoaderUtils.newInstanceByProperty(this,
    				COMPARATORCLASSPROPERTY,
    				DEFAULTCOMPARATORCLASS);
    	}
        return (BDComparator<T>) comparator;
    }
    
    private InputFormat<?, ?> inputFormat;
	private OutputFormat<?, ?> outputFormat;
	/**
	 * Passes the role key from getInputFormatClassProperty, the standard Hadoop key and
	 * TextInputFormat to ClassLoaderUtils. In this base class both keys are the same string; role
	 * classes such as ReducerConf replace the first.
	 */
	public InputFormat<?, ?> getInputFormat() throws InstanceCreationException {
    	if(inputFormat==null){
    		inputFormat = ClassLoaderUtils.newInstanceByProperty(this, 
    				getInputFormatClassProperty(),
    				"mapreduce.job.inputformat.class",
    				TextInputFormat.class);
    	}
		return inputFormat;
	}
	/**
	 * Same scheme for output, with TextOutputFormat as the default class.
	 */
	public OutputFormat<?, ?> getOutputFormat() throws InstanceCreationException {
    	if(outputFormat==null){
    		outputFormat = ClassLoaderUtils.newInstanceByProperty(this, 
    				getOutputFormatClassProperty(),
    				"mapreduce.job.outputformat.class",
    				TextOutputFormat.class);
    	}
		return outputFormat;
	}

    /**
     * Overridden per role, so for instance ReducerConf reads Reducer.InputFormat.class instead.
     */
    public String getInputFormatClassProperty(){
    	return "mapreduce.job.inputformat.class";
    }
    public String getOutputFormatClassProperty(){
    	return "mapreduce.job.outputformat.class";
    }
    
	public abstract Counters getCounters();
    
    public abstract WorkerProxy  getAppMasterProxy();
	public abstract void storeProperties(Path filePath) throws IOException;
	public abstract Configuration getConfiguration();
    /**
     * 0x100000 is 1048576, returned when DataPool.buffer.size is not set.
     */
    private static final int DEFAULTBUFFERSIZE = 0x100000;
    public int getBufferSize() {
		return getInt("DataPool.buffer.size", //$NON-NLS-1$
				DEFAULTBUFFERSIZE);
    	
    }
	public abstract String getFilePrefix();
	/**
	 * Reads Worker.memory in megabytes; zero, a negative value or the -1 default falls back to
	 * Runtime.maxMemory, the JVM's maximum heap.
	 */
	public long getWorkerMemoryBytes() {
		//in MB
		int workerMemory = getInt("Worker.memory", -1); //$NON-NLS-1$
		//1 megabyte is (1024*1024) bytes
		if(workerMemory<=0) return Runtime.getRuntime().maxMemory();
		// The long literals make the product long, so 4096 gives 4294967296 instead of wrapping
		// past the int range.
		return workerMemory*1024L*1024L;
	}

    

}
