/*
 * Starts Worker.main in a separate JVM with this test's class path and checks that it exits with
 * code 1 and prints the expected message. Each missing option is checked once, and a configuration
 * file is checked twice with unusable environment values. assertRefused builds the command, adds
 * the environment pairs, waits for the process, then reads its combined output from a log file.
 */
package es.udc.gac.flamemr.yarn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The checks Worker.main makes on its command line and environment end it with exit code 1.
 */
public class WorkerChecksTest {

	/**
	 * Three flag and value pairs; removing one pair leaves the other two, so each run lacks
	 * exactly one option.
	 */
	private static final List<String> OPTIONS = Arrays.asList("-worker_memory", "64",
			"-worker_cores", "1", "-num_workers", "1");

	/**
	 * Runs a worker and checks that it ended with exit code 1 and the given message.
	 */
	private static void assertRefused(String message, List<String> args, String... env)
			throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), Worker.class.getName()));
		command.addAll(args);
		// Each call redirects into the same file and replaces the output of the run before.
		File log = new File("target/worker-checks.log");
		ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true)
				.redirectOutput(log);
		Map<String, String> environment = pb.environment();
		// env holds names and values in turn, so its length must be even.
		for (int i = 0; i < env.length; i += 2)
			environment.put(env[i], env[i + 1]);
		Process process = pb.start();
		// waitFor returns after 60 seconds even if the worker still runs, and exitValue then
		// throws IllegalThreadStateException.
		process.waitFor(60, TimeUnit.SECONDS);
		assertEquals(args.toString(), 1, process.exitValue());
		String output = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		assertTrue(output, output.contains(message));
	}

	@Test
	public void eachMissingRequiredOptionEndsTheWorker() throws Exception {
		String[] messages = { "No worker memory specified", "No worker cores specified",
				"No number of workers specified" };
		for (int i = 0; i < OPTIONS.size(); i += 2) {
			List<String> args = new ArrayList<String>(OPTIONS);
			// i = 0, 2, 4 removes memory, cores and then the number of workers, matching
			// messages[i / 2].
			args.subList(i, i + 2).clear();
			assertRefused(messages[i / 2], args);
		}
	}

	@Test
	public void configurationFileWithoutLengthOrTimestampEndsTheWorker() throws Exception {
		String file = new File("pom.xml").getAbsolutePath();
		String message = "Illegal values in env for configuration file path";
		// The first run gives a timestamp but no length; the second gives a length but a timestamp
		// of 0.
		assertRefused(message, OPTIONS, FlameMRConstants.CONFFILELOCATION, file,
				FlameMRConstants.CONFFILETIMESTAMP, "1000");
		assertRefused(message, OPTIONS, FlameMRConstants.CONFFILELOCATION, file,
				FlameMRConstants.CONFFILETIMESTAMP, "0", FlameMRConstants.CONFFILELEN, "100");
	}
}
