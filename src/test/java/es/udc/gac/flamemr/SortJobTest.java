package es.udc.gac.flamemr;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Sorts key/value lines on one worker with the identity Mapper and Reducer and 2 reduces.
 */
public class SortJobTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void sortsEachPartitionByKeyAndKeepsEveryLine() throws Exception {
		File dir = tmp.getRoot();
		List<String> input = LocalJobs.writeInput(dir, 400, 97, 1);
		Map<String, String> settings = LocalJobs.settings(dir, 2);
		settings.put("DataPool.buffer.size", "1024");

		LocalJobs.Result result = LocalJobs.run(dir, settings, 1);
		assertEquals(result.stdout, 0, result.exitCode);
		LocalJobs.assertSortedPartitions(dir, input, 2);
	}

	@Test
	public void readsCrlfLinesAsOneLineEach() throws Exception {
		File dir = tmp.getRoot();
		File in = new File(dir, "in");
		in.mkdirs();
		Files.write(new File(in, "part0.txt").toPath(),
				"b\tbeta\r\na\talpha\r\n".getBytes(StandardCharsets.UTF_8));

		LocalJobs.Result result = LocalJobs.run(dir, LocalJobs.settings(dir, 1), 1);
		assertEquals(result.stdout, 0, result.exitCode);
		LocalJobs.assertSortedPartitions(dir, Arrays.asList("a\talpha", "b\tbeta"), 1);
	}
}
