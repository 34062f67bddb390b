/*
 * Keeps buffers eligible for spilling in one concurrent FIFO queue per operation type. It hands
 * them to the spill logic in order of increasing operation persistence. The type order is fixed
 * once in `init` with `SpillComparator`. `pollMemoryBuffers` drains the first non-empty queue in
 * that order before touching the next.
 */
package es.udc.gac.flamemr.core.data.spill;

import es.udc.gac.flamemr.core.conf.AbstractConfiguration;
import es.udc.gac.flamemr.core.task.operation.OperationType;
import es.udc.gac.flamemr.io.FlameMRIOException;
import es.udc.gac.flamemr.util.FlameMRException;
import es.udc.gac.flamemr.util.InstanceCreationException;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PriorityDataPool extends DataPool {

	public static class SpillComparator implements Comparator<OperationType> {
		@Override
		public int compare(OperationType o1, OperationType o2) {
			// Lower persistence sorts first, so those types are offered for spilling first.
			int x = o1.getPersistence();
			int y = o2.getPersistence();
			// Ties return 0 and Collections.sort is stable, so types with equal persistence keep
			// their enum declaration order.
			// Sorting with this comparator puts the operation types in
			// growing persistence order
			return (x > y) ? 1 : ((x == y) ? 0 : -1);
		}
	}

	private static final Log LOG = LogFactory.getLog(PriorityDataPool.class);

	private Map<OperationType, ConcurrentLinkedQueue<SpillableDataBuffer>> memoryBuffers;
	private List<OperationType> orderedOperationTypes;

	@Override
	public DataPool init(AbstractConfiguration conf)
			throws InstanceCreationException, FlameMRIOException {

		// `Arrays.asList` wraps a fresh array from `values()`, so sorting it in place works and
		// affects only this list.
		this.orderedOperationTypes = Arrays.asList(OperationType.values());
		Collections.sort(orderedOperationTypes, new SpillComparator());
		// The map and queues are built before `super.init`, because that call starts the spill
		// thread and logs `toString`, which reads `memoryBuffersSize`.
		memoryBuffers = new ConcurrentHashMap<OperationType, ConcurrentLinkedQueue<SpillableDataBuffer>>();

		for (OperationType ot : OperationType.values()) {
			memoryBuffers.put(ot, new ConcurrentLinkedQueue<SpillableDataBuffer>());
		}

		LOG.info("Initialized PriorityDataPool with orderedOperationTypes="
				+ orderedOperationTypes);

		super.init(conf);
		return this;
	}

	@Override
	protected int memoryBuffersSize() {
		int n = 0;
		for (OperationType ot : orderedOperationTypes) {
			n += memoryBuffers.get(ot).size();
		}
		return n;
	}

	@Override
	protected boolean memoryBuffersLeft() {
		for (OperationType ot : orderedOperationTypes) {
			if (!memoryBuffers.get(ot).isEmpty()) {
				return true;
			}
		}
		return false;
	}

	@Override
	boolean addBuffer(SpillableDataBuffer buf) throws FlameMRException {
		// Every operation type has a queue from `init`, so the lookup does not return null. A
		// buffer goes to the queue for its own type.
		return memoryBuffers.get(buf.getOperationType()).add(buf);
	}

	@Override
	public boolean removeBufferFromMemory(SpillableDataBuffer buf) {
		return memoryBuffers.get(buf.getOperationType()).remove(buf);
	}

	@Override
	protected SpillableDataBuffer pollMemoryBuffers() {
		// for every operationType ordered by SpillComparator
		for (OperationType ot : orderedOperationTypes) {
			// Within one type, buffers leave in the order they were added.
			Queue<SpillableDataBuffer> queue = memoryBuffers.get(ot);
			// While not empty
			while (!queue.isEmpty()) {
				// if not null return buffer
				SpillableDataBuffer buf = queue.poll();
				// Another thread can empty the queue between `isEmpty` and `poll`, so a null
				// result just rechecks the queue.
				if (buf != null) {
					return buf;
				}
			}
		}
		// Null means no buffer is left in any queue, which ends the spill loop early.
		return null;
	}
}
