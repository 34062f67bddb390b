package es.udc.gac.flamemr.core.data.spill;

import es.udc.gac.flamemr.core.conf.AbstractConfiguration;
import es.udc.gac.flamemr.core.data.chunk.DataBuffer;
import es.udc.gac.flamemr.core.data.chunk.DataBufferFactory;
import es.udc.gac.flamemr.core.task.operation.OperationType;
import es.udc.gac.flamemr.io.local.LocalFS;
import es.udc.gac.flamemr.util.FailedOperationException;
import es.udc.gac.flamemr.util.FlameMRException;

import java.nio.ByteBuffer;

/**
 * Wraps a buffer from the {@link DataBufferFactory} and forwards every call to it. While not
 * held it waits in the pool's memory queue, so the pool may spill it; any later use reads it
 * back first. All methods lock on this object, so a spill never overlaps a use.
 * <p>
 * Capacity: the pool reserves it before creating the buffer and subtracts it after a spill;
 * reading back reserves it again, and free returns it unless the buffer is on disk.
 */
public class WrappedSpillableDataBufferImpl extends SpillableDataBuffer {

	private DataPool pool;
	private LocalFS localFS;
	private int chunkId;
	private int index;
	private OperationType op;
	private DataBuffer buffer;
	private int capacity;
	/** The contents are on disk and the inner buffer is freed. */
	private boolean spilled;
	/** LocalFS.read is filling the inner buffer through this object. */
	private boolean reading;
	private boolean freed;
	/** Length and read position saved when spilled. */
	private int len;
	private int pos;

	public WrappedSpillableDataBufferImpl init(DataPool pool, LocalFS localFS,
			int chunkId, int index, OperationType op,
			DataBufferFactory dataBufferFactory, int capacity)
			throws FlameMRException {
		this.pool = pool;
		this.localFS = localFS;
		this.chunkId = chunkId;
		this.index = index;
		this.op = op;
		this.capacity = capacity;
		this.buffer = dataBufferFactory.newDataBuffer(op, capacity);
		pool.addBuffer(this);
		return this;
	}

	@Override
	public synchronized DataBuffer init(AbstractConfiguration conf, int capacity)
			throws FlameMRException {
		buffer.init(conf, capacity);
		this.capacity = capacity;
		return this;
	}

	@Override
	public OperationType getOperationType() {
		return op;
	}

	@Override
	public synchronized long spill() throws FlameMRException {
		if (spilled || freed || buffer.isHolded() || buffer.getLen() == 0) {
			return 0;
		}
		len = buffer.getLen();
		pos = buffer.getPos();
		long writtenBytes = localFS.write(buffer, pool.getSpillLocation(chunkId, index));
		buffer.free();
		spilled = true;
		return writtenBytes;
	}

	/**
	 * Reads the buffer back if it is on disk: capacity is reserved again (which may spill other
	 * buffers, never this one, as it is not in the memory queue), the spill file is read into a
	 * new inner buffer and deleted, and the buffer rejoins the memory queue.
	 */
	private void inMemory() throws FlameMRException {
		if (!spilled || reading) {
			return;
		}
		pool.addCapacity(op, capacity);
		buffer.unfree();
		buffer.setPos(0);
		String location = pool.getSpillLocation(chunkId, index);
		reading = true;
		try {
			localFS.read(this, location);
		} finally {
			reading = false;
		}
		spilled = false;
		buffer.pos(pos);
		localFS.delete(location);
		pool.addBuffer(this);
	}

	private void load() {
		try {
			inMemory();
		} catch (FlameMRException e) {
			throw new FailedOperationException("Could not read back " + this, e);
		}
	}

	@Override
	public synchronized boolean hold() {
		load();
		if (!buffer.hold()) {
			return false;
		}
		pool.removeBufferFromMemory(this);
		return true;
	}

	@Override
	public synchronized void release() throws FlameMRException {
		if (buffer.isHolded()) {
			buffer.release();
			if (!spilled && !freed) {
				pool.addBuffer(this);
			}
		}
	}

	@Override
	public synchronized boolean isHolded() {
		return buffer.isHolded();
	}

	/**
	 * A held buffer is not freed and false is returned, as with the inner buffers.
	 */
	@Override
	public synchronized boolean free() throws FlameMRException {
		if (freed) {
			return true;
		}
		if (buffer.isHolded()) {
			return false;
		}
		pool.removeBufferFromMemory(this);
		if (spilled) {
			// The pool already subtracted the capacity when it spilled this buffer
			localFS.delete(pool.getSpillLocation(chunkId, index));
		} else {
			buffer.free();
			pool.removeCapacity(op, capacity);
		}
		freed = true;
		return true;
	}

	@Override
	public synchronized void unfree() throws FlameMRException {
		inMemory();
	}

	@Override
	public synchronized boolean isFree() {
		return freed;
	}

	@Override
	public synchronized int getLen() {
		return spilled ? len : buffer.getLen();
	}

	@Override
	public synchronized int capacity() {
		return capacity;
	}

	@Override
	public void resize(int newCapacity) throws FlameMRException {
		// Reserved outside the lock, as spilling other buffers takes their locks
		pool.addCapacity(op, newCapacity - capacity());
		synchronized (this) {
			inMemory();
			buffer.resize(newCapacity);
			capacity = newCapacity;
		}
	}

	@Override
	public synchronized int getPos() {
		load();
		return buffer.getPos();
	}

	@Override
	public synchronized void setPos(int pos) {
		load();
		buffer.setPos(pos);
	}

	@Override
	public synchronized void pos(int newPos) {
		load();
		buffer.pos(newPos);
	}

	@Override
	public synchronized int remaining() {
		load();
		return buffer.remaining();
	}

	@Override
	public synchronized byte[] getArray() {
		load();
		return buffer.getArray();
	}

	@Override
	public synchronized ByteBuffer getByteBufferToRead() {
		load();
		return buffer.getByteBufferToRead();
	}

	@Override
	public synchronized ByteBuffer getByteBufferToWrite() {
		load();
		return buffer.getByteBufferToWrite();
	}

	@Override
	public synchronized void append(byte[] bytesToAppend, int offset, int bytesLen) {
		load();
		buffer.append(bytesToAppend, offset, bytesLen);
	}

	@Override
	public synchronized void append(byte oneByte) {
		load();
		buffer.append(oneByte);
	}

	@Override
	public synchronized void appendInt(int integer) {
		load();
		buffer.appendInt(integer);
	}

	@Override
	public synchronized void appendLong(long value) {
		load();
		buffer.appendLong(value);
	}

	@Override
	public synchronized void flip(int len) {
		load();
		buffer.flip(len);
	}

	@Override
	public synchronized void flip() {
		load();
		buffer.flip();
	}

	@Override
	public synchronized void clear() {
		load();
		buffer.clear();
	}

	@Override
	public synchronized void get(byte[] dst, int len) {
		load();
		buffer.get(dst, len);
	}

	@Override
	public synchronized byte get() {
		load();
		return buffer.get();
	}

	@Override
	public synchronized int getInt() {
		load();
		return buffer.getInt();
	}

	@Override
	public synchronized String toString() {
		return "WrappedSpillableDataBuffer(" + chunkId + ":" + index + ", " + op
				+ (spilled ? ", spilled " + len + "B" : ", " + buffer) + ")";
	}
}
