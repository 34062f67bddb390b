package es.udc.gac.flamemr.core.data.record;

import es.udc.gac.flamemr.core.conf.AbstractConfiguration;
import es.udc.gac.flamemr.core.data.chunk.DataChunk;
import es.udc.gac.flamemr.core.data.structure.DataStructure;
import es.udc.gac.flamemr.core.task.operation.OperationType;
import es.udc.gac.flamemr.util.FlameMRException;

import java.util.List;

/**
 * Lifecycle is init, open, any number of write calls, then close.
 */
public abstract class StatefulRecordWriter<KEYOUT,VALUEOUT> implements RecordWriter<KEYOUT, VALUEOUT> {
	

	
	/**
	 * Inits this instance, initializing the actual RecordWriter
	 * used internally.
	 */
	public StatefulRecordWriter<KEYOUT,VALUEOUT> init(AbstractConfiguration conf, OperationType ot,DataStructure outputDataStructure) throws FlameMRException {
		// The output structure is ignored here, and only configuration is applied.
		// PipelinedRecordWriter overrides this to keep it.
		init(conf,ot);
		return this;
	}
	
	/**
	 * Reads the configuration; per-run state is set up in open().
	 */
	public abstract StatefulRecordWriter<KEYOUT,VALUEOUT> init(AbstractConfiguration conf, OperationType ot) throws FlameMRException;

	
	/**
	 * Writes a KEYOUT,VALUEOUT
	 */
	public abstract void write(KEYOUT keyOut, VALUEOUT valueOut) throws FlameMRException;
	
	
	/**
	 * Opens a writer to write KV pairs
	 */
	public abstract void open() throws FlameMRException;
	
	
	/**
	 * Finishes writing and returns the {@link DataChunk} created internally
	 * by the write() calls that were not handed over elsewhere.
	 * @return a list of {@link DataChunk}
	 */
	public abstract List<DataChunk> close() throws FlameMRException;
	
	

	
	/**
	 * Gets the output number of bytes written
	 */
	public abstract long getWrittenBytes();
	
	


}
