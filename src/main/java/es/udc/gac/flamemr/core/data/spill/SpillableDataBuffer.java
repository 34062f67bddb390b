package es.udc.gac.flamemr.core.data.spill;

import es.udc.gac.flamemr.core.data.chunk.DataBuffer;
import es.udc.gac.flamemr.core.task.operation.OperationType;
import es.udc.gac.flamemr.util.FlameMRException;

/**
 * A {@link DataBuffer} whose contents a {@link DataPool} can move to local disk to free memory.
 */
public abstract class SpillableDataBuffer implements DataBuffer {

	/**
	 * Writes the contents to local disk and frees the memory.
	 * 
	 * @return bytes written; 0 if nothing was spilled (the buffer is held, empty, freed or
	 *         already on disk)
	 * @throws FlameMRException
	 */
	public abstract long spill() throws FlameMRException;

	/**
	 * The operation type whose capacity this buffer counts against in the pool.
	 */
	public abstract OperationType getOperationType();
}
