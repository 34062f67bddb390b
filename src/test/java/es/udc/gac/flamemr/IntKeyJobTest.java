/*
 * Runs a two-worker job whose own mapper keys each line by the signed int before its first space,
 * and checks what the job writes. run puts the two given texts in in/a.txt and in/b.txt and starts
 * from LocalJobs.settings with 2 reduces. It removes the key/value input format setting, names
 * IntKeyMapper as the map class and sets a 2048-byte pool buffer. One test checks that each part-r
 * file is in numeric key order with every line kept. The other makes one worker fail on a line
 * that is not a number, and checks the job's exit code, its message and that no _SUCCESS marker is
 * written.
 */
package es.udc.gac.flamemr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A user's job keyed by the signed int that starts each line, on 2 workers.
 */
public class IntKeyJobTest {

	public static class IntKeyMapper extends Mapper<Object, Text, IntWritable, Text> {
		/**
		 * One IntWritable is reused for every record; it is set anew before each write.
		 */
		private final IntWritable key = new IntWritable();

		@Override
		protected void map(Object offset, Text line, Context context) {
			key.set(Integer.parseInt(line.toString().split(" ")[0]));
			context.write(key, line);
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private LocalJobs.Result run(String first, String second) throws Exception {
		File dir = tmp.getRoot();
		File in = new File(dir, "in");
		in.mkdirs();
		Files.write(new File(in, "a.txt").toPath(), first.getBytes(StandardCharsets.UTF_8));
		Files.write(new File(in, "b.txt").toPath(), second.getBytes(StandardCharsets.UTF_8));
		Map<String, String> settings = LocalJobs.settings(dir, 2);
		settings.remove("mapreduce.job.inputformat.class");
		settings.put("mapreduce.job.map.class", IntKeyMapper.class.getName());
		settings.put("DataPool.buffer.size", "2048");
		return LocalJobs.run(dir, settings, 2);
	}

	@Test
	public void negativeAndPositiveKeysComeOutInNumericOrder() throws Exception {
		List<String> input = new ArrayList<String>();
		// Keys span -100000 to 100000 with both signs, so only numeric order passes, not the order
		// of the key text. For example, i=0 gives -100000 and i=1 gives 7919-100000 = -92081. The
		// largest product, 2999*7919, stays well within int range.
		for (int i = 0; i < 3000; i++)
			input.add(((i * 7919) % 200001 - 100000) + " line " + i);
		LocalJobs.Result result = run(String.join("\n", input.subList(0, 1500)) + "\n",
				String.join("\n", input.subList(1500, 3000)) + "\n");
		assertEquals(result.stdout, 0, result.exitCode);

		List<String> all = new ArrayList<String>();
		for (List<String> lines : LocalJobs.readOutput(tmp.getRoot(), "part-r-").values()) {
			// Order holds only within one partition, so previous restarts at MIN_VALUE for each
			// file, and the first key of a file always passes.
			int previous = Integer.MIN_VALUE;
			for (String line : lines) {
				int key = Integer.parseInt(line.split("\t")[0]);
				assertTrue(previous + " before " + key, previous <= key);
				previous = key;
				// The value the mapper wrote is the whole input line, so the collected values must
				// match the input lines.
				all.add(line.split("\t")[1]);
			}
		}
		LocalJobs.assertSameLines(input, all);
	}

	@Test(timeout = 60000)
	public void aFailingWorkerEndsTheJobWithItsExitCode() throws Exception {
		// Long enough that the other worker has sent all its data, and waits for this one's,
		// when it fails.
		StringBuilder failing = new StringBuilder();
		// Two million numeric lines come before the bad line, so the other worker has finished
		// sending before this one fails.
		for (int i = 0; i < 2000000; i++)
			failing.append(i).append('\n');
		LocalJobs.Result result = run(failing + "not-a-number\n", "2 two\n3 three\n");
		assertEquals(result.stdout, 1, result.exitCode);
		assertTrue(result.stdout, result.stdout.contains("Job failed with exit code 1"));
		assertTrue(!new File(tmp.getRoot(), "out/_SUCCESS").exists());
	}
}
