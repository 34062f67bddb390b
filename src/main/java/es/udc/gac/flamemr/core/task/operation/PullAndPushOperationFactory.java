/*
 * Builds pull-and-push operations bound to one input and one output structure. The operation class
 * is resolved once, from a configuration property or defaulting to IdentityOperation, and each
 * newOperation call instantiates that class by reflection and initializes it with the shared
 * structures, type and configuration. The number of operations is the input structure's remaining
 * count, so the parent's allOperations yields one operation per pending chunk.
 */
package es.udc.gac.flamemr.core.task.operation;

import es.udc.gac.flamemr.core.conf.AbstractConfiguration;
import es.udc.gac.flamemr.core.data.structure.DataStructure;
import es.udc.gac.flamemr.util.ClassLoaderUtils;
import es.udc.gac.flamemr.util.FlameMRException;
import es.udc.gac.flamemr.util.InstanceCreationException;

/**
 * 
 * OperationFactory to dynamically create instances of pull and push operations
 * 
 * 
 */
public class PullAndPushOperationFactory extends OperationFactory {

	private static final Class<? extends PullAndPushOperation> DEFAULTPULLANDPUSHOPERATIONCLASS = IdentityOperation.class;
	private final Class<? extends PullAndPushOperation> clazz;
	private final DataStructure inputStructure;
	private final DataStructure outputStructure;

	/**
	 * 
	 * @param conf
	 * @param type
	 * @param clazz
	 * @param inputStructure
	 * @param outputStructure
	 */
	private PullAndPushOperationFactory(AbstractConfiguration conf,
			OperationType type,
			Class<? extends PullAndPushOperation> clazz,
			DataStructure inputStructure, DataStructure outputStructure) {
		super(type, conf);
		this.clazz = clazz;
		this.inputStructure = inputStructure;
		this.outputStructure = outputStructure;
	}

	public static OperationFactory newOperationFactory(
			AbstractConfiguration conf, OperationType type, String classProperty,
			DataStructure inputStructure, DataStructure outputStructure) 
					throws InstanceCreationException {
		
		Class<? extends PullAndPushOperation> clazz = ClassLoaderUtils
				.getClassByProperty(conf, classProperty, null,
				DEFAULTPULLANDPUSHOPERATIONCLASS);
		return new PullAndPushOperationFactory(conf, type, clazz,
				inputStructure, outputStructure);
	}

	public static OperationFactory newOperationFactory(
			AbstractConfiguration conf, OperationType type,
			DataStructure inputStructure, DataStructure outputStructure) {
		
		return new PullAndPushOperationFactory(conf, type,
				DEFAULTPULLANDPUSHOPERATIONCLASS, inputStructure,
				outputStructure);

	}

	@Override
	public Operation newOperation() throws FlameMRException {
		// A new instance each time, so each operation gets its own OperationInfo from init while
		// sharing the two structures with its siblings.
		PullAndPushOperation op = ClassLoaderUtils.newInstanceByClass(this.clazz);
		return op.init(inputStructure, outputStructure, type, conf);
	}

	@Override
	public int numberOfOperations() {
		// Read when called, so the count reflects chunks still pending at that moment; with 3
		// remaining, allOperations creates 3 operations, each pulling one chunk.
		return inputStructure.remaining();
	}

}
