package es.udc.gac.flamemr.core.data.spill;

import es.udc.gac.flamemr.core.conf.AbstractConfiguration;
import es.udc.gac.flamemr.core.data.chunk.DataBuffer;
import es.udc.gac.flamemr.core.data.chunk.DataBufferFactory;
import es.udc.gac.flamemr.core.data.chunk.DataChunk;
import es.udc.gac.flamemr.core.task.MainTask;
import es.udc.gac.flamemr.core.task.operation.OperationType;
import es.udc.gac.flamemr.io.FlameMRIOException;
import es.udc.gac.flamemr.util.FailedOperationException;
import es.udc.gac.flamemr.util.FlameMRException;
import es.udc.gac.flamemr.util.InstanceCreationException;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Tracks the bytes reserved by spillable buffers across all chunks. Going over spillLimit wakes
 * the spill thread, which spills down to maxLimit and then to minLimit. A caller that leaves the
 * size above maxLimit also spills synchronously in its own thread. Example with 1000 MB of worker
 * memory and the defaults: spillLimit is 400 MB, minLimit 300 MB and maxLimit 700 MB.
 */
public abstract class DataPool {

	private static final Log LOG = LogFactory.getLog(DataPool.class);

	private static final double DEFAULTSPILLPERCENT = 0.4;
	private static final double DEFAULTMINPERCENT = 0.3;
	private static final double DEFAULTMAXPERCENT = 0.7;

	private static final int DATAPOOLMAXTRIES = 100;

	private AbstractConfiguration conf;
	private AtomicLong poolCurrentSize;
	private long spillLimit;
	private long minLimit;
	private long maxLimit;
	private ReentrantLock lock;
	private Condition spillCondition;
	private boolean debug;
	private boolean finished;
	private int bufferSize;
	private AtomicLong[] operationTypeSize;
	private SpillAllocator spillAllocator;
	private long opThreadMillis;
	private long spillThreadMillis;

	/**
	 * Initialize this dataPool. This method obtains the SpillAllocator and
	 * starts spill thread
	 * 
	 * @param conf
	 *            configuration to use
	 * @throws InstanceCreationException
	 * @throws FlameMRIOException
	 */
	public DataPool init(AbstractConfiguration conf)
			throws InstanceCreationException, FlameMRIOException {
		this.debug = conf.debug();
		this.conf = conf;
		long workerMemory = conf.getWorkerMemoryBytes();
		// WorkerMem * 0.4
		float spillPercentage = (float) conf.getDouble(
				"DataPool.spill.percent", DEFAULTSPILLPERCENT);
		this.spillLimit = (long) (workerMemory * spillPercentage);
		// WorkerMem * 0.3
		float minPercentage = (float) conf.getDouble("DataPool.min.percent",
				DEFAULTMINPERCENT);
		this.minLimit = (long) (workerMemory * minPercentage);
		// WorkerMem * 0.7
		float maxPercentage = (float) conf.getDouble("DataPool.max.percent",
				DEFAULTMAXPERCENT);
		this.maxLimit = (long) (workerMemory * maxPercentage);

		poolCurrentSize = new AtomicLong();

		int numTypes = OperationType.values().length;
		operationTypeSize = new AtomicLong[numTypes];
		for (int i = 0; i < numTypes; i++)
			operationTypeSize[i] = new AtomicLong();

		lock = new ReentrantLock();
		spillCondition = lock.newCondition();

		spillAllocator = SpillAllocator.getSpillAllocator(conf);

		LOG.info("Initialized dataPool " + this + " with spillAllocator "
				+ spillAllocator);

		bufferSize = conf.getBufferSize();
		// Subclasses must build their memory queues before calling init, because the thread
		// started here and checkCapacity both poll them.
		Thread spillThread = new Thread(new SpillRunnable());
		spillThread.setUncaughtExceptionHandler(MainTask.UNCAUGHT_EXCEPTION_HANDLER);
		spillThread.start();
		opThreadMillis = 0;
		spillThreadMillis = 0;

		finished = false;
		return this;
	}

	protected abstract int memoryBuffersSize();

	protected abstract boolean memoryBuffersLeft();

	abstract boolean addBuffer(SpillableDataBuffer buf) throws FlameMRException;

	/**
	 * When closing a file use this method to remove the buffer from memory
	 * 
	 */

	public abstract boolean removeBufferFromMemory(SpillableDataBuffer buf);

