/*
 * Runs a one-worker job with FlameMR.job.jstat set and reads that worker's log folder afterwards.
 * It requires start_seconds, jstat.out and pidstat.out to be non-empty, and jstat.out to have a
 * YGC header and at least one sample line. It then finds the report table in worker.log by its
 * header and reads rows until a line without four tab-separated fields. Every row must show result
 * 0, the types must include all seven operations from INPUT to OUTPUT, and the INPUT rows must add
 * up to the input size.
 */
package es.udc.gac.flamemr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A job with profiling on: the worker samples itself with jstat and pidstat into its log
 * folder, and its log ends with the report of the operations it ran.
 */
public class ProfilingAndReportTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void profilesTheWorkerAndReportsItsOperations() throws Exception {
		File dir = tmp.getRoot();
		// 40000 lines over 3001 keys, in 2 files; their byte sizes are summed below.
		LocalJobs.writeInput(dir, 40000, 3001, 2);
		long inputBytes = 0;
		for (File file : new File(dir, "in").listFiles())
			inputBytes += file.length();
		Map<String, String> settings = LocalJobs.settings(dir, 2);
		settings.put("FlameMR.job.jstat", "true");

		LocalJobs.Result result = LocalJobs.run(dir, settings, 1);
		assertEquals(result.stdout, 0, result.exitCode);

		File logs = new File(result.workDir, "logs/worker_00000");
		for (String name : Arrays.asList("start_seconds", "jstat.out", "pidstat.out"))
			assertTrue(name, new File(logs, name).length() > 0);
		List<String> jstat = Files.readAllLines(new File(logs, "jstat.out").toPath());
		assertTrue(jstat.toString(), jstat.get(0).contains("YGC") && jstat.size() > 1);

		List<String> log = Files.readAllLines(new File(logs, "worker.log").toPath(),
				StandardCharsets.UTF_8);
		// The header must exist and not be the log's first line.
		int header = log.indexOf("TYPE\tRESULT\tINPUT\tOUTPUT");
		assertTrue("no report in the worker's log", header > 0);
		Set<String> types = new TreeSet<String>();
		long inputOutputBytes = 0;
		for (String line : log.subList(header + 1, log.size())) {
			String[] fields = line.split("\t");
			if (fields.length != 4)
				break;
			types.add(fields[0]);
			assertEquals(line, "0", fields[1]);
			if (fields[0].equals("INPUT"))
				inputOutputBytes += Long.parseLong(fields[3]);
		}
		assertTrue(types.toString(), types.containsAll(Arrays.asList("INPUT", "MAP", "SORT",
				"COPY_SEND", "COPY_RECEIVE", "REDUCE", "OUTPUT")));
		assertEquals(inputBytes, inputOutputBytes);
	}
}
