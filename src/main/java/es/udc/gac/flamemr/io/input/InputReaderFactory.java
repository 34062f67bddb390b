/*
 * Keeps a single split reader for the process, created from the class named by the given
 * configuration property, with FileBlockReader as the default, and initialized with the
 * configuration before it is stored.
 */
package es.udc.gac.flamemr.io.input;

import es.udc.gac.flamemr.core.conf.AbstractConfiguration;
import es.udc.gac.flamemr.util.ClassLoaderUtils;
import es.udc.gac.flamemr.util.FlameMRException;

/**
 * Factory for all the InputReader strategies
 */
public class InputReaderFactory {

	private static final Class<? extends SplitReader> DEFAULTINPUTREADERCLASS = FileBlockReader.class;
	private static SplitReader instance;
	
	public static SplitReader newInputReader(AbstractConfiguration conf, 
			String inputReaderClassProperty) throws FlameMRException {
		if (instance == null) {
			instance = ClassLoaderUtils.newInstanceByProperty(conf, inputReaderClassProperty, 
					DEFAULTINPUTREADERCLASS).init(conf);
		}
		return instance;
	}

}