	protected abstract SpillableDataBuffer pollMemoryBuffers();

	public int getBufferSize() {
		return bufferSize;
	}

	public DataChunk newDataChunk(OperationType op, String keyClass,
			String valueClass, int absolutePartition, int relativePartition,
			DataBufferFactory dataBufferFactory, long offset)
			throws FlameMRException {
		return newDataChunk(op, keyClass, valueClass, absolutePartition,
				relativePartition, dataBufferFactory, bufferSize, offset);
	}

	public DataChunk newDataChunk(OperationType op, String keyClass,
			String valueClass, int absolutePartition, int relativePartition,
			DataBufferFactory dataBufferFactory, int capacity, long offset)
			throws FlameMRException {
		DataChunk chunk = newDataChunk(op, keyClass, valueClass,
				dataBufferFactory, capacity, offset);
		chunk.setPartition(absolutePartition, relativePartition);
		return chunk;
	}

	public DataChunk newDataChunk(OperationType type, String keyClass,
			String valueClass, DataBufferFactory dataBufferFactory,
			int capacity, long offset) throws FlameMRException {
		DataChunk chunk = newDataChunk(type, dataBufferFactory, capacity,
				offset);
		chunk.setKeyClass(keyClass);
		chunk.setValueClass(valueClass);
		return chunk;
	}

	public DataChunk newDataChunk(OperationType type,
			DataBufferFactory dataBufferFactory, int capacity, long offset)
			throws FlameMRException {
		DataChunk chunk = new SpillableDataChunkImpl().setDataChunkPool(this);
		DataBuffer buf = newDataBuffer(type, dataBufferFactory, capacity, chunk);
		chunk.init(type, dataBufferFactory, buf, offset);
		return chunk;
	}

	public DataBuffer newDataBuffer(OperationType op,
			DataBufferFactory dataBufferFactory, int capacity,
			DataChunk chunk) throws FlameMRException {
		// Capacity is reserved, and may trigger spilling of other buffers, before this buffer is
		// created.
		addCapacity(op, capacity);
		return createDataBuffer(op, dataBufferFactory,
				capacity, chunk);
	}

	private SpillableDataBuffer createDataBuffer(OperationType op,
			DataBufferFactory dataBufferFactory, int capacity,
			DataChunk chunk) throws FlameMRException {

		return new WrappedSpillableDataBufferImpl()
				.init(this, conf.getLocalFS(), chunk.getID(),
						chunk.getNumberOfDatas(), op, dataBufferFactory,
						capacity);
	}

	String getSpillLocation(int chunkId, int index) {
		return spillAllocator.getSpillLocation(chunkId, index);
	}

	/**
	 * Check if current capacity is greater than spillLimit and if true spill
	 * the first data chunks until maxLimit is reached. If more capacity is
	 * added, the dataPool size can surpass maxLimit.
	 * 
	 */
	public void checkCapacity() throws FlameMRException {
		// Above spillLimit only the background thread is signalled. The caller spills in its own
		// thread only while the size stays above maxLimit.
		if (poolCurrentSize.get() > spillLimit) {
			wakeSpillThread();
			long startMillis = System.currentTimeMillis();
			int tries = 0;
			while (poolCurrentSize.get() > maxLimit) {
				LOG.info("Spilling " + this + " to get enough capacity");

				spillPool(maxLimit);

				// Retries are counted only for rounds that end above maxLimit with no buffer left
				// in memory, and the round after DATAPOOLMAXTRIES of them throws. Any other
				// outcome ends the loop, even if the size is still above maxLimit.
				if (poolCurrentSize.get() > maxLimit && !memoryBuffersLeft()) {
					if (++tries > DATAPOOLMAXTRIES) {
						throw new FailedOperationException(
								"Could not get enough capacity spilling "
										+ this + ", tries=" + tries);
					}
				} else {
					break;
				}
			}
			long endMillis = System.currentTimeMillis();
			synchronized (this) {
				opThreadMillis += (endMillis - startMillis);
			}
		}
	}

	/**
	 * Update operation's data size and checkCapacity
	 * 
	 * @param op
	 *            operation type of the added data
	 * @param sizeLimit
	 *            size to add
	 * @return always true
	 * @throws FlameMRException
	 */
	public boolean addCapacity(OperationType op, long sizeLimit)
			throws FlameMRException {
		poolCurrentSize.addAndGet(sizeLimit);
		// Per-operation totals are kept only in debug mode and are shown only by toString.
		if (debug)
			operationTypeSize[op.ordinal()].addAndGet(sizeLimit);
		checkCapacity();
		return true;
	}

