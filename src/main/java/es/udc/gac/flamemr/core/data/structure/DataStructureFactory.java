/*
 * Builds the four kinds of data structure a job uses: memory, input, output and merge. The
 * constructor resolves each implementation class once through ClassLoaderUtils.getClassByProperty,
 * passing the configuration, the caller's property name, a fixed key and a default class. Each
 * new...Structure method then creates a fresh instance of the stored class and returns it
 * initialized with the same configuration. The defaults are ConcurrentLinkedQueueDataStructure for
 * memory, InputDataStructure for input, OutputDataStructure for output and MergeDataStructure for
 * merge.
 */
package es.udc.gac.flamemr.core.data.structure;

import es.udc.gac.flamemr.core.conf.AbstractConfiguration;
import es.udc.gac.flamemr.merge.MergeDataStructure;
import es.udc.gac.flamemr.util.ClassLoaderUtils;
import es.udc.gac.flamemr.util.FlameMRException;
import es.udc.gac.flamemr.util.InstanceCreationException;

public class DataStructureFactory {

    /**
     * Fixed configuration keys and default classes, one pair per structure kind, passed to
     * getClassByProperty in the constructor.
     */
    private static final String MEMORYDATASTRUCTURECLASSPROPERTY = "DataStructure.Memory.class";
    private static final Class<? extends DataStructure> DEFAULTMEMORYDATASTRUCTURECLASS =
            ConcurrentLinkedQueueDataStructure.class;

    private static final String INPUTDATASTRUCTURECLASSPROPERTY = "DataStructure.Input.class";
    private static final Class<? extends DataStructure> DEFAULTINPUTDATASTRUCTURECLASS =
            InputDataStructure.class;

    private static final String OUTPUTDATASTRUCTURECLASSPROPERTY = "DataStructure.Output.class";
    private static final Class<? extends DataStructure> DEFAULTOUTPUTDATASTRUCTURECLASS =
            OutputDataStructure.class;

    private static final String MERGEDATASTRUCTURECLASSPROPERTY = "DataStructure.Merge.class";
    private static final Class<? extends MergeDataStructure> DEFAULTMERGEDATASTRUCTURECLASS =
            MergeDataStructure.class;

    /**
     * Kept so that every structure created later is initialized with the configuration given to
     * the constructor.
     */
    private AbstractConfiguration conf;
    private Class<? extends DataStructure> memoryStructureClass;
    private Class<? extends DataStructure> inputStructureClass;
    private Class<? extends DataStructure> outputStructureClass;
    private Class<? extends MergeDataStructure> mergeStructureClass;

    /**
     * Classes are resolved here, once, so each later new...Structure call only instantiates and
     * initializes.
     */
    public DataStructureFactory(AbstractConfiguration conf, String memoryStructureProperty,
                                String inputStructureProperty, String outputStructureProperty,
                                String mergeStructureProperty) throws InstanceCreationException {
        this.conf = conf;

        this.memoryStructureClass = ClassLoaderUtils.getClassByProperty(conf,memoryStructureProperty,
                MEMORYDATASTRUCTURECLASSPROPERTY, DEFAULTMEMORYDATASTRUCTURECLASS);

        this.inputStructureClass = ClassLoaderUtils.getClassByProperty(conf,inputStructureProperty,
                INPUTDATASTRUCTURECLASSPROPERTY, DEFAULTINPUTDATASTRUCTURECLASS);

        this.outputStructureClass = ClassLoaderUtils.getClassByProperty(conf,outputStructureProperty,
                OUTPUTDATASTRUCTURECLASSPROPERTY, DEFAULTOUTPUTDATASTRUCTURECLASS);

        this.mergeStructureClass = ClassLoaderUtils.getClassByProperty(conf,mergeStructureProperty,
                MERGEDATASTRUCTURECLASSPROPERTY, DEFAULTMERGEDATASTRUCTURECLASS);
    }

    public DataStructure newMemoryStructure() throws FlameMRException {
        // Every call returns a new instance; this factory caches and shares none of the structures
        // it creates.
        return ClassLoaderUtils.newInstanceByClass(this.memoryStructureClass).init(this.conf);
    }

    public DataStructure newInputStructure() throws FlameMRException {
        return ClassLoaderUtils.newInstanceByClass(this.inputStructureClass).init(this.conf);
    }

    public DataStructure newOutputStructure() throws FlameMRException {
        return ClassLoaderUtils.newInstanceByClass(this.outputStructureClass).init(this.conf);
    }

    public MergeDataStructure newMergeStructure() throws InstanceCreationException {
        return ClassLoaderUtils.newInstanceByClass(this.mergeStructureClass).init(this.conf);
    }
}
