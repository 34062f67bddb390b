/*
 * Keeps bytes in a ByteBuffer whose position is the single cursor for both appends and reads,
 * while length counts appended bytes and limit records the capacity last requested. Subclasses
 * decide how buffers are obtained and given back, through the two getByteBuffer methods and
 * freeByteBuffer, using the pool taken from the configuration in init. The usual cycle is append,
 * flip to rewind to the start bounded by length, then read. getByteBufferToRead and
 * getByteBufferToWrite hand out the internal buffer itself, so position and limit changes made
 * through them act on this object.
 */
package es.udc.gac.flamemr.core.data.chunk;

import es.udc.gac.flamemr.core.conf.AbstractConfiguration;
import es.udc.gac.flamemr.util.FailedOperationException;
import es.udc.gac.flamemr.util.FlameMRException;
import es.udc.gac.flamemr.util.buffer.ByteBufferPool;

import java.nio.ByteBuffer;

/**
 * Defines a {@link es.udc.gac.flamemr.core.data.chunk.DataBuffer DataBuffer}
 * implemented internally by a ByteBuffer.
 * 
 */
public abstract class ByteBufferDataBuffer implements DataBuffer {

    private ByteBufferPool byteBufferPool;
    private ByteBuffer buffer;
    private int length;
    /**
     * The capacity last requested; unfree asks for a buffer of this size, and getByteBufferToWrite
     * opens the buffer up to it.
     */
    private int limit;
    private boolean hold;

    @Override
    public DataBuffer init(AbstractConfiguration conf, int capacity) throws FlameMRException {
        byteBufferPool = conf.getByteBufferPool();

        buffer = getByteBuffer(capacity);
        limit = capacity;
        length = 0;

        return this;
    }

    @Override
    public boolean free() {
        // While held, nothing is passed to freeByteBuffer and false is returned. After a
        // successful free, calls that touch buffer throw NullPointerException until unfree.
        if (!hold) {
            freeByteBuffer(buffer);
            buffer = null;
            return true;
        }
        return false;
    }

    @Override
    public boolean isFree() {
        return buffer == null;
    }

    @Override
    public void unfree() throws FlameMRException {
        if (buffer != null) {
            throw new FailedOperationException(
                    "Can not unfree " + ByteBufferDataBuffer.class.getSimpleName()
                    + " " + this + " because buffer is not null");
        }

        // The new buffer comes from the subclass, sized to the last requested capacity.
        buffer = getByteBuffer(limit);
    }

    protected abstract ByteBuffer getByteBuffer(int capacity) throws FlameMRException;

    protected abstract ByteBuffer getByteBuffer(byte[] array, int length) throws FlameMRException;

    protected abstract void freeByteBuffer(ByteBuffer byteBuffer);

    protected ByteBufferPool getByteBufferPool() {
        return byteBufferPool;
    }

    public void setByteBufferPool(ByteBufferPool byteBufferPool) {
        this.byteBufferPool = byteBufferPool;
    }

    @Override
    public int getPos() {
        return buffer.position();
    }

    @Override
    public void setPos(int pos) {
        buffer.position(pos);
    }

    @Override
    public int getLen() {
        return length;
    }

    @Override
    public int remaining() {
        return buffer.remaining();
    }

    @Override
    public byte[] getArray() {
        // Works only for an array-backed buffer: ByteBuffer.array throws
        // UnsupportedOperationException for a direct buffer and ReadOnlyBufferException for a
        // read-only one.
        return buffer.array();
    }

    @Override
    public ByteBuffer getByteBufferToRead() {
        buffer.position(0).limit(length);
        return buffer;
    }

    @Override
    public ByteBuffer getByteBufferToWrite() {
        // Resets length to 0 because bytes written through the returned buffer are not counted, so
        // the caller must then call flip with the number of bytes written.
        length = 0;
        buffer.position(0).limit(limit);
        return buffer;
    }

    @Override
    public void resize(int newCapacity) throws FlameMRException {
        ByteBuffer newBuffer = getByteBuffer(newCapacity);

        // Copies the appended bytes and leaves newBuffer's position after them; the old buffer
        // goes back to the pool.
        buffer.position(0).limit(length);
        newBuffer.put(buffer);
        freeByteBuffer(buffer);

        buffer = newBuffer;
        limit = newCapacity;
    }

    @Override
    public void append(byte[] bytesToAppend, int offset, int bytesLen) {
        // Each append throws BufferOverflowException when fewer bytes remain before the limit than
        // it writes.
        buffer.put(bytesToAppend, offset, bytesLen);
        length += bytesLen;
    }

    @Override
    public void append(byte oneByte) {
        buffer.put(oneByte);
        length++;
    }

    @Override
    public void appendInt(int integer) {
        // Writes 4 bytes in the ByteBuffer's byte order; appendLong likewise adds 8.
        buffer.putInt(integer);
        length += 4;
    }

    @Override
    public void appendLong(long value) {
        buffer.putLong(value);
        length += 8;
    }

    @Override
    public byte get() {
        // Unlike the two readers below, this has no explicit check, so an exhausted buffer throws
        // BufferUnderflowException.
        return buffer.get();
    }

    @Override
    public void get(byte[] dst, int len) {
        // Checked up front so that a short read raises FailedOperationException naming this buffer
        // instead of BufferUnderflowException.
        if (len > buffer.remaining()) {
            throw new FailedOperationException("Not enough bytes (" + len + ") to read from " + this);
        }
        buffer.get(dst, 0, len);
    }

    @Override
    public int getInt() {
        if (4 > buffer.remaining()) {
            throw new FailedOperationException("Not enough bytes (4) to read from " + this);
        }
        return buffer.getInt();
    }

    @Override
    public void flip(int length) {
        // flip sets the limit to the current position and rewinds to 0, then the limit is reset to
        // length. For example, after 50 bytes are written externally, flip(50) gives position 0,
        // limit 50 and length 50. A length beyond capacity makes limit throw
        // IllegalArgumentException.
        buffer.flip();
        buffer.limit(length);
        this.length = length;
    }

    @Override
    public void flip() {
        flip(length);
    }

    @Override
    public void clear() {
        length = 0;
        // Position returns to 0 and the limit to full capacity, so the next appends overwrite from
        // the start.
        buffer.clear();
    }

    @Override
    public boolean hold() {
        if (isHolded()) {
            return false;
        }
        hold = true;
        return true;
    }

    @Override
    public void release() {
        hold = false;
    }

    @Override
    public boolean isHolded() {
        return hold;
    }

    @Override
    public int capacity() {
        // Reads the capacity of the buffer actually held rather than the limit field, so after
        // free this throws NullPointerException.
        return buffer.capacity();
    }

    @Override
    public void pos(int newPos) {
        buffer.position(newPos);
    }

    @Override
    public String toString() {
        // identityHashCode tells apart distinct buffer objects with equal state; after free it
        // prints 0 and null.
        return ByteBufferDataBuffer.class.getSimpleName() + "("
                + System.identityHashCode(buffer) + ":"
                + buffer + ")";
    }
}
