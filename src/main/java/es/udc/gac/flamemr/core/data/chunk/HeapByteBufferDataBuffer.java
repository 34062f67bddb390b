package es.udc.gac.flamemr.core.data.chunk;

import es.udc.gac.flamemr.util.FlameMRException;

import java.nio.ByteBuffer;

/**
 * A DataBuffer backed by heap {@link ByteBuffer}s, taken from the byte buffer pool or wrapping existing arrays.
 * @see ByteBufferDataBuffer
 */
public class HeapByteBufferDataBuffer extends ByteBufferDataBuffer {

	@Override
	protected ByteBuffer getByteBuffer(int capacity) throws FlameMRException {
		return getByteBufferPool().getHeapBuffer(capacity);
	}

	@Override
	protected ByteBuffer getByteBuffer(byte[] array, int length) {
		// The caller's array is wrapped without copying, with position 0, limit length and
		// capacity array.length, so later changes to the array show through.
		return ByteBuffer.wrap(array, 0, length);
	}

	@Override
	protected void freeByteBuffer(ByteBuffer buffer) {
		getByteBufferPool().putHeapBuffer(buffer);
	}
}
