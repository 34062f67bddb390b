package es.udc.gac.flamemr.core.data.chunk;

import es.udc.gac.flamemr.core.conf.AbstractConfiguration;
import es.udc.gac.flamemr.core.task.operation.OperationType;
import es.udc.gac.flamemr.util.ClassLoaderUtils;
import es.udc.gac.flamemr.util.FlameMRException;
import es.udc.gac.flamemr.util.InstanceCreationException;
import es.udc.gac.flamemr.util.MemoryUtils;

/**
 * Creates {@link es.udc.gac.flamemr.core.data.chunk.DataBuffer DataBuffer}
 * objects to serve as internal buffers of
 * {@link es.udc.gac.flamemr.core.data.chunk.DataChunk DataChunk} objects.
 * 
 */
public class DataBufferFactory {

    // Property keys
    private static final String INPUTDATABUFFERCLASSPROPERTY = "InputDataBuffer.class";
    /**
     * These fixed keys are passed to each class lookup alongside the caller's property key.
     * ByteArrayDataBuffer is passed as the default class.
     */
    private static final String OUTPUTDATABUFFERCLASSPROPERTY = "OutputDataBuffer.class";
    private static final String MEMORYDATABUFFERCLASSPROPERTY = "MemoryDataBuffer.class";

    // Default classes
    private static final Class<? extends DataBuffer> DEFAULTDATABUFFERCLASS = ByteArrayDataBuffer.class;

    private AbstractConfiguration conf;
    private Class<? extends DataBuffer> inputBufferClass;
    private Class<? extends DataBuffer> outputBufferClass;
    private Class<? extends DataBuffer> memoryBufferClass;

    /**
     * Creates a DataBufferFactory.
     * 
     * @param conf {@link es.udc.gac.flamemr.core.conf.AbstractConfiguration AbstractConfiguration} object.
     * @param inputBufferProperty String containing the property key where the full name of the DataBuffer implementation class to be used for input operations is defined.
     * @param outputBufferProperty String containing the property key where the full name of the DataBuffer implementation class to be used for output operations is defined.
     * @param memoryBufferProperty String containing the property key where the full name of the DataBuffer implementation class to be used for in-memory operations is defined.
     * @throws InstanceCreationException
     */
    public DataBufferFactory(AbstractConfiguration conf,
            String inputBufferProperty,
            String outputBufferProperty,
            String memoryBufferProperty) throws InstanceCreationException {
        // The classes are resolved once here, so changing the properties later does not affect
        // this factory.
        this.conf = conf;

        // Get DataBuffer implementation classes
        inputBufferClass = ClassLoaderUtils.getClassByProperty(conf,
                inputBufferProperty,
                INPUTDATABUFFERCLASSPROPERTY,
                DEFAULTDATABUFFERCLASS);

        outputBufferClass = ClassLoaderUtils.getClassByProperty(conf,
                outputBufferProperty,
                OUTPUTDATABUFFERCLASSPROPERTY,
                DEFAULTDATABUFFERCLASS);

        memoryBufferClass = ClassLoaderUtils.getClassByProperty(conf,
                memoryBufferProperty,
                MEMORYDATABUFFERCLASSPROPERTY,
                DEFAULTDATABUFFERCLASS);
    }

    /**
     * Allocates a new input DataBuffer, freeing memory and retrying once if
     * the allocation runs out of memory.
     * 
     * @param len Buffer size.
     * @return DataBuffer object.
     * @throws FlameMRException
     */
    private DataBuffer newInputDataBuffer(int len) throws FlameMRException {
        DataBuffer buffer;

        // Only an OutOfMemoryError from creation or init is caught. freeMemorySpace then runs, and
        // the second attempt is unguarded, so another OutOfMemoryError reaches the caller. Every
        // call makes a fresh instance; nothing is pooled here.
        try {
            buffer = ClassLoaderUtils.newInstanceByClass(inputBufferClass).init(conf, len);
        } catch (OutOfMemoryError e) {
            // Frees
            MemoryUtils.freeMemorySpace(conf);

            // Tries again
            buffer = ClassLoaderUtils.newInstanceByClass(inputBufferClass).init(conf, len);
        }

        return buffer;
    }

    /**
     * Allocates a new output DataBuffer, freeing memory and retrying once if
     * the allocation runs out of memory.
     * 
     * @param bufferLimit Buffer size.
     * @return DataBuffer object.
     * @throws FlameMRException
     */
    private DataBuffer newOutputDataBuffer(int bufferLimit) throws FlameMRException {
        DataBuffer buffer;

        // Same single retry after freeing memory as for input buffers.
        try {
            buffer = ClassLoaderUtils.newInstanceByClass(outputBufferClass).init(conf, bufferLimit);
        } catch (OutOfMemoryError e) {
            // Frees
            MemoryUtils.freeMemorySpace(conf);

            // Tries again
            buffer = ClassLoaderUtils.newInstanceByClass(outputBufferClass).init(conf, bufferLimit);
        }

        return buffer;
    }

    /**
     * Allocates a new memory DataBuffer, freeing memory and retrying once if
     * the allocation runs out of memory.
     * 
     * @param bufferLimit Buffer size.
     * @return DataBuffer object.
     * @throws FlameMRException
     */
    private DataBuffer newMemoryDataBuffer(int bufferLimit) throws FlameMRException {
        DataBuffer buffer;

        // Same single retry after freeing memory as for input buffers.
        try {
            buffer = ClassLoaderUtils.newInstanceByClass(memoryBufferClass).init(conf, bufferLimit);
        } catch (OutOfMemoryError e) {
            // Frees
            MemoryUtils.freeMemorySpace(conf);

            // Tries again
            buffer = ClassLoaderUtils.newInstanceByClass(memoryBufferClass).init(conf, bufferLimit);
        }

        return buffer;
    }

    /**
     * Creates a new DataBuffer.
     * 
     * @param op {@link es.udc.gac.flamemr.core.task.operation.OperationType OperationType} of the task.
     * @param bufferLimit Buffer size.
     * @return DataBuffer object.
     * @throws FlameMRException
     */
    public DataBuffer newDataBuffer(OperationType op, int bufferLimit) throws FlameMRException {
        // INPUT and COPY_RECEIVE use the input class, MAP and MERGE use the memory class, and SORT
        // and REDUCE use the output class. Any other value throws FlameMRException, and a null op
        // throws NullPointerException from the switch.
        switch (op) {
            case INPUT:
                return newInputDataBuffer(bufferLimit);
            case MAP:
                return newMemoryDataBuffer(bufferLimit);
            case SORT:
                return newOutputDataBuffer(bufferLimit);
            case COPY_RECEIVE:
                return newInputDataBuffer(bufferLimit);
            case MERGE:
                return newMemoryDataBuffer(bufferLimit);
            case REDUCE:
                return newOutputDataBuffer(bufferLimit);
            default:
                throw new FlameMRException("Invalid " + OperationType.class.getSimpleName() + " " + op + " for creating a " + DataBuffer.class.getSimpleName());
        }
    }

}
