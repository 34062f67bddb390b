/*
 * Runs WordCount's mapper and reducers as user classes on one, two and three workers. writeInput
 * builds text files from a fixed word list, counting each word and the running total inputWords as
 * it writes. runWordCount runs the job, requires each word to appear exactly once across all part
 * files with the expected count, and requires a _SUCCESS marker. counter takes a named counter's
 * value from the job's printed output. JUnit makes a new instance for each test, so inputWords
 * covers only that test's writeInput call.
 */
package es.udc.gac.flamemr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A user's word count (the job's own Mapper and Reducer), on one worker and on three.
 */
public class WordCountJobTest {

	/**
	 * The 12 base words; each gets a suffix of 0, 1 or 2, so one base word gives up to three
	 * distinct tokens.
	 */
	private static final String[] WORDS = { "map", "reduce", "shuffle", "merge", "sort", "spill",
			"chunk", "buffer", "worker", "partition", "key", "value" };

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private int inputWords;

	private Map<String, Integer> writeInput(File in, int files) throws Exception {
		in.mkdirs();
		Map<String, Integer> counts = new TreeMap<String, Integer>();
		for (int f = 0; f < files; f++) {
			List<String> lines = new ArrayList<String>();
			for (int l = 0; l < 150; l++) {
				StringBuilder line = new StringBuilder();
				// Line l of file f holds (l+f)%9+1 words, that is 1 to 9.
				for (int w = 0; w <= (l + f) % 9; w++) {
					// For example, l=0 and f=0 give "map0" at w=0 and "merge1" at w=1, since
					// (0+3)%12 = 3.
					String word = WORDS[(l * 5 + w * 3 + f) % WORDS.length] + (w % 3);
					// Words at odd positions are followed by two spaces, so runs of spaces must
					// count as one gap. StringTokenizer treats them so.
					line.append(word).append(w % 2 == 0 ? " " : "  ");
					counts.merge(word, 1, Integer::sum);
					inputWords++;
				}
				lines.add(line.toString());
			}
			Files.write(new File(in, "text" + f + ".txt").toPath(), lines, StandardCharsets.UTF_8);
		}
		return counts;
	}

	private LocalJobs.Result runWordCount(int workers, int files, int reduces) throws Exception {
		File dir = tmp.getRoot();
		Map<String, Integer> counts = writeInput(new File(dir, "in"), files);
		Map<String, String> settings = LocalJobs.settings(dir, reduces);
		// Without the key/value input format, the mapper tokenizes the whole line instead of a
		// value after a tab.
		settings.remove("mapreduce.job.inputformat.class");
		settings.put("mapreduce.job.map.class", WordCount.TokenizerMapper.class.getName());
		settings.put("mapreduce.job.reduce.class", WordCount.SumReducer.class.getName());
		settings.put("DataPool.buffer.size", "2048");

		LocalJobs.Result result = LocalJobs.run(dir, settings, workers);
		assertEquals(result.stdout, 0, result.exitCode);

		Map<String, List<String>> output = LocalJobs.readOutput(dir, "part-r-");
		Map<String, Integer> found = new TreeMap<String, Integer>();
		for (List<String> lines : output.values())
			for (String line : lines) {
				String[] fields = line.split("\t");
				// put returns null only for a word not yet seen, so a word written by two reduces
				// fails here.
				assertEquals(line, null, found.put(fields[0], Integer.valueOf(fields[1])));
			}
		assertEquals(counts, found);
		assertTrue(new File(dir, "out/_SUCCESS").exists());
		return result;
	}

	private static long counter(String stdout, String name) {
		// Takes the first "NAME=digits" match in the job's output.
		Matcher m = Pattern.compile(name + "=(\\d+)").matcher(stdout);
		assertTrue(name + " in " + stdout, m.find());
		return Long.parseLong(m.group(1));
	}

	@Test
	public void countsWordsOnOneWorker() throws Exception {
		runWordCount(1, 1, 2);
	}

	@Test
	public void reducesThatWriteNothingEndNormally() throws Exception {
		File dir = tmp.getRoot();
		File in = new File(dir, "in");
		in.mkdirs();
		Files.write(new File(in, "a.txt").toPath(),
				"a a b c d e f g h i j k l m\n".getBytes(StandardCharsets.UTF_8));
		// This file ends without a line terminator, so the last line must still be read.
		Files.write(new File(in, "b.txt").toPath(), "b n n".getBytes(StandardCharsets.UTF_8));
		// Five reduces for a few distinct words, with a reducer that drops counts below 2, so some
		// reduces receive words but write nothing.
		Map<String, String> settings = LocalJobs.settings(dir, 5);
		settings.remove("mapreduce.job.inputformat.class");
		settings.put("mapreduce.job.map.class", WordCount.TokenizerMapper.class.getName());
		settings.put("mapreduce.job.reduce.class", WordCount.RepeatedWordsReducer.class.getName());

		LocalJobs.Result result = LocalJobs.run(dir, settings, 2);
		assertEquals(result.stdout, 0, result.exitCode);
		List<String> all = new ArrayList<String>();
		for (List<String> lines : LocalJobs.readOutput(dir, "part-r-").values())
			all.addAll(lines);
		// a appears twice in a.txt, b once in each file and n twice in b.txt; every other word
		// appears once and is dropped.
		LocalJobs.assertSameLines(Arrays.asList("a\t2", "b\t2", "n\t2"), all);
	}

	@Test
	public void countsWordsOnThreeWorkersAndSumsTheirCounters() throws Exception {
		// 3 workers, 4 input files and 5 reduces.
		LocalJobs.Result result = runWordCount(3, 4, 5);
		assertEquals(Arrays.asList("part-r-00000", "part-r-00001", "part-r-00002", "part-r-00003",
				"part-r-00004"), new ArrayList<String>(LocalJobs.readOutput(tmp.getRoot(), "part-r-")
				.keySet()));
		// The counter summed over all workers must equal the words writeInput counted.
		assertEquals(inputWords, counter(result.stdout, "INPUT_WORDS"));
		assertTrue(counter(result.stdout, "WRITTENBYTES") > 0);
		assertTrue(counter(result.stdout, "NETWORK_SENT_DATA") > 0);
		// Every byte one worker sends must be received by another.
		assertEquals(counter(result.stdout, "NETWORK_SENT_DATA"),
				counter(result.stdout, "NETWORK_RECEIVED_DATA"));
	}
}
