/*
 * Builds the split writer class named by the given configuration property, falling back to
 * SimpleFileWriter, initializes it and keeps it as one shared instance.
 */
package es.udc.gac.flamemr.io.output;

import es.udc.gac.flamemr.core.conf.AbstractConfiguration;
import es.udc.gac.flamemr.util.ClassLoaderUtils;
import es.udc.gac.flamemr.util.InstanceCreationException;

public class OutputWriterFactory {
  private static final Class<? extends SplitWriter> DEFAULTOUTPUTWRITERCLASS = SimpleFileWriter.class;
  private static SplitWriter instance;

  /* Returns the shared output writer, creating it on first use. */
  public static SplitWriter newOutputWriter(AbstractConfiguration conf, 
      String outputWriterClassProperty) throws InstanceCreationException {
    // Later calls return the first writer even if they pass another property name.
    if (instance == null) {
      instance = ClassLoaderUtils.newInstanceByProperty(conf, 
          outputWriterClassProperty, DEFAULTOUTPUTWRITERCLASS).init(conf);
    }
    return instance;
  }
}
