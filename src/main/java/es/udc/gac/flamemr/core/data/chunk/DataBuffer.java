package es.udc.gac.flamemr.core.data.chunk;

import es.udc.gac.flamemr.core.conf.AbstractConfiguration;
import es.udc.gac.flamemr.util.FlameMRException;

import java.nio.ByteBuffer;

/**
 * 
 * Interface which represents a byte buffer. It is mainly used from
 * {@link es.udc.gac.flamemr.core.data.chunk.DataChunk DataChunk} and
 * other {@link java.io.DataInput DataInput}/
 * {@link java.io.DataOutput DataOutput} classes.
 * 
 * The allowed operations are reading a byte, a set of bytes and an int; and
 * writing a byte, a set of bytes, an int and a long.
 * 
 * In order to create DataBuffers instead of using the implementing classes
 * directly, users must use
 * {@link es.udc.gac.flamemr.core.data.chunk.DataBufferFactory DataBufferFactory}.
 * 
 */
public interface DataBuffer {

    /**
     * Must be called before any other method. The implementations here return the same object.
     */
    public DataBuffer init(AbstractConfiguration conf, int capacity) throws FlameMRException;

    public int getPos();

    public void setPos(int pos);

    public int getLen();

    public int remaining();

    /**
     * The array-backed implementation returns null after free().
     */
    public byte[] getArray();

    public ByteBuffer getByteBufferToRead();

    public ByteBuffer getByteBufferToWrite();

    public int capacity();

    public void resize(int newCapacity) throws FlameMRException;

    public void append(byte[] bytesToAppend, int offset, int bytesLen);

    public void append(byte oneByte);

    public void appendInt(int integer);

    public void appendLong(long value);

    /**
     * Restarts reading at 0 with len readable bytes.
     */
    public void flip(int len);

    public void get(byte[] dst, int len);

    public byte get();

    public int getInt();

    /**
     * Free the memory used by the underlying buffer if possible.
     * 
     * @return Boolean indicating if the buffer has been freed or not.
     */
    public boolean free() throws FlameMRException;

    /**
     * Allocate the needed resources for the underlying buffer.
     */
    public void unfree() throws FlameMRException;

    public void flip();

    public void clear();

    /**
     * Marks the buffer as held, preventing it from being freed.
     * 
     * @return Boolean indicating if the buffer has been hold or not.
     */
    public boolean hold();

    /**
     * Removes the hold mark from the buffer.
     */
    public void release() throws FlameMRException;

    /**
     * hold() returns false if the buffer is already held. Holds therefore do not nest, and one
     * release() clears the mark.
     */
    public boolean isHolded();

    public boolean isFree();

    /**
     * In the implementations here, this and setPos both move the read position.
     */
    public void pos(int newPos);

}
