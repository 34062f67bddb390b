package es.udc.gac.flamemr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.io.Text;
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

		Map<String, List<String>> output = LocalJobs.readOutput(dir, "part-r-");
		assertEquals("[part-r-00000, part-r-00001]", output.keySet().toString());
		List<String> all = new ArrayList<String>();
		for (int partition = 0; partition < 2; partition++) {
			List<String> lines = output.get("part-r-0000" + partition);
			String previous = "";
			for (String line : lines) {
				String key = line.split("\t")[0];
				assertTrue(previous + " before " + key, previous.compareTo(key) <= 0);
				assertEquals(line, partition, (new Text(key).hashCode() & Integer.MAX_VALUE) % 2);
				previous = key;
			}
			all.addAll(lines);
		}
		Collections.sort(all);
		Collections.sort(input);
		assertEquals(input, all);
	}
}
