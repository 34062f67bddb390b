// STAND-IN for YARN and the job's application master (hosts, not rebuilt): see the class comment.
package es.udc.gac.flamemr.yarn;

import es.udc.gac.flamemr.core.conf.AbstractConfiguration;
import es.udc.gac.flamemr.core.conf.Configuration;
import es.udc.gac.flamemr.core.conf.ConfigurationProperties;
import es.udc.gac.flamemr.io.FileSystemUtils;
import es.udc.gac.flamemr.io.input.InputAllocator;
import es.udc.gac.flamemr.io.input.InputSplit;
import es.udc.gac.flamemr.io.net.NetworkService;
import es.udc.gac.flamemr.io.output.FileUtils;
import es.udc.gac.flamemr.util.AffinityAllocator;
import es.udc.gac.flamemr.util.WorkerProxy;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.yarn.conf.YarnConfiguration;

/**
 * STAND-IN for YARN and the job's application master, which are hosts and are not rebuilt here.
 * It does their part on this machine only, on 127.0.0.1: it computes and allocates the splits,
 * writes the job, splits and workers files, starts N Worker JVMs with the environment a
 * container gets, receives their counters as the application master and prints the sums. When a
 * worker fails, it ends the others at once.
 * <p>
 * Usage: LocalApplicationMaster JOBCONF.xml N
 */
public class LocalApplicationMaster {

	private static final String HOST = "127.0.0.1";

	private static final Random RANDOM = new Random();
	private static final Set<Integer> PORTS = new HashSet<Integer>();

	public static void main(String[] args) throws Exception {
		System.exit(run(args[0], Integer.parseInt(args[1])));
	}

	/**
	 * Runs the job on n local workers and returns 0, or the first failing worker's exit code.
	 */
	public static int run(String jobFile, int n) throws Exception {
		AbstractConfiguration conf = new Configuration(new YarnConfiguration());
		conf.loadProperties(jobFile);
		String dir = conf.get(ConfigurationProperties.WORKING_DIR);
		File workDir = dir == null ? Files.createTempDirectory("job").toFile()
				: new File(dir).getAbsoluteFile();
		workDir.mkdirs();

		List<WorkerProxy> workers = new ArrayList<WorkerProxy>();
		for (int i = 0; i < n; i++) {
			WorkerProxy worker = new WorkerProxy(i);
			worker.setHost(HOST);
			worker.setPort(freePort());
			worker.setContainerId("container_" + worker.getIdString());
			workers.add(worker);
		}
		WorkerProxy appMaster = new WorkerProxy("appmaster", -1);
		appMaster.setHost(HOST);
		appMaster.setPort(freePort());
		conf.setWorkerProxies(workers, appMaster);
		AffinityAllocator.allocateAffinity(conf, workers);

		conf.getOutputFormat().checkOutputSpecs(Job.getInstance(conf.getConfiguration()));
		List<InputSplit> splits = ((FileInputFormat<?, ?>) conf.getInputFormat()).getSplits(conf);
		InputAllocator allocator = new InputAllocator(splits, n);
		allocator.allocateInputs(new ArrayList<WorkerProxy>(workers));

		File confFile = new File(workDir, "job.xml");
		conf.storeProperties(new Path(confFile.toURI()));
		File workersFile = new File(workDir, "workers");
		FileSystemUtils.writeWritablesFile(conf, workers, new Path(workersFile.toURI()));

		NetworkService service = new NetworkService(conf, null, appMaster, conf.debug());
		Thread serviceThread = new Thread(service, "AppMasterService");
		serviceThread.start();

		List<Process> processes = new ArrayList<Process>();
		for (WorkerProxy worker : workers) {
			File splitsFile = new File(workDir, "splits_" + worker.getIdString());
			FileSystemUtils.writeWritablesFile(conf,
					allocator.getInputLocations(worker.getWorkerName()),
					new Path(splitsFile.toURI()));
			File logDir = new File(workDir, "logs/" + worker.getWorkerName());
			File localDir = new File(workDir, "local/" + worker.getWorkerName());
			logDir.mkdirs();
			localDir.mkdirs();
			int memory = conf.getInt(ConfigurationProperties.CONTAINERMEMORY, 1024);
			ProcessBuilder pb = new ProcessBuilder(
					new File(System.getProperty("java.home"), "bin/java").getPath(),
					"-cp", System.getProperty("java.class.path"),
					Worker.class.getName(), "-worker_memory", String.valueOf(memory),
					"-worker_cores",
					conf.get(ConfigurationProperties.CONTAINERVIRTUALCORES, "1"),
					"-num_workers", String.valueOf(n));
			if (conf.debug())
				pb.command().add("-debug");
			Map<String, String> env = pb.environment();
			putFile(env, confFile, FlameMRConstants.CONFFILELOCATION,
					FlameMRConstants.CONFFILETIMESTAMP, FlameMRConstants.CONFFILELEN);
			putFile(env, splitsFile, FlameMRConstants.SPLITSFILELOCATION,
					FlameMRConstants.SPLITSFILETIMESTAMP, FlameMRConstants.SPLITSFILELEN);
			putFile(env, workersFile, FlameMRConstants.WORKERSFILELOCATION,
					FlameMRConstants.WORKERSFILETIMESTAMP, FlameMRConstants.WORKERSFILELEN);
			env.put(FlameMRConstants.WORKERID, String.valueOf(worker.getId()));
			env.put(FlameMRConstants.WORKERLOCALDIR, localDir.getPath());
			env.put(FlameMRConstants.CLIENTHOSTNAME, HOST);
			env.put(FlameMRConstants.CLIENTPORT, String.valueOf(appMaster.getPort()));
			env.put("LOG_DIRS", logDir.getPath());
			pb.redirectErrorStream(true);
			pb.redirectOutput(new File(logDir, "worker.log"));
			processes.add(pb.start());
		}

		// As YARN's application master does, the first worker that fails ends the others.
		int result = 0;
		while (result == 0 && !processes.isEmpty()) {
			Process process = processes.remove(0);
			if (process.waitFor(100, TimeUnit.MILLISECONDS))
				result = process.exitValue();
			else
				processes.add(process);
		}
		for (Process process : processes)
			process.destroyForcibly().waitFor();
		// Counters a worker sent just before it exited may still wait in the service's socket.
		Thread.sleep(1000);
		service.stop();
		System.out.println(conf.getCounters());
		if (result == 0)
			FileUtils.writeSuccessFile(conf);
		System.out.println("Job " + (result == 0 ? "succeeded" : "failed with exit code "
				+ result) + "; logs in " + workDir + "/logs");
		return result;
	}

	private static void putFile(Map<String, String> env, File file, String location,
			String timestamp, String len) {
		env.put(location, file.getPath());
		env.put(timestamp, String.valueOf(file.lastModified()));
		env.put(len, String.valueOf(file.length()));
	}

	/**
	 * A free port below the usual ephemeral range (32768 and up), so that no connection a worker
	 * opens takes it before its owner binds it.
	 */
	private static int freePort() {
		while (true) {
			int port = 20000 + RANDOM.nextInt(12000);
			try (ServerSocket socket = new ServerSocket(port)) {
				if (PORTS.add(port))
					return port;
			} catch (IOException e) {
				// taken: try another
			}
		}
	}
}
