package es.udc.gac.flamemr.core.data.chunk;

import es.udc.gac.flamemr.core.task.operation.OperationType;
import es.udc.gac.flamemr.util.FailedOperationException;
import es.udc.gac.flamemr.util.FlameMRException;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * DataChunk represents a list of data (for example a list spilled from a task, data to be processed by a map, reduce or notify operation,
 * resulting data).<br>
 * The chunk is reference counted {@link #free()}, {@link #reference()}
 */
public abstract class DataChunk {
	private static final AtomicInteger idCounter = new AtomicInteger();
	/**
	 * The absolute partition for this Chunk.
	 * <br>
	 * When <code>-1</code>, there is no partition associated with this chunk.
	 */
	private int absolutePartition = -1;
	/**
	 * The relative partition for this Chunk.
	 * <br>
	 * Only valid when {@link #absolutePartition} <code> > -1</code>
	 */
	private int		relativePartition = -1;

	/**
	 * The count starts at zero and only the free() that brings it back to exactly zero releases
	 * the buffers, so every reference() must be paired with one free().
	 */
	private int references = 0;
	protected OperationType opType;

	/**
	 * Ids come from one counter shared by all chunks in the JVM, so they are unique per process
	 * and start at 1.
	 */
	private final int id = idCounter.incrementAndGet();
	private long start;
	private String keyClass;
	private String valueClass;

	/**
	 * Decreases the count of references to this chunk.
	 * <br>
	 * When the chunk has no references, the underlying data buffers are freed
	 *
	 * @throws FlameMRException
	 */
	public void free() throws FlameMRException {
		// The count is a plain int, so reference() and free() on one chunk must be called from one
		// thread at a time.
		references--;

		if (references == 0) {
			release();
		}		
	}

	/**
	 * Increases the count of references to this chunk.
	 */
	public void reference() {
		references++;		
	}

	/**
	 * @param opType
	 * @param start
	 */
	public DataChunk init(OperationType opType, long start) {

		// Returns this so a chunk can be set up and used in one expression; partition, key and
		// value classes and the reference count are left as they are.
		this.start = start;
		this.opType = opType;
		return this;
	}
	
	public int getID() {
		return id;
	}
	
	public abstract DataChunk init(OperationType opType, DataBufferFactory dataBufferFactory, DataBuffer dataBuffer, long start);
	
	/**
	 * Ensures that the last data buffer has enough capacity for {@code additionalBytesLen} bytes more.
	 * <br>
	 * If needed, the last data will be increased in size.
	 * @param additionalBytesLen
	 * @throws FlameMRException 
	 */
	public abstract void ensureAvailable(int additionalBytesLen) throws FlameMRException;

	/**
	 * Appends bytes at the end of the current data buffer.
	 * @param bytesToAppend the byte array with the bytes to be appended
	 * @param offset the offset from where the bytes will be copied
	 * @param bytesLen the number of bytes to copy
	 */
	public abstract void append(byte[] bytesToAppend, int offset, int bytesLen);

	/**
	 * Appends one byte at the end of the current data buffer.
	 * @param oneByte
	 */
	public abstract void append(byte oneByte);
	
	public abstract void appendInt(int integer);
	
	public abstract void appendLong(long value);

	public abstract int getNumberOfDatas();

	public abstract Iterable<? extends DataBuffer> readData();
	
	public abstract List<? extends DataBuffer> getDataBuffers();

	public abstract DataBuffer getCurrentData();

	/**
	 * Frees all resources held by this DataChunk.
	 */
	protected abstract void release() throws FlameMRException;
	
	/**
	 * Returns the total number of bytes used by the datas of this object
	 */
	public int getTotalLen() {
		// The sum is an int, so chunks holding more than Integer.MAX_VALUE bytes in total wrap
		// around.
		int totalLen = 0;
		for (DataBuffer buf : getDataBuffers()) {
			totalLen += buf.getLen();
		}
		return totalLen;
	}

	/**
	 * Returns the total number of bytes available in the datas underlying this object
	 */
	public int getTotalCapacity() {
		int totalCapacity = 0;
		for (DataBuffer buf : getDataBuffers()) {
			totalCapacity += buf.capacity();
		}
		return totalCapacity;
	}
	
	@Override
	public String toString(){
		return "DataChunk[id=" + getID() + ", opType="+opType+", keyClass="+keyClass+", valueClass="+valueClass+", references="+references+","
				+(isPartitioned()? "partition="+absolutePartition : "not partitioned") + ";" + getDataBuffers()+"]";
	}
	
	/**
	 * Replaces all CR/LF (<code>\n</code>/<code>\r</code>) chars to escaped versions (<code>\\n</code>/<code>\\r</code>)
	 * @param s the input string
	 * @return the var <code>s</code>with all CR/LF replaced by their escaped versions
	 */
	public String normalize(String s) {
		// replaceAll takes regular expressions, and the replacement "\\\\r" stands for a literal
		// backslash followed by r, so "a\nb" becomes a, backslash, n, b.
		return s.replaceAll("\r", "\\\\r").replaceAll("\n", "\\\\n");
	}

	/**
	 * Sets the partition for this chunk.
	 * @param absolutePartition the absolute partition number. Must be non-negative
	 * @param relativePartition the worker-specific partition number, relative to the worker it would be assigned. Must be non-negative
	 * @throws FailedOperationException if an invalid value is passed
	 */
	public void setPartition(int absolutePartition, int relativePartition) {
		// Both values are checked before either is stored, so a rejected call leaves the old
		// partition intact; the -1 "not partitioned" state cannot be set again through this
		// method.
		if (absolutePartition < 0){
			throw new FailedOperationException("Invalid absolute partition" + absolutePartition);
		}
		if (relativePartition < 0){
			throw new FailedOperationException("Invalid relative partition" + relativePartition);
		}
		this.absolutePartition = absolutePartition;
		this.relativePartition = relativePartition;
	}
	/**
	 * Returns the absolute partition
	 * @return {@link #absolutePartition}
	 */
	public int getAbsolutePartition() { return absolutePartition; }

	/**
	 * Returns the relative partition.
	 * <br>
	 * <code>-1</code> indicates the chunk has not been assigned a partition
	 * @return {@link #relativePartition}
	 */
	public int getRelativePartition() { return relativePartition;}
	
	/**
	 * Returns {@code true} if this Chunk was assigned a partition.
	 * <br>
	 * Implementation note: checks if {@code absolutePartition} is non-negative
	 */
	public boolean isPartitioned() { return absolutePartition >= 0; }
	
	public long getStart() {
		return start ;
	}

	public void setKeyClass(String keyClass) {
		// Null is rejected here so the failure points at the caller instead of a later use of the
		// class name.
		if (keyClass == null) throw new NullPointerException("Key class can not be null");
		this.keyClass = keyClass;
	}

	public void setValueClass(String valueClass) {
		if (valueClass == null) throw new NullPointerException("Value class can not be null");
		this.valueClass = valueClass;		
	}

	public String getKeyClass() {
		return keyClass;
	}

	public String getValueClass() {
		return valueClass;
	}
}
