/*
 * Helpers shared by the job tests: they build a job's settings, run the job in its own JVM, write
 * input and read and check the output. settings returns a sorted map that tests edit before
 * passing it to run. run writes the map as a Hadoop-style configuration file, dir/job.xml, and
 * starts LocalApplicationMaster with that file and the worker count. It waits up to 240 seconds
 * and returns the exit code, the merged stdout and stderr, and the working folder. writeInput and
 * readOutput use the in and out folders that settings names under the same dir, so a test passes
 * one dir to all of them.
 */
package es.udc.gac.flamemr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.io.Text;

/**
 * Runs jobs as a user would: the local stand-in for YARN and the application master, in its own
 * JVM, starts the Worker JVMs.
 */
public class LocalJobs {

	/**
	 * Outcome of one run: the application master's exit code, its captured output text and the
	 * job's working folder.
	 */
	public static class Result {
		public int exitCode;
		public String stdout;
		public File workDir;
	}

	/**
	 * Settings a job gives: key/value text input and output under dir, identity map and reduce.
	 */
	public static Map<String, String> settings(File dir, int reduces) {
		// A TreeMap, so job.xml lists the properties in key order.
		Map<String, String> settings = new TreeMap<String, String>();
		settings.put("mapreduce.input.fileinputformat.inputdir", new File(dir, "in").getPath());
		settings.put("mapreduce.output.fileoutputformat.outputdir", new File(dir, "out").getPath());
		settings.put("mapreduce.job.inputformat.class",
				"org.apache.hadoop.mapreduce.lib.input.KeyValueTextInputFormat");
		settings.put("mapreduce.job.map.class", "org.apache.hadoop.mapreduce.Mapper");
		settings.put("mapreduce.job.reduce.class", "org.apache.hadoop.mapreduce.Reducer");
		settings.put("mapreduce.job.reduces", String.valueOf(reduces));
		settings.put("FlameMR.job.working.dir", new File(dir, "work").getPath());
		settings.put("FlameMR.job.container.memory", "256");
		return settings;
	}

	public static Result run(File dir, Map<String, String> settings, int workers)
			throws IOException, InterruptedException {
		File jobFile = new File(dir, "job.xml");
		// Keys and values go into the XML as they are, unescaped, so they must hold no markup
		// characters such as < or &.
		try (PrintWriter out = new PrintWriter(jobFile, "UTF-8")) {
			out.println("<configuration>");
			for (Map.Entry<String, String> setting : settings.entrySet())
				out.println("<property><name>" + setting.getKey() + "</name><value>"
						+ setting.getValue() + "</value></property>");
			out.println("</configuration>");
		}
		File stdout = new File(dir, "stdout");
		// Uses the same java binary and classpath as the test JVM, so user classes defined in the
		// tests can be loaded by the job. stderr is merged into the stdout file.
		Process process = new ProcessBuilder(
				new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"),
				"es.udc.gac.flamemr.yarn.LocalApplicationMaster", jobFile.getPath(),
				String.valueOf(workers)).redirectErrorStream(true).redirectOutput(stdout).start();
		// waitFor returns false once 240 seconds pass, which fails the test.
		assertTrue("job timed out", process.waitFor(240, TimeUnit.SECONDS));
		Result result = new Result();
		result.exitCode = process.exitValue();
		result.stdout = new String(Files.readAllBytes(stdout.toPath()), StandardCharsets.UTF_8);
		// Read back from the settings, so a test that changes FlameMR.job.working.dir gets its own
		// folder.
		result.workDir = new File(settings.get("FlameMR.job.working.dir"));
		return result;
	}

	/**
	 * Key/value lines "kNNN\tvalue" with repeated keys, spread over the given number of files.
	 */
	public static List<String> writeInput(File dir, int lines, int keys, int files)
			throws IOException {
		List<String> all = new ArrayList<String>();
		List<List<String>> perFile = new ArrayList<List<String>>();
		for (int f = 0; f < files; f++)
			perFile.add(new ArrayList<String>());
		for (int i = 0; i < lines; i++) {
			// Keys are (i*7919) % keys in four digits. For example, keys=97 and i=1 give
			// 7919-97*81 = 62, so the line is "k0062\tvalue 1". The value makes each line unique,
			// while keys repeat.
			String line = String.format("k%04d\tvalue %d", (i * 7919) % keys, i);
			all.add(line);
			// Lines go round-robin: line i lands in file i % files.
			perFile.get(i % files).add(line);
		}
		File in = new File(dir, "in");
		in.mkdirs();
		// part0.txt ends without a line terminator
		for (int f = 0; f < files; f++)
			Files.write(new File(in, "part" + f + ".txt").toPath(), (String.join("\n",
					perFile.get(f)) + (f == 0 ? "" : "\n")).getBytes(StandardCharsets.UTF_8));
		return all;
	}

	/**
	 * The lines of every output file with the given prefix, by file name.
	 */
	public static Map<String, List<String>> readOutput(File dir, String prefix) throws IOException {
		Map<String, List<String>> output = new TreeMap<String, List<String>>();
		// Collected into a TreeMap by name, so part-r-00000 comes before part-r-00001.
		for (File file : new File(dir, "out").listFiles())
			if (file.getName().startsWith(prefix))
				output.put(file.getName(), Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
		return output;
	}

	/**
	 * The reduce output holds exactly the input lines, one file per reduce, each sorted by key and
	 * holding only the keys that hash to its partition.
	 */
	public static void assertSortedPartitions(File dir, List<String> input, int reduces)
			throws IOException {
		Map<String, List<String>> output = readOutput(dir, "part-r-");
		// There must be exactly one part-r file for each reduce.
		assertEquals(reduces, output.size());
		List<String> all = new ArrayList<String>();
		for (int partition = 0; partition < reduces; partition++) {
			List<String> lines = output.get(String.format("part-r-%05d", partition));
			// The empty string sorts before every key, so the first line of a partition always
			// passes.
			String previous = "";
			for (String line : lines) {
				String key = line.split("\t")[0];
				assertTrue(previous + " before " + key, previous.compareTo(key) <= 0);
				// Clearing the sign bit before % keeps a negative hash code in the range 0 to
				// reduces-1, as Hadoop's hash partitioning does.
				assertEquals(line, partition,
						(new Text(key).hashCode() & Integer.MAX_VALUE) % reduces);
				previous = key;
			}
			all.addAll(lines);
		}
		assertSameLines(input, all);
	}

	public static void assertSameLines(List<String> expected, List<String> actual) {
		// Copies first, so the callers' lists are not reordered. Sorting makes the check ignore
		// order but still count duplicates.
		expected = new ArrayList<String>(expected);
		actual = new ArrayList<String>(actual);
		Collections.sort(expected);
		Collections.sort(actual);
		assertEquals(expected, actual);
	}
}
