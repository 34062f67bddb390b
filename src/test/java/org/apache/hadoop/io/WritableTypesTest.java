/*
 * Checks the project's Text, IntWritable and LongWritable in three encodings: the raw form that
 * write(DataChunk) appends, the Writable form that write(DataOutput) emits, and a round trip
 * through Hadoop's SequenceFile. It also checks that the natural order used by Collections.sort
 * agrees with DefaultComparator.compareBytes on the raw forms. Equal values must also agree on
 * equals, hashCode and compareTo. The helpers writable and read move values through in-memory data
 * streams.
 */
package org.apache.hadoop.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import es.udc.gac.flamemr.core.data.chunk.ByteArrayDataBuffer;
import es.udc.gac.flamemr.core.data.chunk.DataChunk;
import es.udc.gac.flamemr.core.data.chunk.SingleBufferDataChunk;
import es.udc.gac.flamemr.core.task.operation.OperationType;
import es.udc.gac.flamemr.io.BDType;
import es.udc.gac.flamemr.sort.DefaultComparator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The project's own Text, IntWritable and LongWritable: the raw form records are stored in, the
 * Writable form real Hadoop files use, their order and their equality.
 */
public class WritableTypesTest {

	/**
	 * Its é takes two UTF-8 bytes, so the byte length (4) differs from the char length (3).
	 */
	private static final String WORD = "clé";
	private static final byte[] UTF8 = WORD.getBytes(StandardCharsets.UTF_8);

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void rawFormIsUtf8OrBigEndianWithTheSignFlippedAndSetCopiesItBack() throws Exception {
		// The leading byte 9 shifts every value by one, so reads with set must honor their offset.
		DataChunk chunk = new SingleBufferDataChunk().init(OperationType.MAP, null,
				new ByteArrayDataBuffer().init(null, 64), 0);
		chunk.append((byte) 9);
		new Text(WORD).write(chunk);
		new IntWritable(0x01020304).write(chunk);
		new LongWritable(-2).write(chunk);
		byte[] array = chunk.getCurrentData().getArray();
		int at = 1 + UTF8.length;
		// 1 byte, then 4 text bytes with no length prefix, then 4 int bytes and 8 long bytes: 17
		// in all.
		assertEquals(at + 12, chunk.getTotalLen());
		assertArrayEquals(UTF8, Arrays.copyOfRange(array, 1, at));
		// 0x01020304 with its sign bit flipped starts with 0x81 (-127); -2 as a long is
		// 0xFFFFFFFFFFFFFFFE, and flipping its top bit gives 0x7F (127) first.
		assertArrayEquals(new byte[] { -127, 2, 3, 4, 127, -1, -1, -1, -1, -1, -1, -2 },
				Arrays.copyOfRange(array, at, at + 12));
		Text text = new Text().set(array, 1, UTF8.length);
		assertEquals(WORD, text.toString());
		assertEquals(0x01020304, new IntWritable().<IntWritable> set(array, at, 4).get());
		assertEquals(-2, new LongWritable().<LongWritable> set(array, at + 4, 8).get());
		array[1] = 'X'; // set copied: readers reuse their buffers
		assertEquals(WORD, text.toString());
	}

	@Test
	public void writableFormIsHadoops() throws Exception {
		String longText = new String(new char[200]).replace('\0', 'a');
		byte[] longForm = writable(new Text(longText));
		// 200 needs Hadoop's variable-length int: 0x8f marks one positive length byte, 200
		// follows, then the text, for 2 + 200 = 202 bytes.
		assertArrayEquals(new byte[] { (byte) 0x8f, (byte) 200, 'a' }, Arrays.copyOf(longForm, 3));
		assertEquals(202, longForm.length);
		// A short text takes a single length byte, here 4 for the UTF-8 bytes of WORD.
		assertArrayEquals(("\4" + WORD).getBytes(StandardCharsets.UTF_8), writable(new Text(WORD)));
		// Writable ints and longs are plain big-endian, without the sign flip of the raw form.
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, writable(new IntWritable(0x01020304)));
		assertArrayEquals(new byte[] { -1, -1, -1, -1, -1, -1, -1, -2 },
				writable(new LongWritable(-2)));

