/*
 * Tests the chunk layer without running a job. setUp builds a Configuration whose worker local
 * directory is a temporary folder and takes its data pool, and tearDown closes the pool after each
 * test. chunk asks the pool for a MAP chunk with buffers of the given capacity and the given start
 * offset. It appends each string after ensureAvailable, so strings longer than the remaining room
 * push the data into further buffers. The tests read chunks back through line, key/value and
 * iterable readers, and check that a single-buffer chunk grows.
 */
package es.udc.gac.flamemr.core.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import es.udc.gac.flamemr.core.conf.Configuration;
import es.udc.gac.flamemr.core.data.chunk.DataBuffer;
import es.udc.gac.flamemr.core.data.chunk.DataChunk;
import es.udc.gac.flamemr.core.data.chunk.HeapByteBufferDataBuffer;
import es.udc.gac.flamemr.core.data.chunk.SingleBufferDataChunk;
import es.udc.gac.flamemr.core.data.record.IterableRecordReader;
import es.udc.gac.flamemr.core.data.record.KeyValueRecordReader;
import es.udc.gac.flamemr.core.data.record.LineRecordReader;
import es.udc.gac.flamemr.core.data.spill.DataPool;
import es.udc.gac.flamemr.core.data.structure.ArrayListDataStructure;
import es.udc.gac.flamemr.core.task.operation.OperationType;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.io.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The record readers over chunks of one or more buffers, and the chunks and structures under them.
 */
public class DataChunkReadersTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Configuration conf;
	private DataPool pool;

	@Before
	public void setUp() throws Exception {
		// Wraps a fresh Hadoop Configuration, so no job settings apply except the local directory.
		conf = new Configuration(new org.apache.hadoop.conf.Configuration());
		conf.set("worker.local.directory", tmp.getRoot().getPath());
		pool = conf.getDataChunkPool();
	}

	@After
	public void tearDown() {
		pool.close();
	}

	/** A chunk of buffers of the given capacity, holding the lines as they are written. */
	private DataChunk chunk(int capacity, long start, String... lines) throws Exception {
		// Each append is preceded by ensureAvailable for its length, making room before the bytes
		// are copied.
		DataChunk chunk = pool.newDataChunk(OperationType.MAP, conf.getDataBufferFactory(),
				capacity, start);
		for (String line : lines) {
			byte[] bytes = line.getBytes(StandardCharsets.UTF_8);
			chunk.ensureAvailable(bytes.length);
			chunk.append(bytes, 0, bytes.length);
		}
		return chunk;
	}

	@Test
	public void lineKeysAreOffsetsFromTheChunkStartInEveryBuffer() throws Exception {
		// 8-byte buffers starting at offset 100: each line is 5 bytes, so the keys are 100, 105
		// and 110, and the lines cross buffer ends.
		LineRecordReader reader = new LineRecordReader(chunk(8, 100, "aaaa\n", "bbbb\n", "cc\n"),
				conf);
		List<String> pairs = new ArrayList<String>();
		while (reader.nextKeyValue())
			pairs.add(reader.getCurrentKey().get() + ":" + reader.getCurrentValue());
		assertEquals(Arrays.asList("100:aaaa", "105:bbbb", "110:cc"), pairs);
	}

	@Test
	public void crlfEndsOneLine() throws Exception {
		// "a\r\n" is 3 bytes, so b starts at offset 3, and neither value keeps the \r.
		LineRecordReader lines = new LineRecordReader(chunk(64, 0, "a\r\n", "b\r\n"), conf);
		List<String> read = new ArrayList<String>();
		while (lines.nextKeyValue())
			read.add(lines.getCurrentKey().get() + ":" + lines.getCurrentValue());
		assertEquals(Arrays.asList("0:a", "3:b"), read);
	}

	@Test
	public void aLineWithoutSeparatorComparesAsAWholeKey() throws Exception {
		// "b\n" has no tab, so its whole line "b" is the key. It compares above the key "a" of
		// "a\tz", and the check is made in both directions.
		KeyValueRecordReader b = new KeyValueRecordReader(chunk(64, 0, "b\n"), conf);
		KeyValueRecordReader a = new KeyValueRecordReader(chunk(64, 0, "a\tz\n"), conf);
		assertTrue(b.nextKeyValue() && a.nextKeyValue());
		assertTrue(b.compareTo(a) > 0);
		assertTrue(a.compareTo(b) < 0);
	}

	@Test
	public void noRecordsGiveNoKeyToReduce() throws Exception {
		// A chunk with nothing appended.
		IterableRecordReader<Text, Text> reader = new IterableRecordReader<Text, Text>(
				new KeyValueRecordReader(chunk(64, 0), conf), conf);
		assertFalse(reader.nextKey());
	}

	@Test
	public void anArrayListWithEveryChunkHandedOutGivesNone() throws Exception {
		assertNull(new ArrayListDataStructure().get());
	}

	@Test
	public void aSingleBufferChunkGrowsToFitAndKeepsItsBytes() throws Exception {
		DataBuffer buffer = new HeapByteBufferDataBuffer().init(conf, 8);
		DataChunk chunk = new SingleBufferDataChunk().init(OperationType.MAP, null, buffer, 0);
		byte[] bytes = "abcdefghijklmnopqrstuvwxyz".getBytes(StandardCharsets.UTF_8);
		chunk.ensureAvailable(6);
		chunk.append(bytes, 0, 6);
		// Appends bytes 6 to 25 (length 20), so 26 bytes in all go into a buffer of capacity 8,
		// which must grow and keep the first 6 bytes.
		chunk.ensureAvailable(20);
		chunk.append(bytes, 6, 20);

		ByteBuffer read = chunk.getCurrentData().getByteBufferToRead();
		byte[] copy = new byte[read.remaining()];
		read.get(copy);
		assertArrayEquals(bytes, copy);
		assertEquals(26, chunk.getCurrentData().getByteBufferToWrite().remaining());
	}
}
