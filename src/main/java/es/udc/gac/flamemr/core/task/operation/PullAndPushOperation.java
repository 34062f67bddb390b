package es.udc.gac.flamemr.core.task.operation;

import es.udc.gac.flamemr.core.conf.AbstractConfiguration;
import es.udc.gac.flamemr.core.data.chunk.DataChunk;
import es.udc.gac.flamemr.core.data.structure.DataStructure;
import es.udc.gac.flamemr.util.FailedOperationException;
import es.udc.gac.flamemr.util.FlameMRException;

import java.io.IOException;
import java.util.List;

/**
 * 
 * Pull operation with a push ending. A chunk is pulled from the input
 * structure, processed, and the results are pushed to the output structure.
 *
 */
public abstract class PullAndPushOperation extends Operation {

	protected DataStructure inputStructure;
	protected DataStructure outputStructure;	

	public PullAndPushOperation() {}

	public Operation init(DataStructure inputStructure,
			DataStructure outputStructure, OperationType type,
			AbstractConfiguration conf) throws FlameMRException {
		// super.init creates the OperationInfo that call() later fills in.
		super.init(type, conf);
		this.inputStructure = inputStructure;
		this.outputStructure = outputStructure;
		return this;
	}
	
	/**
	 * Operate with an input data chunk
	 * 
	 * @param dataChunk
	 * @return a collection of data chunks after process the input chunk
	 * @throws FlameMRException
	 * @throws IOException
	 */
	protected abstract List<DataChunk> operate(DataChunk dataChunk)
			throws FlameMRException, IOException, InterruptedException;
	
	/**
	 * Handles exactly one chunk per call. Results are added to the output before the input chunk
	 * is marked processed, so a failed addAll leaves the input chunk unprocessed.
	 */
	@Override
	public Integer actuallyCall() throws FlameMRException, IOException, InterruptedException {
		
		// get a chunk to process from the input structure
		DataChunk inputChunk;
		// An empty input is a failure, not a no-op; call() turns this exception into result -1.
		if ((inputChunk = inputStructure.get()) == null)
			throw new FailedOperationException(
					"Could not get chunk to process from " + inputStructure);
		
		// process the chunk
		List<DataChunk> outputChunks = this.operate(inputChunk);
			
		// set the result chunks in the output structure
		if (!outputStructure.addAll(outputChunks))
			throw new FailedOperationException(outputChunks
					+ " could not be added to " + outputStructure);
			
		// notify the input structure of the processing
		if (!this.inputStructure.processed(inputChunk))
			throw new FailedOperationException(inputChunk
					+ " could not be removed from " + inputStructure);
		return 0;
	}

	
	@Override	
	/**
	 * String representation of the operation
	 */
	public String toString() {
		return "op(" + inputStructure + " to " + outputStructure + ")";
	}
}
