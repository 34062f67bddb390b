/*
 * Builds sorted shuffle chunks of Text keys and IntWritable values with a ShuffleRecordWriter,
 * hands one list of already merged chunks and one of received chunks to a Merger, then reads the
 * single result chunk back with a ShuffleRecordReader. Both tests share mergesIntoOneInKeyOrder
 * and differ only in the merger and the LimitedKWayMerger.limit value. Every record written is
 * also logged in the written field as key=value, so the result is checked both for key order and
 * for losing or repeating no pair.
 */
package es.udc.gac.flamemr.merge;

import static org.junit.Assert.assertEquals;

import es.udc.gac.flamemr.core.conf.Configuration;
import es.udc.gac.flamemr.core.data.chunk.DataChunk;
import es.udc.gac.flamemr.core.data.record.RecordWriter;
import es.udc.gac.flamemr.core.data.spill.DataPool;
import es.udc.gac.flamemr.core.task.operation.OperationType;
import es.udc.gac.flamemr.shuffle.ShuffleRecordReader;
import es.udc.gac.flamemr.shuffle.ShuffleRecordWriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.Text;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The merge before a reduce: sorted shuffle chunks of one partition become one sorted chunk.
 */
public class KWayMergerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Each record chunk wrote, as key=value; its current size also sets the next value, so every
	 * pair is distinct.
	 */
	private final List<String> written = new ArrayList<String>();

	@Test
	public void mergesSortedChunksWithRepeatedKeysIntoOneInKeyOrder() throws Exception {
		mergesIntoOneInKeyOrder(new KWayMerger<Text, IntWritable>(), 0.5);
	}

	/**
	 * A worker memory that holds a single reader per thread still merges, a pass at a time.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Test(timeout = 10000)
	public void limitedMergerMergesWithTheLeastMemory() throws Exception {
		mergesIntoOneInKeyOrder(new VectorLimitedKWayMerger(), 0.0001);
	}

	private void mergesIntoOneInKeyOrder(Merger<Text, IntWritable> merger, double limit)
			throws Exception {
		// Cleared at the start so that a second call on the same instance compares only its own
		// records.
		written.clear();
		Configuration conf = new Configuration(new org.apache.hadoop.conf.Configuration());
		conf.set("worker.local.directory", tmp.getRoot().getPath());
		conf.set("DataPool.buffer.size", "64"); // a few records per buffer
		conf.set("Worker.memory", "1");
		conf.set("Worker.cores", "1");
		conf.set("LimitedKWayMerger.limit", String.valueOf(limit));
		conf.updateNumberOfThreads();
		DataPool pool = conf.getDataChunkPool();
		try {
			RecordWriter<Text, IntWritable> writer = new ShuffleRecordWriter<Text, IntWritable>(conf);
			// The merged list holds one sorted chunk and received holds the rest, including an
			// empty chunk that must add nothing to the result.
			List<DataChunk> merged = Arrays.asList(
					chunk(conf, pool, writer, "apple", "b", "b", "date", "z"));
			List<DataChunk> received = Arrays.asList(
					chunk(conf, pool, writer, "apple", "cherry", "date", "date", "é"),
					chunk(conf, pool, writer),
					chunk(conf, pool, writer, "b", "banana", "z", "é", "é"));

			Collection<DataChunk> result = merger.init(conf).merge(merged, received);
			// All 15 records from the four chunks must land in a single chunk.
			assertEquals(1, result.size());
			List<String> keys = new ArrayList<String>();
			List<String> pairs = new ArrayList<String>();
			ShuffleRecordReader<Text, IntWritable> reader = new ShuffleRecordReader<Text, IntWritable>(
					result.iterator().next(), conf);
			while (reader.nextKeyValue()) {
				keys.add(reader.getCurrentKey().toString());
				pairs.add(reader.getCurrentKey() + "=" + reader.getCurrentValue());
			}
			// Keys compare by unsigned UTF-8 bytes: "b" comes before "banana" as its prefix, and
			// "é" (first byte 0xC3) comes after "z" (0x7A).
			assertEquals(Arrays.asList("apple", "apple", "b", "b", "b", "banana", "cherry",
					"date", "date", "date", "z", "z", "é", "é", "é"), keys);
			// Records with equal keys may come out in any order, so both lists are sorted and
			// compared as multisets of pairs.
			Collections.sort(pairs);
			Collections.sort(written);
			assertEquals(written, pairs);
		} finally {
			pool.close();
		}
	}

	private DataChunk chunk(Configuration conf, DataPool pool,
			RecordWriter<Text, IntWritable> writer, String... sortedKeys) throws Exception {
		DataChunk chunk = pool.newDataChunk(OperationType.COPY_RECEIVE, Text.class.getName(),
				IntWritable.class.getName(), 0, 0, conf.getDataBufferFactory(), 0);
		for (String key : sortedKeys) {
			// The value is 1000 times the records written so far, e.g. 0, 1000, 2000, which makes
			// each written pair unique.
			IntWritable value = new IntWritable(written.size() * 1000);
			writer.write(chunk, new Text(key), value);
			written.add(key + "=" + value);
		}
		return chunk;
	}
}
