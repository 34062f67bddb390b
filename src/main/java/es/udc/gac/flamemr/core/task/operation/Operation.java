/*
 * Base for units of work run through Callable: init stores the type and configuration and creates
 * a fresh OperationInfo, and call runs the subclass's actuallyCall and writes the outcome into
 * that record. init must run before call, since call writes into the record init creates.
 */
package es.udc.gac.flamemr.core.task.operation;

import es.udc.gac.flamemr.core.conf.AbstractConfiguration;
import es.udc.gac.flamemr.util.FlameMRException;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class Operation implements Callable<OperationInfo> {

	private static final Log LOG = LogFactory.getLog(Operation.class);

	protected OperationType type;
	protected AbstractConfiguration conf;
	private OperationInfo info;

	public Operation init(OperationType type, AbstractConfiguration conf) {
		this.type = type;
		this.conf = conf;
		this.info = new OperationInfo(type);
		return this;
	}

	public OperationType getOperationType() {
		return type;
	}

	/**
	 * 
	 * @return 0 if success, -1 otherwise
	 * @throws FlameMRException
	 * @throws IOException
	 * @throws InterruptedException 
	 */
	protected abstract Integer actuallyCall() throws FlameMRException,
			IOException, InterruptedException;

	@Override
	public OperationInfo call() {
		int result;
		Throwable exception = null;
		// Any Throwable, including unchecked exceptions and errors, is logged and turned into
		// result -1, so call itself never throws and callers read failure from the returned info.
		try {
			result = actuallyCall();
		} catch (Throwable t) {
			LOG.error("Error running " + this, t);
			result = -1;
			exception = t;
		}
		info.setResult(result, exception);
		return info;
	}

}
