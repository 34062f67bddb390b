package es.udc.gac.flamemr.io;

import es.udc.gac.flamemr.core.data.chunk.DataChunk;
import es.udc.gac.flamemr.util.ClassLoaderUtils;
import es.udc.gac.flamemr.util.InstanceCreationException;

import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.WritableComparable;

public abstract class BDType implements
		Comparable<BDType>, WritableComparable<BDType> {

	/**
	 * Matches the two slots copySource fills: the raw bytes, then the 8-byte start/length header.
	 */
	public static final int SOURCE_SIZE = 2;

	/**
	 * Polynomial hash over signed bytes; overflow wraps silently and length 0 gives 1. Example:
	 * bytes {1, 2} give 31*1+1 = 32, then 31*32+2 = 994.
	 */
	public static int hashBytes(byte[] bytes, int offset, int length) {
		int hash = 1;
		for (int i = offset; i < offset + length; i++)
			hash = (31 * hash) + bytes[i];
		return hash;
	}

	/**
	 * Set a new value to the BDType
	 * 
	 * @param bytes
	 *            the new value
	 * @param offset
	 *            the offset of the raw data within bytes
	 * @param length
	 *            the length of the raw data within bytes
	 * @return
	 */
	public abstract <T extends BDType> T set(byte[] bytes, int offset, int length);

	/**
	 * Set a new value to the BDType
	 * 
	 * @param bytes
	 *            the new value
	 * @return
	 */
	public abstract <T extends BDType> T set(byte[] bytes);

	/**
	 * Create and initialize a new Intermediate Key/Value
	 * 
	 * @return
	 */
	public abstract <T extends BDType> T init();

	/**
	 * Copy the value of this BDType instance into the target one
	 * 
	 * @param target
	 */
	public abstract <T extends BDType> void copyTo(T target);

	/**
	 * Writes a raw binary representation of this structure into a
	 * {@link DataChunk}
	 * 
	 * @param dataChunk
	 *            the target {@link DataChunk} for the data
	 */
	public abstract void write(DataChunk dataChunk);

	/**
	 * Hash function for this instance. This method is just a wrapper of
	 * {@link #hashCode(byte[][], int)} with default arguments values
	 */
	@Override
	public int hashCode() {
		// Only the first getLength() bytes of getBytes() are hashed, so backing arrays with
		// different spare capacity hash alike.
		byte[][] sourceBuf = new byte[SOURCE_SIZE][];
		return hashCode(sourceBuf, 0);
	}

	/**
	 * 
	 * @param sourceBuf
	 *            an auxiliary double array for performance. The first
	 *            positions of the sources buffer of this instance will be in
	 *            sourceBuf[0], the following ones (if any) in sourceBuf[1],
	 *            and so on
	 * @param offset
	 *            start copying in sourcesBuf[offset]
	 * @return
	 */
	private int hashCode(byte[][] sourceBuf, int offset) {
		// copy the sources into the buffer
		copySource(sourceBuf, offset);

		// sourceBuf[1] holds the start offset and the length of the bytes
		byte[] bytes = sourceBuf[0];
		// Reads back the start (bytes 0-3) and length (bytes 4-7) that copySource encoded.
		int start = IntWritable.toInteger(sourceBuf[1], 0);
		int len = IntWritable.toInteger(sourceBuf[1], 4);

		return hashBytes(bytes, start, len);
	}

	public abstract byte[] getBytes();

	public abstract int getLength();

	/**
	 * 
	 * @param buf
	 *            an auxiliary double array for performance. The first positions
	 *            of the sources buffer of this instance will be in buf[0], the
	 *            following ones (if any) in buf[1], and so on
	 * @param offset
	 *            start copying in sources[offset]
	 */
	public void copySource(byte[][] buf, int offset) {
		// TODO: this creates a new array on each call (dont care in hashCode
		// method, but can be limiting in compareTo)
		byte[] tmpBuf = new byte[8];
		// Start is always 0: the value occupies getBytes() from its first byte.
		IntWritable.toByteArray(0, tmpBuf, 0);
		IntWritable.toByteArray(getLength(), tmpBuf, 4);

		// buf needs at least offset + 2 slots.
		buf[offset] = getBytes();
		buf[offset + 1] = tmpBuf;
	}



	/**
	 * A new object with the same value. Readers and user code refill their objects, so whoever
	 * keeps a record keeps a copy.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends BDType> T copyOf(T record) throws InstanceCreationException {
		T copy = (T) ClassLoaderUtils.newInstanceByClass(record.getClass());
		record.copyTo(copy);
		return copy;
	}
}
