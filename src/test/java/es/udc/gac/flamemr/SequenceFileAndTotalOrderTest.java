/*
 * Covers Hadoop sequence files as job input, and total-order partitioning. The first test writes
 * Text/IntWritable records to a standalone file and to a data file inside a directory. It runs
 * them with SequenceFileInputFormat on two workers and expects sorted, hash-partitioned output
 * holding each record as key, tab, value. The second writes a partition file of two split points
 * and runs with TotalOrderPartitioner and three reduces. It checks that each part file holds only
 * keys between its bounds, and that no line is lost. writer serves both tests, making parent
 * folders and always writing Text keys.
 */
package es.udc.gac.flamemr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Hadoop sequence files as input, and total-order partitioning from a partition file.
 */
public class SequenceFileAndTotalOrderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Used only in this JVM, to write the files; the job gets its settings from job.xml.
	 */
	private final org.apache.hadoop.conf.Configuration hadoopConf =
			new org.apache.hadoop.conf.Configuration();

	private SequenceFile.Writer writer(File file, Class<?> valueClass) throws Exception {
		file.getParentFile().mkdirs();
		// Builds the Path from the file URI, so the files are written through the local file:
		// scheme.
		return SequenceFile.createWriter(hadoopConf,
				SequenceFile.Writer.file(new Path(file.toURI())),
				SequenceFile.Writer.keyClass(Text.class),
				SequenceFile.Writer.valueClass(valueClass));
	}

	@Test
	public void readsEveryRecordOfSequenceFilesAndSequenceDirs() throws Exception {
		File dir = tmp.getRoot();
		List<String> input = new ArrayList<String>();
		// A plain sequence file, and a directory holding its data file: two splits.
		for (String name : new String[] { "in/records.seq", "in/records-dir/data" }) {
			try (SequenceFile.Writer writer = writer(new File(dir, name), IntWritable.class)) {
				for (int i = 0; i < 3000; i++) {
					// The offset name.length() differs for the two files (14 and 19), so at i=0
					// they give key-0014 and key-0019. Taking % 1009 makes keys repeat.
					String key = String.format("key-%04d", (i * 7919 + name.length()) % 1009);
					writer.append(new Text(key), new IntWritable(i - 1500));
					// The expected output line is key, tab, value, with values from -1500 to 1499.
					input.add(key + "\t" + (i - 1500));
				}
			}
		}
		Map<String, String> settings = LocalJobs.settings(dir, 2);
		settings.put("mapreduce.job.inputformat.class",
				"org.apache.hadoop.mapreduce.lib.input.SequenceFileInputFormat");
		settings.put("DataPool.buffer.size", "8192");

		LocalJobs.Result result = LocalJobs.run(dir, settings, 2);
		assertEquals(result.stdout, 0, result.exitCode);
		LocalJobs.assertSortedPartitions(dir, input, 2);
	}

	@Test
	public void totalOrderPartitionsFollowTheSplitPoints() throws Exception {
		File dir = tmp.getRoot();
		List<String> input = LocalJobs.writeInput(dir, 2000, 499, 2);
		File partitionFile = new File(dir, "partitions.lst");
		try (SequenceFile.Writer writer = writer(partitionFile, NullWritable.class)) {
			// Split points go in ascending order. Two points make three partitions: below k0150,
			// from k0150 up to but not including k0333, and k0333 and above.
			writer.append(new Text("k0150"), NullWritable.get());
			writer.append(new Text("k0333"), NullWritable.get());
		}
		Map<String, String> settings = LocalJobs.settings(dir, 3);
		settings.put("Partitioner.class", "es.udc.gac.flamemr.partition.TotalOrderPartitioner");
		settings.put("mapreduce.totalorderpartitioner.path", partitionFile.getPath());
		// Declares the map output keys as Text, matching the Text split points in the file.
		settings.put("mapreduce.map.output.key.class", Text.class.getName());
		settings.put("DataPool.buffer.size", "2048");

		LocalJobs.Result result = LocalJobs.run(dir, settings, 2);
		assertEquals(result.stdout, 0, result.exitCode);
		Map<String, List<String>> output = LocalJobs.readOutput(dir, "part-r-");
		assertEquals("[part-r-00000, part-r-00001, part-r-00002]", output.keySet().toString());
		// "" lies below every key and "~" above every "k" key, since '~' sorts after 'k'. The
		// lower bound is inclusive and the upper one exclusive, so k0150 must be in partition 1.
		String[] bounds = { "", "k0150", "k0333", "~" };
		List<String> all = new ArrayList<String>();
		for (int partition = 0; partition < 3; partition++) {
			// The name is built as "part-r-0000" plus one digit, which fits only partitions 0 to
			// 9.
			for (String line : output.get("part-r-0000" + partition)) {
				String key = line.split("\t")[0];
				assertTrue(line + " in " + partition, bounds[partition].compareTo(key) <= 0
						&& key.compareTo(bounds[partition + 1]) < 0);
			}
			all.addAll(output.get("part-r-0000" + partition));
		}
		LocalJobs.assertSameLines(input, all);
	}
}
