package es.udc.gac.flamemr.util;

import es.udc.gac.flamemr.core.conf.AbstractConfiguration;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ClassLoaderUtils {
    private static final Log LOG = LogFactory.getLog(ClassLoaderUtils.class);

    /**
     * All class lookups go through the loader that loaded this utility class.
     */
    private static ClassLoader classLoader = ClassLoaderUtils.class.getClassLoader();

    /**
     * Returns a new instance of an object given a conf property of the object's class.
     *
     * @param conf configuration
     * @param classProperty  the property for the class name
     * @param defaultClass default class for {@code classProperty}
     * @throws InstanceCreationException if an instance cannot be created
     */
    public static <T> T newInstanceByProperty(AbstractConfiguration conf, 
            String classProperty, Class<T> defaultClass)
            throws InstanceCreationException {

        // There is no fallback property, so the order is classProperty, then defaultClass.
        return newInstanceByProperty(conf, classProperty, null, defaultClass);
    }

    /**
     * Returns a new instance of an object given a conf property of the object's class.
     * 
     * If no class is defined, the default property {@code defaultClassProperty} is used.
     *
     * @param conf configuration
     * @param classProperty  first property to look up the class
     * @param defaultClassProperty property for default class
     * @param defaultClass default class
     * @throws InstanceCreationException if an instance cannot be created
     */
    public static <T> T newInstanceByProperty(AbstractConfiguration conf, 
            String classProperty, String defaultClassProperty, Class<T> defaultClass)
            throws InstanceCreationException {

        // A null class reaches newInstanceByClass only when no class is configured and
        // defaultClass is null.
        Class<? extends T> clazz = getClassByProperty(conf, classProperty, 
                defaultClassProperty, defaultClass);
        return newInstanceByClass(clazz);
    }


    /**
     * Returns a new instance of an object given a class.
     *
     * @param clazz class to instantiate
     * @throws InstanceCreationException if an instance cannot be created
     */
    public static <T> T  newInstanceByClass(Class<T> clazz) 
            throws InstanceCreationException {
        
        try {
            // The class needs an accessible no-arg constructor. Exceptions thrown by the
            // constructor itself are not wrapped in InstanceCreationException.
            return clazz.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new InstanceCreationException("Could not instantiate class " + clazz, e);
        }
    }

    public static <T> Class<T> getClassByName(String className) 
            throws ClassNotFoundException {
        // The cast is unchecked, so a class of the wrong type fails later, where the caller uses
        // the result as T.
        return (Class<T>) classLoader.loadClass(className);
    }

    /**
     * Returns the class defined by a conf property value.
     *
     * @param conf configuration
     * @param classProperty  the property for the class name
     * @throws InstanceCreationException if the class cannot be found
     */
    public static <T> Class<? extends T> getClassByProperty(AbstractConfiguration conf, 
            String classProperty, String defaultClassProperty, Class<? extends T> defaultClass)
            throws InstanceCreationException {
        
        String className = conf.get(classProperty);
        // Lookup order is classProperty, then defaultClassProperty (only when classProperty is
        // non-null and has no value), then defaultClass.
        if (classProperty != null && className == null) {
            if (conf.debug())
                LOG.warn("Class " + classProperty + " not configured, " + 
                        "using default property " + defaultClassProperty);
            className = conf.get(defaultClassProperty);
        }
        Class<? extends T> clazz;
        // With nothing configured, defaultClass is returned as is, which may be null.
        if (className == null)
            clazz = defaultClass;
        else {
            try {
                clazz = ClassLoaderUtils.getClassByName(className); 
            } catch (ClassNotFoundException e) {
                // In debug mode an unknown class name always fails, even when a default exists.
                // Otherwise it falls back to defaultClass and fails only if that is null.
                if (conf.debug())
                    throw new InstanceCreationException("Class " + className + 
                            " not found");
                else {
                    LOG.error("Class " + className + " not found, " + 
                            "using default " + defaultClass);
                    if (defaultClass == null) 
                        throw new InstanceCreationException("Class " + className + " not found");
                    clazz = defaultClass;
                }
            }
        }
        return clazz;
    }

}
