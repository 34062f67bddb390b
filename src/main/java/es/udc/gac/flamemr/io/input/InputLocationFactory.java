/*
 * Holds one process-wide factory for empty input split instances. It is created on first request
 * from the class named by the InputLocationFactory.class property, with FileInputLocationFactory
 * as the default class.
 */
package es.udc.gac.flamemr.io.input;

import es.udc.gac.flamemr.core.conf.AbstractConfiguration;
import es.udc.gac.flamemr.util.ClassLoaderUtils;
import es.udc.gac.flamemr.util.InstanceCreationException;

import org.apache.hadoop.io.WritableFactory;

/**
 * Singleton factory of InputSplit instances, chosen by configuration.
 */
public abstract class InputLocationFactory implements WritableFactory {
		  
	private static final String INPUTLOCATIONFACTORYCLASSPROPERTY = "InputLocationFactory.class";
	private static final Class<? extends InputLocationFactory> DEFAULTINPUTLOCATIONFACTORYCLASS = FileInputLocationFactory.class;
	
	private static InputLocationFactory instance;
	
	public static InputLocationFactory getLocationFactory(AbstractConfiguration conf) throws InstanceCreationException {
		// Only the first call's configuration is used; later calls return the cached instance
		// whatever they pass.
		if (instance == null) {
			instance = ClassLoaderUtils.newInstanceByProperty(conf, INPUTLOCATIONFACTORYCLASSPROPERTY, 
					DEFAULTINPUTLOCATIONFACTORYCLASS);
		}
		return instance;
	}
	
}
