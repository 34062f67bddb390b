package es.udc.gac.flamemr.core.task;

import es.udc.gac.flamemr.core.conf.AbstractConfiguration;
import es.udc.gac.flamemr.core.task.operation.OperationInfo;
import es.udc.gac.flamemr.util.FlameMRException;
import es.udc.gac.flamemr.util.InstanceCreationException;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the operations of this worker; its string form is the report, a header line and then
 * one tab-separated line per recorded operation.
 */
public class OperationReporter {

	private static OperationReporter instance;

	private final List<OperationInfo> operations = new ArrayList<OperationInfo>();

	/**
	 * One reporter per worker, created on first use.
	 */
	public static synchronized OperationReporter newOperationReporter(AbstractConfiguration conf)
			throws InstanceCreationException {
		if (instance == null) {
			instance = new OperationReporter();
		}
		return instance;
	}

	public synchronized void record(OperationInfo operationInfo) throws FlameMRException {
		operations.add(operationInfo);
	}

	@Override
	public synchronized String toString() {
		StringBuilder report = new StringBuilder(OperationInfo.getHeader());
		for (OperationInfo operation : operations) {
			report.append('\n').append(operation);
		}
		return report.toString();
	}
}
