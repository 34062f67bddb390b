package es.udc.gac.flamemr.core.data.chunk;

import es.udc.gac.flamemr.core.task.operation.OperationType;
import es.udc.gac.flamemr.util.FlameMRException;

import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A DataChunk that uses a single DataBuffer to hold data
 */
public class SingleBufferDataChunk extends DataChunk{
	private static final Log LOG = LogFactory.getLog(SingleBufferDataChunk.class);
	/** The data of this Object */
	private DataBuffer data;
	
	/**
	 * The capacity at init time, reused as the fixed growth step in ensureAvailable.
	 */
	private int bufferLength;

	@Override
	public SingleBufferDataChunk init(OperationType opType, DataBufferFactory dataBufferFactory, DataBuffer dataBuffer, long start) {
		super.init(opType, start);
		data = dataBuffer;		
		this.bufferLength = dataBuffer.capacity();	
		return this;
	}

	@Override
	public void release() throws FlameMRException {
		// Safe to call twice; afterwards getNumberOfDatas returns 0 and getCurrentData returns
		// null.
		if (data != null) {
			data.free();
			data = null;
		}		
	}

	@Override
	public List<? extends DataBuffer> readData() {
		return Collections.singletonList(data);
	}

	@Override
	public List<? extends DataBuffer> getDataBuffers() {
		return Collections.singletonList(data);
	}

	@Override
	public void ensureAvailable(int additionalBytesLen) throws FlameMRException {
		int length = data.getLen();
		int capacity = data.capacity();			
		// Grows by one initial-capacity step, or to the length needed when that is more: capacity
		// 1000, length 900, 300 more bytes gives 2000, 1200 more gives 2100.
		if (length + additionalBytesLen > capacity) {
			// resize the buffer		
			int newCapacity = Math.max(capacity + bufferLength, length + additionalBytesLen);
			data.resize(newCapacity);
			LOG.info("Resizing " + data + " from " + capacity + " to " + newCapacity);
		}
	}

	@Override
	public void append(byte[] bytesToAppend, int offset, int bytesLen) {
		data.append(bytesToAppend, offset, bytesLen);
	}

	@Override
	public void append(byte oneByte) {
		data.append(oneByte);
	}

	@Override
	public void appendInt(int integer) {
		data.appendInt(integer);
	}

	@Override
	public void appendLong(long value) {
		data.appendLong(value);
	}

	@Override
	public int getNumberOfDatas() {
		return (data == null) ? 0 : 1;
	}

	@Override
	public DataBuffer getCurrentData() {
		// there is always just one DataBuffer
		return data;
	}
}