	/**
	 * Update operation's data size
	 * 
	 * @param op
	 *            operation type of the removed data
	 * @param sizeLimit
	 *            size to remove
	 */
	public void removeCapacity(OperationType op, long sizeLimit) {
		// No capacity check runs here, so removing capacity never triggers spilling.
		poolCurrentSize.addAndGet(-sizeLimit);
		if (debug)
			operationTypeSize[op.ordinal()].addAndGet(-sizeLimit);
	}

	private void wakeSpillThread() {
		lock.lock();
		try {
			spillCondition.signal();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Spill the first buffers in bufferQueues to reach a new maximum capacity
	 * (not less than limit)
	 * 
	 * @param limit
	 *            The new capacity
	 * @return totalSpilledBytes
	 * @throws FlameMRException
	 */
	private long spillPool(long limit) throws FlameMRException {
		long totalSpilledBytes = 0;
		// The size is read once and refreshed only after a nonzero spill, so capacity added or
		// removed concurrently is seen only at that point.
		long size = poolCurrentSize.get();
		while (size > limit) {
			SpillableDataBuffer buf = pollMemoryBuffers();
			if (buf == null) {
				break;
			}
			int capacity = buf.capacity();
			long spilledBytes = buf.spill();
			// A polled buffer leaves the memory queue even when spill() returns 0. Only a nonzero
			// spill lowers the pool size, and it lowers it by the buffer's full capacity rather
			// than by the spilled bytes.
			if (spilledBytes != 0) {
				size = poolCurrentSize.addAndGet(-capacity);
				totalSpilledBytes += spilledBytes;
			}
		}
		return totalSpilledBytes;
	}

	/**
	 * One background pass spills down to maxLimit and then on to minLimit, freeing more than a
	 * caller's own check would.
	 */
	private void spillPool() throws FlameMRException {
		long totalSpilledBytes = 0;

		LOG.info("Spilling data chunk pool " + this);

		totalSpilledBytes += spillPool(maxLimit);
		if (debug)
			LOG.info("Reached maxLimitCondition spilling " + this);
		totalSpilledBytes += spillPool(minLimit);

		LOG.info("Spilled data chunk pool " + this + ", spilledSize="
				+ totalSpilledBytes);
	}

	private class SpillRunnable implements Runnable {

		@Override
		public void run() {
			try { // catch exceptions from spillPool
				// wait to signal
				lock.lock();
				try {
					// Condition.signal wakes only a thread that is already awaiting, so a signal
					// sent while this thread is spilling is not remembered; close() is seen
					// through finished, read under the lock.
					if (!finished)
						spillCondition.await();
				} finally {
					lock.unlock();
				}

				// close() sets finished and then signals under the lock, so the waiting thread
				// wakes, or does not wait, and leaves the loop.
				while (!finished) {
					// when signalled, spillPool to minLimit
					long startMillis = System.currentTimeMillis();
					spillPool();

					long endMillis = System.currentTimeMillis();
					spillThreadMillis += endMillis - startMillis;

					// wait to signal
					lock.lock();
					try {
						if (!finished)
							spillCondition.await();
					} finally {
						lock.unlock();
					}
				}

			} catch (Throwable e) {
				// Any failure ends this thread and is rethrown wrapped, reaching the uncaught
				// exception handler set in init.
				throw new FailedOperationException(
						"Exception while spilling DataChunkPool " + toString(),
						e);
			}
		}
	}

	public void close() {
		LOG.info("Closing " + this);
		finished = true;
		lock.lock();
		try {
			spillCondition.signal();
		} finally {
			lock.unlock();
		}
	}

	@Override
	public String toString() {
		String opInfo = "";
		if (debug) {

			for (OperationType op : OperationType.values()) {
				long size = operationTypeSize[op.ordinal()].get();
				if (size != 0) {
					opInfo += ", " + op + ": " + size + "B";
				}
			}
		}
		return "DataPool(" + memoryBuffersSize() + " buffers in memory, "
				+ "size=" + poolCurrentSize + "B, spillLimit=" + spillLimit
				+ "B, minLimit=" + minLimit + "B, maxLimit=" + maxLimit + "B"
				+ opInfo + ", spillThreadMillis=" + spillThreadMillis
				+ ", opThreadMillis=" + opThreadMillis + ")";
	}
}
