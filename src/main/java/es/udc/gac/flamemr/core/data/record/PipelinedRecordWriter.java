package es.udc.gac.flamemr.core.data.record;

import es.udc.gac.flamemr.core.conf.AbstractConfiguration;
import es.udc.gac.flamemr.core.data.chunk.DataChunk;
import es.udc.gac.flamemr.core.data.structure.DataStructure;
import es.udc.gac.flamemr.core.task.operation.OperationType;
import es.udc.gac.flamemr.util.FlameMRException;

/**
 * Base for writers that pass finished chunks to a DataStructure while writing, instead of only
 * returning them from close().
 */
public abstract class PipelinedRecordWriter<KEYOUT,VALUEOUT> extends StatefulRecordWriter<KEYOUT, VALUEOUT>{

	private DataStructure outputDataStructure;
	
	
	@Override
	public PipelinedRecordWriter<KEYOUT,VALUEOUT> init(AbstractConfiguration conf,OperationType ot,DataStructure outputDataStructure) throws FlameMRException{
		// The subclass init(conf, ot) runs before the output structure is set, so it must not call
		// addChunkToOutput.
		init(conf,ot);
		this.outputDataStructure=outputDataStructure;
		return this;
	}


	/**
	 * A subclass may call this method to write the chunk to
	 * the associated DataStructure
	 * @param chunk
	 * @throws FlameMRException
	 */
	protected void addChunkToOutput(DataChunk chunk) throws FlameMRException{
		// The structure is only set through the three-argument init.
		this.outputDataStructure.add(chunk);
	}

	/**
	 * Use this method with PipelinedRecordWriters that use the absolutePartition and relativePartition
	 * when writing to a chunk
	 * @param absolutePartition
	 * @param relativePartition
	 * @throws FlameMRException
	 */
	public void setPartition(int absolutePartition,int relativePartition) throws FlameMRException{
		//Do nothing by default
	}
	
	
	
}
