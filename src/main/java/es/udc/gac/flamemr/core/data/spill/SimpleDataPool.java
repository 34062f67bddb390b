/*
 * Holds every spillable buffer in one concurrent FIFO queue, whatever its operation type. Buffers
 * are offered for spilling oldest first.
 */
package es.udc.gac.flamemr.core.data.spill;

import es.udc.gac.flamemr.core.conf.AbstractConfiguration;
import es.udc.gac.flamemr.io.FlameMRIOException;
import es.udc.gac.flamemr.util.FlameMRException;
import es.udc.gac.flamemr.util.InstanceCreationException;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class SimpleDataPool extends DataPool {

	private Queue<SpillableDataBuffer> memoryBuffers;

	@Override
	public DataPool init(AbstractConfiguration conf)
			throws InstanceCreationException, FlameMRIOException {
		// Created before `super.init`, which starts the spill thread and logs `toString`, which
		// reads this queue's size.
		memoryBuffers = new ConcurrentLinkedQueue<SpillableDataBuffer>();
		super.init(conf);
		return this;
	}

	@Override
	boolean addBuffer(SpillableDataBuffer buf) throws FlameMRException {
		memoryBuffers.add(buf);
		return true;
	}

	@Override
	public boolean removeBufferFromMemory(SpillableDataBuffer buf) {
		return memoryBuffers.remove(buf);
	}

	@Override
	protected int memoryBuffersSize() {
		return memoryBuffers.size();
	}

	@Override
	protected boolean memoryBuffersLeft() {
		return !memoryBuffers.isEmpty();
	}

	@Override
	protected SpillableDataBuffer pollMemoryBuffers() {
		// While not empty
		while (!memoryBuffers.isEmpty()) {
			// if not null return buffer
			SpillableDataBuffer buf = memoryBuffers.poll();
			// A concurrent poll can empty the queue after the `isEmpty` check; a null result is
			// skipped and the loop rechecks.
			if (buf != null) {
				return buf;
			}
		}
		// Null tells the spill loop there is nothing left to spill.
		return null;
	}
}