		assertEquals(longText, read(new Text(), longForm).toString());
		assertEquals(-7, read(new IntWritable(), writable(new IntWritable(-7))).get());
	}

	@Test
	public void hadoopsSequenceFileWritesAndReadsThem() throws Exception {
		Configuration conf = new Configuration();
		File local = new File(tmp.getRoot(), "pairs.seq");
		Path file = new Path(local.toURI());
		try (SequenceFile.Writer writer = SequenceFile.createWriter(conf,
				SequenceFile.Writer.file(file), SequenceFile.Writer.keyClass(Text.class),
				SequenceFile.Writer.valueClass(LongWritable.class))) {
			// Multiplying by 1000000007L takes the values past the int range, up to about 3e11 at
			// i = 299.
			for (int i = 0; i < 300; i++)
				writer.append(new Text(WORD + i), new LongWritable(i * 1000000007L));
		}
		// version 6, then the key class by writeString: vint length 25, UTF-8 bytes
		String header = "SEQ\6\31" + Text.class.getName();
		// Only the header prefix is compared; ISO-8859-1 maps each byte to exactly one char.
		assertEquals(header, new String(Files.readAllBytes(local.toPath()), 0, header.length(),
				StandardCharsets.ISO_8859_1));
		try (SequenceFile.Reader reader = new SequenceFile.Reader(conf,
				SequenceFile.Reader.file(file))) {
			Text key = new Text();
			LongWritable value = new LongWritable();
			int i = 0;
			for (; reader.next(key, value); i++) {
				assertEquals(WORD + i, key.toString());
				assertEquals(i * 1000000007L, value.get());
			}
			assertEquals(300, i);
		}
	}

	@Test
	public void textSortsByUnsignedBytesNumbersByValueAndTheRawFormsAlike() {
		// Unsigned UTF-8 bytes put U+FFFD (0xEF 0xBF 0xBD) before the emoji (0xF0...), the reverse
		// of its UTF-16 order, where the surrogate 0xD83D is lower.
		assertOrder(new Text("a"), new Text("ab"), new Text("b"), new Text("z"), new Text("é"),
				new Text("\uFFFD"), new Text("\uD83D\uDE00"));
		assertOrder(new IntWritable(Integer.MIN_VALUE), new IntWritable(-1), new IntWritable(0),
				new IntWritable(1), new IntWritable(Integer.MAX_VALUE));
		assertOrder(new LongWritable(Long.MIN_VALUE), new LongWritable(-1), new LongWritable(0),
				new LongWritable(1L << 40), new LongWritable(Long.MAX_VALUE));
	}

	@Test
	public void equalValuesAreEqualWithEqualHashes() throws Exception {
		byte[] padded = ("x" + WORD + "yy").getBytes(StandardCharsets.UTF_8);
		assertEqualValues(new Text(WORD), new Text().set(padded, 1, UTF8.length), new Text("cle"));
		// Values rebuilt from getBytes must equal the originals, while 3 against -3 shows that the
		// sign counts.
		assertEqualValues(new IntWritable(-3), new IntWritable().set(new IntWritable(-3).getBytes()),
				new IntWritable(3));
		assertEqualValues(new LongWritable(5), new LongWritable().set(new LongWritable(5).getBytes()),
				new LongWritable(6));
	}

	private static void assertOrder(BDType... sorted) {
		// The reversed clone gives sort real work while the sorted argument keeps the expected
		// order.
		List<BDType> list = Arrays.asList(sorted.clone());
		Collections.reverse(list);
		Collections.sort(list);
		assertEquals(Arrays.asList(sorted), list);
		// the mergers compare the raw forms
		for (int i = 1; i < sorted.length; i++)
			assertTrue(sorted[i].toString(), new DefaultComparator<BDType>().compareBytes(
					sorted[i - 1].getBytes(), 0, sorted[i - 1].getLength(), sorted[i].getBytes(), 0,
					sorted[i].getLength()) < 0);
	}

	private static void assertEqualValues(BDType a, BDType same, BDType other) {
		assertEquals(a, same);
		assertEquals(a.hashCode(), same.hashCode());
		assertEquals(0, a.compareTo(same));
		assertNotEquals(a, other);
	}

	private static byte[] writable(Writable w) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		w.write(new DataOutputStream(bytes));
		return bytes.toByteArray();
	}

	private static <W extends Writable> W read(W w, byte[] bytes) throws Exception {
		w.readFields(new DataInputStream(new ByteArrayInputStream(bytes)));
		return w;
	}
}
