/*
 * Configures the map phase by wrapping another configuration and pointing each component factory
 * at Mapper-prefixed property keys. The three builders are called lazily by
 * AbstractConfiguration's caching getters, the file prefix shapes getOutputPrefix, and the output
 * format is looked up under a map-specific key while the input format keeps the inherited key.
 */
package es.udc.gac.flamemr.core.conf;

import es.udc.gac.flamemr.core.data.chunk.DataBufferFactory;
import es.udc.gac.flamemr.core.data.record.RecordWriterFactory;
import es.udc.gac.flamemr.core.data.structure.DataStructureFactory;
import es.udc.gac.flamemr.util.InstanceCreationException;

public class MapperConf extends WrappedConfiguration {
	private final static String INPUTDATABUFFERCLASSPROPERTY = "Mapper.InputDataBuffer.class";
	private final static String OUTPUTDATABUFFERCLASSPROPERTY = "Mapper.OutputDataBuffer.class";
	private final static String MEMORYDATABUFFERCLASSPROPERTY = "Mapper.MemoryDataBuffer.class";
	private final static String PARTITIONEDRECORDWRITERCLASSPROPERTY = "Mapper.PartitionedRecordWriter.class";
	/**
	 * Not Mapper-prefixed: MergerConf, ReducerConf and SorterConf use the same key, so one setting
	 * covers every role.
	 */
	private final static String PIPELINEDRECORDWRITERCLASSPROPERTY = "PipelinedRecordWriter.class";
	/**
	 * Public, unlike the buffer and writer keys, so code outside this class can name these
	 * structure keys.
	 */
	public final static String MEMORYDATASTRUCTURECLASSPROPERTY = "Mapper.DataStructure.Memory.class";
	public final static String INPUTDATASTRUCTURECLASSPROPERTY = "Mapper.DataStructure.Input.class";
	public final static String OUTPUTDATASTRUCTURECLASSPROPERTY = "Mapper.DataStructure.Output.class";
	private final static String MERGEDATASTRUCTURECLASSPROPERTY = "Mapper.DataStructure.Merge.class";
    private static final String MAPPERFILEPREFIX = "part-m-";
	public MapperConf(AbstractConfiguration conf) {
		super(conf);
	}
	public String toString(){
		return "MapConf(" + super.getConfiguration() + ")"; //$NON-NLS-1$ //$NON-NLS-2$
		
	}
	@Override
	protected DataBufferFactory newDataBufferFactory() throws InstanceCreationException {
		return new DataBufferFactory(this,
				INPUTDATABUFFERCLASSPROPERTY,
				OUTPUTDATABUFFERCLASSPROPERTY,
				MEMORYDATABUFFERCLASSPROPERTY);
	}
	@Override
	protected RecordWriterFactory newRecordWriterFactory() throws InstanceCreationException {
		
		return new RecordWriterFactory(this,
				PIPELINEDRECORDWRITERCLASSPROPERTY,
				PARTITIONEDRECORDWRITERCLASSPROPERTY);
	}
	@Override
	protected DataStructureFactory newDataStructureFactory() throws InstanceCreationException {
		return new DataStructureFactory(this,
				MEMORYDATASTRUCTURECLASSPROPERTY,
				INPUTDATASTRUCTURECLASSPROPERTY,
				OUTPUTDATASTRUCTURECLASSPROPERTY,
				MERGEDATASTRUCTURECLASSPROPERTY);
	}
	/**
	 * Feeds getOutputPrefix, giving map output paths such as "<outputDir>/part-m-".
	 */
	@Override
	public String getFilePrefix() {
		return MAPPERFILEPREFIX;
	}
	/**
	 * Replaces only the role key; getOutputFormat still also passes
	 * mapreduce.job.outputformat.class and TextOutputFormat.
	 */
	@Override
	public String getOutputFormatClassProperty(){
		return OUTPUTFORMATCLASSPROPERTY;
	}
	
	private final static String OUTPUTFORMATCLASSPROPERTY = "Mapper.OutputFormat.class";
}
