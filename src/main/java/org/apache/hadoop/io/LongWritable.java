package org.apache.hadoop.io;

import es.udc.gac.flamemr.core.data.chunk.DataChunk;
import es.udc.gac.flamemr.io.BDType;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A long. The Writable form is its 8 bytes, big-endian; the raw form is the same with the sign bit
 * flipped, so that unsigned byte order (what the mergers compare) is numeric order.
 */
public class LongWritable extends BDType {

	private long value;

	public LongWritable() {
	}

	public LongWritable(long value) {
		this.value = value;
	}

	public long get() {
		return value;
	}

	public void set(long value) {
		this.value = value;
	}

	/**
	 * Reads the 8-byte raw form from offset; length is not checked.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <T extends BDType> T set(byte[] bytes, int offset, int length) {
		long v = 0;
		for (int i = offset; i < offset + 8; i++)
			v = (v << 8) | (bytes[i] & 0xff);
		value = v ^ Long.MIN_VALUE;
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
		((LongWritable) target).value = value;
	}

	@Override
	public void write(DataChunk dataChunk) {
		dataChunk.appendLong(value ^ Long.MIN_VALUE);
	}

	/**
	 * A new array on each call.
	 */
	@Override
	public byte[] getBytes() {
		byte[] bytes = new byte[8];
		toByteArray(value ^ Long.MIN_VALUE, bytes, 0);
		return bytes;
	}

	@Override
	public int getLength() {
		return 8;
	}

	@Override
	public void write(DataOutput out) throws IOException {
		out.writeLong(value);
	}

	@Override
	public void readFields(DataInput in) throws IOException {
		value = in.readLong();
	}

	@Override
	public int compareTo(BDType o) {
		return Long.compare(value, ((LongWritable) o).value);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof LongWritable && value == ((LongWritable) o).value;
	}

	@Override
	public String toString() {
		return Long.toString(value);
	}

	/**
	 * Encodes value as 8 big-endian bytes at offset and returns the bytes written, 8.
	 */
	public static int toByteArray(long value, byte[] bytes, int offset) {
		for (int i = 7; i >= 0; i--) {
			bytes[offset + i] = (byte) value;
			value >>>= 8;
		}
		return 8;
	}

}
