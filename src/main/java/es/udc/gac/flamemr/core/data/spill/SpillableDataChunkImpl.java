package es.udc.gac.flamemr.core.data.spill;

import es.udc.gac.flamemr.core.data.chunk.DataBuffer;
import es.udc.gac.flamemr.core.data.chunk.DataBufferFactory;
import es.udc.gac.flamemr.core.data.chunk.DataChunk;
import es.udc.gac.flamemr.core.task.operation.OperationType;
import es.udc.gac.flamemr.util.FlameMRException;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link DataChunk} holding a list of spillable buffers, all created by its {@link DataPool}.
 * Appends go to the last buffer; when a write does not fit, a new buffer is added.
 */
public class SpillableDataChunkImpl extends DataChunk {

	private DataPool dataChunkPool;
	private DataBufferFactory dataBufferFactory;
	/**
	 * Built here, not in init, because the pool numbers the first buffer with
	 * getNumberOfDatas() before init runs.
	 */
	private List<DataBuffer> datas = new ArrayList<DataBuffer>();
	private DataBuffer curData;
	/** Capacity of the first buffer, reused for every added one. */
	private int bufferCapacity;

	public SpillableDataChunkImpl setDataChunkPool(DataPool dataChunkPool) {
		this.dataChunkPool = dataChunkPool;
		return this;
	}

	@Override
	public SpillableDataChunkImpl init(OperationType opType,
			DataBufferFactory dataBufferFactory, DataBuffer dataBuffer, long start) {
		super.init(opType, start);
		this.dataBufferFactory = dataBufferFactory;
		curData = dataBuffer;
		datas.add(curData);
		bufferCapacity = dataBuffer.capacity();
		return this;
	}

	/**
	 * Like BufferListDataChunk, a held buffer refuses free() but is dropped from the list.
	 */
	@Override
	protected void release() throws FlameMRException {
		for (DataBuffer data : datas) {
			data.free();
		}
		datas.clear();
		curData = null;
	}

	/**
	 * Adds a buffer of the initial capacity, or of the write's size if larger. Writers hold the
	 * current buffer while writing and release it at the end, so the hold moves to the new buffer:
	 * the full one may then be spilled, the one being written may not.
	 */
	@Override
	public void ensureAvailable(int additionalBytesLen) throws FlameMRException {
		if (curData.getLen() + additionalBytesLen > curData.capacity()) {
			DataBuffer newData = dataChunkPool.newDataBuffer(opType, dataBufferFactory,
					Math.max(bufferCapacity, additionalBytesLen), this);
			if (curData.isHolded()) {
				curData.release();
				newData.hold();
			}
			curData = newData;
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

	@Override
	public int getNumberOfDatas() {
		return datas.size();
	}

	@Override
	public List<? extends DataBuffer> readData() {
		return datas;
	}

	@Override
	public List<? extends DataBuffer> getDataBuffers() {
		return datas;
	}

	@Override
	public DataBuffer getCurrentData() {
		return curData;
	}
}
