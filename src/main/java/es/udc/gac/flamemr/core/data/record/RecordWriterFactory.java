/*
 * Builds record writers for one configuration. The constructor resolves the pipelined and
 * partitioned writer classes once. Each factory call then creates a fresh instance of the resolved
 * class and runs its three-argument init with the stored configuration, the operation type and the
 * output DataStructure. Returned writers are not opened, so callers call open() before write() and
 * close() at the end.
 */
package es.udc.gac.flamemr.core.data.record;

import es.udc.gac.flamemr.core.conf.AbstractConfiguration;
import es.udc.gac.flamemr.core.data.structure.DataStructure;
import es.udc.gac.flamemr.core.task.operation.OperationType;
import es.udc.gac.flamemr.util.ClassLoaderUtils;
import es.udc.gac.flamemr.util.FlameMRException;
import es.udc.gac.flamemr.util.InstanceCreationException;

public class RecordWriterFactory {
	
	
	private static final String PARTITIONEDRECORDWRITERCLASSPROPERTY="PartitionedRecordWriter.class";
	private static final Class<? extends StatefulRecordWriter> DEFAULTPARTITIONEDRECORDWRITERCLASS=PartitionedRecordWriterImpl.class;
	
	private static final String PIPELINEDRECORDWRITERCLASSPROPERTY="PipelinedRecordWriter.class";
	private static final Class<? extends PipelinedRecordWriter> DEFAULTPIPELINEDRECORDWRITERCLASS=PipelinedRecordWriterImpl.class;
	
	private AbstractConfiguration conf;
	
	private Class<? extends StatefulRecordWriter> partitionedRecordWriterClass;
	
	private Class<? extends PipelinedRecordWriter> pipelinedRecordWriterClass;
	
	
	
	/**
	 * Each caller-given property name is passed together with a fixed fallback property and a
	 * default class.
	 */
	public RecordWriterFactory(AbstractConfiguration conf,String pipelinedRecordWriterProperty,String partitionedRecordWriterProperty) throws InstanceCreationException{
		this.conf=conf;
		this.pipelinedRecordWriterClass=ClassLoaderUtils.getClassByProperty(conf, pipelinedRecordWriterProperty, 
				PIPELINEDRECORDWRITERCLASSPROPERTY,
				DEFAULTPIPELINEDRECORDWRITERCLASS);
		
		this.partitionedRecordWriterClass=ClassLoaderUtils.getClassByProperty(conf, partitionedRecordWriterProperty, 
				PARTITIONEDRECORDWRITERCLASSPROPERTY,
				DEFAULTPARTITIONEDRECORDWRITERCLASS);

		
	}
	
	public PipelinedRecordWriter newPipelinedRecordWriter(OperationType op,DataStructure dataStructure) throws FlameMRException{
		// PipelinedRecordWriter's three-argument init stores the DataStructure, which
		// addChunkToOutput later writes chunks into.
		return ClassLoaderUtils.newInstanceByClass(this.pipelinedRecordWriterClass).init(conf,op,dataStructure);
	}

	public StatefulRecordWriter newPartitionedRecordWriter(OperationType ot, DataStructure dataStructure) throws FlameMRException{
		// StatefulRecordWriter's own three-argument init ignores the DataStructure, so only
		// subclasses that override it make use of it.
		return ClassLoaderUtils.newInstanceByClass(this.partitionedRecordWriterClass).init(conf,ot,dataStructure);	
	}
	
}
