package org.apache.hadoop.io;

import es.udc.gac.flamemr.core.data.chunk.DataChunk;
import es.udc.gac.flamemr.io.BDType;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * UTF-8 text. The raw form is the UTF-8 bytes; the Writable form is a vint length followed by
 * those bytes, as in Hadoop. Every set copies into a new array, so arrays handed out by getBytes
 * are never overwritten.
 */
public class Text extends BDType {

	private static final byte[] EMPTY = new byte[0];

	private byte[] bytes = EMPTY;

	public Text() {
	}

	public Text(String string) {
		set(string);
	}

	public void set(String string) {
		bytes = string.getBytes(StandardCharsets.UTF_8);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends BDType> T set(byte[] utf8, int offset, int length) {
		bytes = Arrays.copyOfRange(utf8, offset, offset + length);
		return (T) this;
	}

	@Override
	public <T extends BDType> T set(byte[] utf8) {
		return set(utf8, 0, utf8.length);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends BDType> T init() {
		bytes = EMPTY;
		return (T) this;
	}

	@Override
	public <T extends BDType> void copyTo(T target) {
		target.set(bytes, 0, bytes.length);
	}

	@Override
	public void write(DataChunk dataChunk) {
		dataChunk.append(bytes, 0, bytes.length);
	}

	@Override
	public byte[] getBytes() {
		return bytes;
	}

	@Override
	public int getLength() {
		return bytes.length;
	}

	@Override
	public void write(DataOutput out) throws IOException {
		WritableUtils.writeVInt(out, bytes.length);
		out.write(bytes);
	}

	@Override
	public void readFields(DataInput in) throws IOException {
		byte[] newBytes = new byte[WritableUtils.readVInt(in)];
		in.readFully(newBytes);
		bytes = newBytes;
	}

	/**
	 * Unsigned lexicographic order of the UTF-8 bytes.
	 */
	@Override
	public int compareTo(BDType o) {
		return WritableComparator.compareBytes(bytes, 0, bytes.length,
				o.getBytes(), 0, o.getLength());
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Text && Arrays.equals(bytes, ((Text) o).bytes);
	}

	@Override
	public String toString() {
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/**
	 * Reads a string written by writeString.
	 */
	public static String readString(DataInput in) throws IOException {
		byte[] utf8 = new byte[WritableUtils.readVInt(in)];
		in.readFully(utf8);
		return new String(utf8, StandardCharsets.UTF_8);
	}

	/**
	 * Writes a string as a vint length and its UTF-8 bytes; returns the number of UTF-8 bytes.
	 */
	public static int writeString(DataOutput out, String s) throws IOException {
		byte[] utf8 = s.getBytes(StandardCharsets.UTF_8);
		WritableUtils.writeVInt(out, utf8.length);
		out.write(utf8);
		return utf8.length;
	}

}
