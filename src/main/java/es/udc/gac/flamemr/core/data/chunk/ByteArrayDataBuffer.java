/*
 * Keeps bytes in a heap array with two cursors: appends write at length and grow it, while reads
 * take from pos and advance it, so remaining is the unread span between them. Neither path checks
 * bounds, so callers must reserve room first or the array access throws. free drops the array
 * unless a hold is set, and unfree allocates a new one of the recorded capacity.
 */
package es.udc.gac.flamemr.core.data.chunk;

import es.udc.gac.flamemr.core.conf.AbstractConfiguration;
import es.udc.gac.flamemr.util.FailedOperationException;

import java.nio.ByteBuffer;

import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.LongWritable;

/**
 * Defines a {@link es.udc.gac.flamemr.core.data.chunk.DataBuffer DataBuffer}
 * implemented internally by an heap byte array.
 * 
 */
public class ByteArrayDataBuffer implements DataBuffer {

    private int pos;
    private int length;
    private byte[] array;
    private int capacity;
    private boolean hold;

    @Override
    public ByteArrayDataBuffer init(AbstractConfiguration conf, int capacity) {
        // length starts at 0 here, while pos keeps any earlier value.
        hold = false;

        this.capacity = capacity;
        array = new byte[capacity];

        length = 0;

        return this;
    }

    @Override
    public boolean free() {
        if (!hold) {
            array = null;
            return true;
        }
        return false;
    }

    @Override
    public void unfree() {
        // Throws unless free has already dropped the array; the replacement array has the recorded
        // capacity.
        if (array != null) {
            throw new FailedOperationException(
                    "Can not unfree " + ByteArrayDataBuffer.class.getSimpleName()
                    + " " + this + " because array is not null");
        }

        array = new byte[capacity];
    }

    @Override
    public int remaining() {
        // Example: length 100 and pos 30 leave 70 unread bytes.
        return length - pos;
    }

    @Override
    public int getPos() {
        return pos;
    }

    @Override
    public void setPos(int pos) {
        this.pos = pos;
    }

    @Override
    public int getLen() {
        return length;
    }

    @Override
    public byte[] getArray() {
        return array;
    }

    @Override
    public void flip(int len) {
        // Used after writing through getByteBufferToWrite, which does not move length: flip(n)
        // records n bytes and rewinds reading to the start.
        pos = 0;
        length = len;
    }

    @Override
    public void flip() {
        flip(length);
    }

    @Override
    public void clear() {
        pos = 0;
        length = 0;
    }

    @Override
    public boolean hold() {
        // Only one hold at a time: a second call returns false until release, and while the hold
        // is set, free refuses to drop the array.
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
    public ByteBuffer getByteBufferToRead() {
        return ByteBuffer.wrap(array, 0, length);
    }

    @Override
    public ByteBuffer getByteBufferToWrite() {
        // The window starts at pos and ends at capacity; for example, pos 10 and capacity 64 give
        // position 10 and limit 64. Bytes put into it change array but neither pos nor length.
        return ByteBuffer.wrap(array, pos, capacity - pos);
    }

    @Override
    public int capacity() {
        return capacity;
    }

    @Override
    public void resize(int newCapacity) {
        byte[] newArray = new byte[newCapacity];

        // Copies only the first length bytes, and a newCapacity below length makes arraycopy
        // throw.
        System.arraycopy(array, 0, newArray, 0, length);

        array = newArray;
        capacity = newCapacity;
    }

    @Override
    public void append(byte[] bytesToAppend, int offset, int bytesLen) {
        System.arraycopy(bytesToAppend, offset, array, length, bytesLen);
        length += bytesLen;
    }

    @Override
    public void append(byte oneByte) {
        array[length] = oneByte;
        length++;
    }

    @Override
    public void appendInt(int integer) {
        int bytesAppended = IntWritable.toByteArray(integer, array, length);
        // length grows by the count the call returns rather than by a fixed size.
        length += bytesAppended;
    }

    @Override
    public void appendLong(long value) {
        int bytesAppended = LongWritable.toByteArray(value, array, length);
        length += bytesAppended;
    }

    @Override
    public byte get() {
        return array[pos++];
    }

    @Override
    public void get(byte[] dst, int len) {
        System.arraycopy(array, pos, dst, 0, len);
        pos += len;
    }

    @Override
    public int getInt() {
        int integer = IntWritable.toInteger(array, pos);
        // pos always advances by 4 after the decode.
        pos += 4;
        return integer;
    }

    @Override
    public String toString() {
        return ByteArrayDataBuffer.class.getSimpleName() + "[pos=" + pos
                + ",length=" + length + ",limit=" + capacity + "]";
    }

    @Override
    public boolean isFree() {
        return array == null;
    }

    @Override
    public void pos(int newPos) {
        pos = newPos;
    }

}
