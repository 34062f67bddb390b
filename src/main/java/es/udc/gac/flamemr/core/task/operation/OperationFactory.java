package es.udc.gac.flamemr.core.task.operation;

import es.udc.gac.flamemr.core.conf.AbstractConfiguration;
import es.udc.gac.flamemr.util.FlameMRException;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Factory to dynamically create instances of operations
 * 
 */
public abstract class OperationFactory {

	protected OperationType type;
	protected AbstractConfiguration conf;

	/**
	 * 
	 * @param type
	 * @param conf
	 */
	public OperationFactory(OperationType type, AbstractConfiguration conf) {
		this.type = type;
		this.conf = conf;
	}

	public abstract Operation newOperation() throws FlameMRException;

	public abstract int numberOfOperations();

	/**
	 * Creates as many operations as reported by {@link #numberOfOperations()}
	 */
	public List<Operation> allOperations() throws FlameMRException {
		// The count is read once. Zero or a negative value yields an empty list; each element is a
		// separate newOperation() instance.
		int n = numberOfOperations();
		List<Operation> operations = new ArrayList<Operation>();
		for (int i = 0; i < n; i++)
			operations.add(newOperation());
		return operations;
	}
}
