package org.apache.hadoop.io;

import es.udc.gac.flamemr.core.data.chunk.DataChunk;
import es.udc.gac.flamemr.io.BDType;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * An int. The Writable form is its 4 bytes, big-endian; the raw form is the same with the sign bit
 * flipped, so that unsigned byte order (what the mergers compare) is numeric order.
 */
public class IntWritable extends BDType {

	private int value;

	public IntWritable() {
	}

	public IntWritable(int value) {
		this.value = value;
	}

	public int get() {
		return value;
	}

	public void set(int value) {
		this.value = value;
	}

	/**
	 * Reads the 4-byte raw form from offset; length is not checked.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <T extends BDType> T set(byte[] bytes, int offset, int length) {
		value = toInteger(bytes, offset) ^ Integer.MIN_VALUE;
		return (T) this;
	}

	@Override
	public <T extends BDType> T set(byte[] bytes) {
		return set(bytes, 0, bytes.length);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends BDType> T init() {
		value = 0;
		return (T) this;
	}

	@Override
	public <T extends BDType> void copyTo(T target) {
		((IntWritable) target).value = value;
	}

	@Override
	public void write(DataChunk dataChunk) {
		dataChunk.appendInt(value ^ Integer.MIN_VALUE);
	}

	/**
	 * A new array on each call.
	 */
	@Override
	public byte[] getBytes() {
		byte[] bytes = new byte[4];
		toByteArray(value ^ Integer.MIN_VALUE, bytes, 0);
		return bytes;
	}

	@Override
	public int getLength() {
		return 4;
	}

	@Override
	public void write(DataOutput out) throws IOException {
		out.writeInt(value);
	}

	@Override
	public void readFields(DataInput in) throws IOException {
		value = in.readInt();
	}

	@Override
	public int compareTo(BDType o) {
		return Integer.compare(value, ((IntWritable) o).value);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof IntWritable && value == ((IntWritable) o).value;
	}

	@Override
	public String toString() {
		return Integer.toString(value);
	}

	/**
	 * Decodes 4 big-endian bytes starting at offset.
	 */
	public static int toInteger(byte[] bytes, int offset) {
		return ((bytes[offset] & 0xff) << 24) | ((bytes[offset + 1] & 0xff) << 16)
				| ((bytes[offset + 2] & 0xff) << 8) | (bytes[offset + 3] & 0xff);
	}

	/**
	 * Encodes value as 4 big-endian bytes at offset and returns the bytes written, 4.
	 */
	public static int toByteArray(int value, byte[] bytes, int offset) {
		bytes[offset] = (byte) (value >>> 24);
		bytes[offset + 1] = (byte) (value >>> 16);
		bytes[offset + 2] = (byte) (value >>> 8);
		bytes[offset + 3] = (byte) value;
		return 4;
	}

}
