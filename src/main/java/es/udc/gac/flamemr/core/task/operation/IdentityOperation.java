/*
 * Pull-and-push operation that passes every input chunk through unchanged: operate wraps the chunk
 * in an immutable one-element list, so the inherited actuallyCall pushes that same chunk to the
 * output structure and then marks it processed in the input.
 */
package es.udc.gac.flamemr.core.task.operation;

import es.udc.gac.flamemr.core.conf.AbstractConfiguration;
import es.udc.gac.flamemr.core.data.chunk.DataChunk;
import es.udc.gac.flamemr.core.data.structure.DataStructure;
import es.udc.gac.flamemr.util.FlameMRException;

import java.util.Collections;
import java.util.List;

/**
 * 
 * Identity operation
 **/
public class IdentityOperation extends PullAndPushOperation {
	
	public IdentityOperation() {}

	@Override
	public Operation init(DataStructure inputStructure,
			DataStructure outputStructure, OperationType type,
			AbstractConfiguration conf) throws FlameMRException {
		super.init(inputStructure, outputStructure, type, conf);
		return this;
	}

	@Override
	protected List<DataChunk> operate(DataChunk dataChunk) {
		return Collections.singletonList(dataChunk);
	}

}
