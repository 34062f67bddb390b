package es.udc.gac.flamemr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A job with several times more data than its worker's memory limits: the data pool spills
 * buffers to the worker's local directory, reads them back, and the output is unchanged.
 */
public class SpillJobTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private void spillsAndSorts(String pool) throws Exception {
		File dir = tmp.getRoot();
		List<String> input = new ArrayList<String>();
		File in = new File(dir, "in");
		in.mkdirs();
		StringBuilder padding = new StringBuilder();
		for (int i = 0; i < 100; i++)
			padding.append((char) ('a' + i % 26));
		for (int f = 0; f < 6; f++) {
			List<String> lines = new ArrayList<String>();
			for (int i = 0; i < 9000; i++)
				lines.add(String.format("k%05d\t%d %s", (i * 7919 + f) % 20011, f, padding));
			Files.write(new File(in, "part" + f).toPath(), lines, StandardCharsets.UTF_8);
			input.addAll(lines);
		}
		// 2 reduces: a reduce's input is larger than the data pool may hold
		Map<String, String> settings = LocalJobs.settings(dir, 2);
		settings.put("FlameMR.job.container.memory", "4");
		settings.put("DataPool.buffer.size", "65536");
		settings.put("DataPool.class", "es.udc.gac.flamemr.core.data.spill." + pool);

		File local = new File(dir, "work/local");
		AtomicBoolean running = new AtomicBoolean(true);
		AtomicInteger mostSpillFiles = new AtomicInteger();
		Thread watcher = new Thread(() -> {
			while (running.get()) {
				mostSpillFiles.accumulateAndGet(spillFiles(local), Math::max);
			}
		});
		watcher.start();
		LocalJobs.Result result = LocalJobs.run(dir, settings, 1);
		running.set(false);
		watcher.join();

		assertEquals(result.stdout, 0, result.exitCode);
		assertTrue("no buffer was spilled", mostSpillFiles.get() > 0);
		assertEquals(0, spillFiles(local));
		LocalJobs.assertSortedPartitions(dir, input, 2);
	}

	private static int spillFiles(File local) {
		try (Stream<Path> files = Files.walk(local.toPath())) {
			return (int) files.filter(Files::isRegularFile).count();
		} catch (Exception e) {
			return 0; // not created yet, or a file removed while walking
		}
	}

	@Test
	public void simplePoolSpills() throws Exception {
		spillsAndSorts("SimpleDataPool");
	}

	@Test
	public void priorityPoolSpills() throws Exception {
		spillsAndSorts("PriorityDataPool");
	}
}
