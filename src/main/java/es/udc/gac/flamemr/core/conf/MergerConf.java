/*
 * Configures the merge step by wrapping another configuration. Only the record writer factory and
 * the two format keys are overridden here: input is read under the reducer's key and output under
 * the mapper's key.
 */
package es.udc.gac.flamemr.core.conf;

import es.udc.gac.flamemr.core.data.record.RecordWriterFactory;
import es.udc.gac.flamemr.util.InstanceCreationException;

public class MergerConf extends WrappedConfiguration {
	private final static String PIPELINEDRECORDWRITERCLASSPROPERTY = "PipelinedRecordWriter.class";
	/**
	 * Unprefixed key, also used by SorterConf, unlike the role-specific partitioned-writer keys of
	 * MapperConf and ReducerConf.
	 */
	private final static String PARTITIONEDRECORDWRITERCLASSPROPERTY = "PartitionedRecordWriter.class";
	public MergerConf(AbstractConfiguration conf) {
		super(conf);
	}
	public String toString(){
		return new StringBuilder("MergerConf(") //$NON-NLS-1$
			.append(super.getConfiguration())
			.append(")").toString(); //$NON-NLS-1$
		
	}

	@Override
	protected RecordWriterFactory newRecordWriterFactory() throws InstanceCreationException {
		
		return new RecordWriterFactory(this,
				PIPELINEDRECORDWRITERCLASSPROPERTY,
				PARTITIONEDRECORDWRITERCLASSPROPERTY);
	}
	private final static String INPUTFORMATCLASSPROPERTY = "Reducer.InputFormat.class";
	@Override
	public String getInputFormatClassProperty(){
		return INPUTFORMATCLASSPROPERTY;
	}
	private final static String OUTPUTFORMATCLASSPROPERTY = "Mapper.OutputFormat.class";
	@Override
	public String getOutputFormatClassProperty(){
		return OUTPUTFORMATCLASSPROPERTY;
	}
}
