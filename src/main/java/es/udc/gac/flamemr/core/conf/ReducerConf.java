/*
 * Configures the reduce phase by wrapping another configuration and pointing the data buffer,
 * record writer and data structure factories at Reducer-prefixed keys. AbstractConfiguration's
 * getters call these builders once and cache the results. Output files take the "part-r-" prefix,
 * and the input format is read under a reducer key, while the output format key is not overridden
 * in this class.
 */
package es.udc.gac.flamemr.core.conf;

import es.udc.gac.flamemr.core.data.chunk.DataBufferFactory;
import es.udc.gac.flamemr.core.data.record.RecordWriterFactory;
import es.udc.gac.flamemr.core.data.structure.DataStructureFactory;
import es.udc.gac.flamemr.util.InstanceCreationException;

public class ReducerConf extends WrappedConfiguration {
	private final static String INPUTDATABUFFERCLASSPROPERTY = "Reducer.InputDataBuffer.class";
	private final static String OUTPUTDATABUFFERCLASSPROPERTY = "Reducer.OutputDataBuffer.class";
	private final static String MEMORYDATABUFFERCLASSPROPERTY = "Reducer.MemoryDataBuffer.class";
	private final static String PIPELINEDRECORDWRITERCLASSPROPERTY = "PipelinedRecordWriter.class";
	/**
	 * Reducer-prefixed, whereas the pipelined writer key above is shared by all roles.
	 */
	private final static String PARTITIONEDRECORDWRITERCLASSPROPERTY = "Reducer.PartitionedRecordWriter.class";
	
	public final static String MEMORYDATASTRUCTURECLASSPROPERTY = "Reducer.DataStructure.Memory.class";
	public final static String INPUTDATASTRUCTURECLASSPROPERTY = "Reducer.DataStructure.Input.class";
	public final static String OUTPUTDATASTRUCTURECLASSPROPERTY = "Reducer.DataStructure.Output.class";
	/**
	 * Private, while the other three structure keys are public.
	 */
	private final static String MERGEDATASTRUCTURECLASSPROPERTY = "Reducer.DataStructure.Merge.class";
    /**
     * Gives reduce output paths such as "<outputDir>/part-r-" through getOutputPrefix.
     */
    private static final String REDUCERFILEPREFIX = "part-r-";
	public ReducerConf(AbstractConfiguration conf) {
		super(conf);
	}
	public String toString(){
		return new StringBuilder("ReduceConf(") //$NON-NLS-1$
			.append(super.getConfiguration())
			.append(")").toString(); //$NON-NLS-1$
		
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
	@Override
	public String getFilePrefix() {
		return REDUCERFILEPREFIX;
	}
	/**
	 * MergerConf and SorterConf read this same key, so one setting picks the input format for all
	 * three roles.
	 */
	private final static String INPUTFORMATCLASSPROPERTY = "Reducer.InputFormat.class";
	@Override
	public String getInputFormatClassProperty(){
		return INPUTFORMATCLASSPROPERTY;
	}

}
