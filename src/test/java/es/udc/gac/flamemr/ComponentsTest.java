/*
 * Parameterized JUnit test in which components() turns each row of choices into one (property,
 * value) case per alternative, 27 cases in all. givesTheSortedInput then runs a local job on 2
 * workers with only that one setting changed. Each run writes generated input, adds a mapper that
 * reuses its objects, and adjusts any settings the chosen class depends on. It then checks the
 * exit code and the output. With zero reduces it compares the map output files with the input;
 * otherwise it checks the partitions are sorted.
 */
package es.udc.gac.flamemr;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/**
 * The same job once per selectable class, each with otherwise default settings, on two workers:
 * the output is the input sorted by key in every partition.
 */
@RunWith(Parameterized.class)
public class ComponentsTest {

	private static final String PACKAGE = "es.udc.gac.flamemr.";

	@Parameters(name = "{0}={1}")
	public static Collection<Object[]> components() {
		// Each row is a property name followed by its alternatives; the first element is the key,
		// not a choice.
		Object[][] choices = {
				{ "Sorter.class", "sort.SplitSorter", "sort.CopySorter", "sort.DumbSorter" },
				{ "Merger.class", "merge.KWayMerger", "merge.VectorLimitedKWayMerger" },
				{ "PartitionedRecordWriter.class", "core.data.record.PartitionedRecordWriterImpl",
						"core.data.record.SortPartitionedRecordWriter",
						"core.data.record.VectorSortPartitionedRecordWriter",
						"core.data.record.LimitSortPartitionedRecordWriter",
						"core.data.record.PipelinedPartitionedRecordWriter",
						"core.data.record.BytesPipelinedPartitionedRecordWriter" },
				{ "DataPool.class", "core.data.spill.SimpleDataPool",
						"core.data.spill.PriorityDataPool" },
				{ "DataBuffer.class", "core.data.chunk.ByteArrayDataBuffer",
						"core.data.chunk.HeapByteBufferDataBuffer" },
				{ "ByteBufferPool.class", "util.buffer.QueueByteBufferPool",
						"util.buffer.LeveledQueueByteBufferPool", "util.buffer.PlainByteBufferPool" },
				{ "SplitReader.class", "io.input.FileBlockReader", "io.input.FileLineBlockReader",
						"io.input.NIOFileBlockReader", "io.input.NIOFileLineBlockReader" },
				{ "SplitWriter.class", "io.output.SimpleFileWriter", "io.output.PoolFileWriter" },
				{ "DataStructure.Memory.class",
						"core.data.structure.ConcurrentLinkedQueueDataStructure",
						"core.data.structure.ArrayListDataStructure" },
				{ "mapreduce.job.reduces", "0" } };
		List<Object[]> parameters = new ArrayList<Object[]>();
		// Starting at 1 skips the property name, so the Merger row yields two cases:
		// Merger.class=merge.KWayMerger and Merger.class=merge.VectorLimitedKWayMerger.
		for (Object[] choice : choices)
			for (int i = 1; i < choice.length; i++)
				parameters.add(new Object[] { choice[0], choice[i] });
		return parameters;
	}

	/**
	 * The identity map of a user who reuses the key and value objects, as Hadoop mappers do.
	 */
	public static class ReusingMapper extends Mapper<Text, Text, Text, Text> {
		/**
		 * These fields are kept across calls, so every write receives the same two objects with
		 * new contents.
		 */
		private final Text key = new Text();
		private final Text value = new Text();

		@Override
		protected void map(Text k, Text v, Context context) {
			// copyTo calls set on the target, which copies the bytes, so key never shares k's
			// array.
			k.copyTo(key);
			v.copyTo(value);
			context.write(key, value);
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final String property;
	private final String value;

	public ComponentsTest(String property, String value) {
		this.property = property;
		this.value = value;
	}

	@Test
	public void givesTheSortedInput() throws Exception {
		File dir = tmp.getRoot();
		List<String> input = LocalJobs.writeInput(dir, 3000, 701, 3);
		Map<String, String> settings = LocalJobs.settings(dir, 4);
		// This is put after settings(), so it replaces any value that call stored.
		settings.put("DataPool.buffer.size", "2048");
		settings.put("mapreduce.job.map.class", ReusingMapper.class.getName());
		// DataBuffer is chosen separately for input, output and memory, and all three get the
		// tested class, e.g.
		// InputDataBuffer.class=es.udc.gac.flamemr.core.data.chunk.ByteArrayDataBuffer.
		if (property.equals("DataBuffer.class")) {
			for (String use : Arrays.asList("Input", "Output", "Memory"))
				settings.put(use + property, PACKAGE + value);
		} else if (property.equals("mapreduce.job.reduces")) {
			// The value is a count, not a class name, so no package prefix is added.
			settings.put(property, value);
		} else {
			// For example, Sorter.class=es.udc.gac.flamemr.sort.SplitSorter.
			settings.put(property, PACKAGE + value);
		}
		if (value.equals("sort.DumbSorter")) // it keeps chunks as they are: the writer sorts
			settings.put("PartitionedRecordWriter.class",
					PACKAGE + "core.data.record.SortPartitionedRecordWriter");
		if (value.startsWith("io.input.NIO")) // they read into ByteBuffers, as from HDFS
			settings.put("fs.file.impl", PACKAGE + "io.ByteBufferLocalFileSystem");

		LocalJobs.Result result = LocalJobs.run(dir, settings, 2);
		// stdout serves as the assertion message, so a failed job shows its own output.
		assertEquals(result.stdout, 0, result.exitCode);
		if (property.equals("mapreduce.job.reduces")) {
			Map<String, List<String>> output = LocalJobs.readOutput(dir, "part-m-");
			// Map-only output is expected to come as exactly these two files.
			assertEquals("[part-m-00000, part-m-00001]", output.keySet().toString());
			// Lines from all files are gathered into one list before they are compared with the
			// input.
			List<String> all = new ArrayList<String>();
			for (List<String> lines : output.values())
				all.addAll(lines);
			LocalJobs.assertSameLines(input, all);
		} else {
			// Every case other than zero reduces gets the sorted-partition check.
			LocalJobs.assertSortedPartitions(dir, input, 4);
		}
	}
}
