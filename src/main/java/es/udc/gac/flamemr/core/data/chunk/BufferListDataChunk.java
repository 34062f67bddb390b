package es.udc.gac.flamemr.core.data.chunk;

import es.udc.gac.flamemr.core.task.operation.OperationType;
import es.udc.gac.flamemr.util.FlameMRException;

import java.util.LinkedList;
import java.util.List;

/**
 * 
 * Defines a
 * {@link es.udc.gac.flamemr.core.data.chunk.DataChunk DataChunk} which holds
 * its datas in a {@link java.util.List List} of
 * {@link es.udc.gac.flamemr.core.data.chunk.DataBuffer DataBuffer}s.
 * 
 */
public class BufferListDataChunk extends DataChunk {

    /**
     * Holds every buffer of this chunk in write order. curData is always the last element, and
     * appends only ever go to it.
     */
    private List<DataBuffer> datas;
    /**
     * Taken from the first buffer and reused for every later one, so every added buffer has the
     * initial capacity.
     */
    private int bufferCapacity;
    private DataBuffer curData;
    private DataBufferFactory dataBufferFactory;

    @Override
    public BufferListDataChunk init(OperationType opType,
            DataBufferFactory dataBufferFactory,
            DataBuffer dataBuffer, long start) {
        super.init(opType, start);

        this.dataBufferFactory = dataBufferFactory;

        curData = dataBuffer;

        datas = new LinkedList<DataBuffer>();
        datas.add(curData);

        bufferCapacity = dataBuffer.capacity();

        return this;
    }

    /**
     * A held buffer refuses free() and stays allocated, but it is still dropped from the list
     * here.
     */
    @Override
    public void release() throws FlameMRException {
        for (DataBuffer data : datas) {
            data.free();
        }

        datas.clear();

        curData = null;
    }

    /**
     * Must run before each write, given the size of that write, because appends go to curData
     * without checking room. The new buffer holds bufferCapacity bytes, or the write's size when
     * that is more.
     */
    @Override
    public void ensureAvailable(int additionalBytesLen) throws FlameMRException {
        int length = curData.getLen();
        int capacity = curData.capacity();

        if (length + additionalBytesLen > capacity) {
            curData = dataBufferFactory.newDataBuffer(opType, Math.max(bufferCapacity, additionalBytesLen));
            datas.add(curData);
        }
    }

    @Override
    public void append(byte[] bytesToAppend, int offset, int bytesLen) {
        curData.append(bytesToAppend, offset, bytesLen);
    }

    @Override
    public void append(byte oneByte) {
        curData.append(oneByte);
    }

    @Override
    public void appendInt(int integer) {
        curData.appendInt(integer);
    }

    @Override
    public void appendLong(long value) {
        curData.appendLong(value);
    }

    /**
     * Returns the live list. Buffers added later show up in it, and release() empties it.
     */
    @Override
    public List<? extends DataBuffer> readData() {
        return datas;
    }

    @Override
    public List<? extends DataBuffer> getDataBuffers() {
        return datas;
    }

    @Override
    public int getNumberOfDatas() {
        return datas.size();
    }

    @Override
    public DataBuffer getCurrentData() {
        return curData;
    }
}
