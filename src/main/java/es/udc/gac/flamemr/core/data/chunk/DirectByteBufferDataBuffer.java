package es.udc.gac.flamemr.core.data.chunk;

import es.udc.gac.flamemr.util.FlameMRException;

import java.nio.ByteBuffer;

/**
 * A DataBuffer that retrieves direct {@link ByteBuffer}s from the byte buffer pool.
 * @see ByteBufferDataBuffer
 */
public class DirectByteBufferDataBuffer extends ByteBufferDataBuffer {

	@Override
	protected ByteBuffer getByteBuffer(int capacity) throws FlameMRException {
		return getByteBufferPool().getDirectBuffer(capacity);
	}

	@Override
	protected ByteBuffer getByteBuffer(byte[] array, int length) throws FlameMRException {
		// Capacity is the full array length but only the first length bytes are copied; put leaves
		// the position at length, so later appends follow the copied data.
		return getByteBufferPool().getDirectBuffer(array.length).put(array, 0, length);
	}

	@Override
	protected void freeByteBuffer(ByteBuffer buffer) {
		// Direct buffers go back to the pool for reuse instead of being left to the garbage
		// collector.
		getByteBufferPool().putDirectBuffer(buffer);
	}
}
