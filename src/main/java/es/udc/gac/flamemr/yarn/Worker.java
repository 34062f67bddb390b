/*
 * Runs one Flame-MR worker process inside a YARN container. main builds a Worker, and init reads
 * three mandatory command-line options and several environment variables into the shared conf
 * field. run then executes a MainTask from that configuration, bracketed by optional jstat and
 * pidstat profilers, and finish sends counters to the application master and closes a network
 * manager. Every step reads conf, so init must run first; the process exits with 0 on success, 2
 * when finish reports failure and 1 on any throwable.
 */
package es.udc.gac.flamemr.yarn;

import es.udc.gac.flamemr.core.conf.AbstractConfiguration;
import es.udc.gac.flamemr.core.task.MainTask;
import es.udc.gac.flamemr.io.FlameMRIOException;
import es.udc.gac.flamemr.io.net.NetworkManagerFactory;
import es.udc.gac.flamemr.util.FailedOperationException;
import es.udc.gac.flamemr.util.FlameMRException;
import es.udc.gac.flamemr.util.InstanceCreationException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import es.udc.gac.flamemr.core.conf.Configuration;
import org.apache.hadoop.util.ExitUtil;
import org.apache.hadoop.yarn.conf.YarnConfiguration;
import org.apache.log4j.LogManager;

public class Worker {

    /**
     * These property keys hold the command-line values in conf so that later code reads them from
     * the configuration rather than from the arguments.
     */
    private static final String WORKERMEMORYPROPERTY = "Worker.memory";

    private static final String WORKERCORESPROPERTY = "Worker.cores";

    private static final String NUMWORKERSPROPERTY = "Workers.number";

    private static final String WORKERLOCALDIRPROPERTY = "worker.local.directory";

    private static final Log LOG = LogFactory.getLog(Worker.class);

    /**
     * Variable configuration object.
     */
    private AbstractConfiguration conf = new Configuration(new YarnConfiguration());

    /**
     * The running jstat process.
     */
    private Process jstatProcess;

    /**
     * The running pidstat process.
     */
    private Process pidstatProcess;

    /**
     * Entry point of a Flame-MR YARN worker.
     *
     * @param args Command line arguments for the task.
     */
    public static void main(String[] args) {
        // Decides between exit status 0 and 2 once run and finish return normally.
        boolean result = false;
        try {
            Worker worker = new Worker();
            LOG.info("Initializing Worker");
            boolean doRun = worker.init(args);
            LOG.info("Initialized worker with configuration " + worker.conf);
            // A false return from init ends the process with status 0 without running the task.
            if (!doRun) {
                System.exit(0);
            }
            worker.run();
            result = worker.finish();
        } catch (Throwable t) {
            // Any throwable, including the IllegalArgumentException for a missing option or a
            // NumberFormatException from an environment value, ends the process with status 1.
            LOG.fatal("Error running Worker", t);
            //Flush the logs before terminating
            LogManager.shutdown();
            ExitUtil.terminate(1, t);
        }
        if (result) {
            LOG.info("Worker completed successfully. Exiting");
            System.exit(0);
        } else {
            LOG.info("Worker failed. Exiting");
            System.exit(2);
        }
    }

    public Worker() throws FileNotFoundException, IOException {
    }

    /**
     * Stores the mandatory options in conf, throwing IllegalArgumentException for each one that is
     * absent, and then overlays settings taken from environment variables; the debug flag only
     * turns debug on and never off.
     */
    private boolean init(String[] args) throws ParseException, FlameMRIOException, InstanceCreationException, FileNotFoundException, IOException {
        Options opts = new Options();
        opts.addOption("worker_memory", true, "Worker memory");
        opts.addOption("worker_cores", true, "Worker cores");
        opts.addOption("num_workers", true, "Workers");
        opts.addOption("debug", false, "Debug flag");
        opts.addOption("profile", false, "Profile flag");

        // GnuParser throws ParseException for an unrecognised option or an option that is missing
        // its value.
        CommandLine cliParser = new GnuParser().parse(opts, args);

        if (!cliParser.hasOption("worker_memory")) {
            throw new IllegalArgumentException("No worker memory specified");
        }
        String workerMemory = cliParser.getOptionValue("worker_memory");
        conf.set(WORKERMEMORYPROPERTY, workerMemory);
        if (!cliParser.hasOption("worker_cores")) {
            throw new IllegalArgumentException("No worker cores specified");
        }
        String workerCores = cliParser.getOptionValue("worker_cores");
        conf.set(WORKERCORESPROPERTY, workerCores);
        // Runs right after Worker.cores is stored and before any configuration file from the
        // environment is loaded.
        conf.updateNumberOfThreads();
        if (!cliParser.hasOption("num_workers")) {
            throw new IllegalArgumentException("No number of workers specified");
        }
        String numWorkers = cliParser.getOptionValue("num_workers");
        conf.set(NUMWORKERSPROPERTY, numWorkers);
        if (cliParser.hasOption("debug")) {
            conf.setDebug(true);
        }

        Map<String, String> envs = System.getenv();

        if (envs.containsKey(FlameMRConstants.CONFFILELOCATION)) {
            String FlameMRConfFileLocation = envs.get(FlameMRConstants.CONFFILELOCATION);
            // A missing timestamp or length key stays 0, which the check below rejects whenever
            // the location is non-empty.
            long FlameMRConfFileTimestamp = 0;
            long FlameMRConfFileLen = 0;

            if (envs.containsKey(FlameMRConstants.CONFFILETIMESTAMP)) {
                FlameMRConfFileTimestamp = Long.parseLong(envs.get(FlameMRConstants.CONFFILETIMESTAMP));
            }
            if (envs.containsKey(FlameMRConstants.CONFFILELEN)) {
                FlameMRConfFileLen = Long.parseLong(envs.get(FlameMRConstants.CONFFILELEN));
            }

            // For example, location /tmp/job.conf with timestamp 0 and length 512 fails; the check
            // is skipped only when the location string is empty.
            if (!FlameMRConfFileLocation.isEmpty()
                    && (FlameMRConfFileTimestamp <= 0
                    || FlameMRConfFileLen <= 0)) {
                LOG.error("Illegal values in env for configuration file path"
                        + ", path=" + FlameMRConfFileLocation
                        + ", len=" + FlameMRConfFileLen
                        + ", timestamp=" + FlameMRConfFileTimestamp);
                throw new IllegalArgumentException("Illegal values in env for configuration file path");
            }

            // The properties load only after the command-line values have been set in conf.
            conf.loadProperties(FlameMRConfFileLocation);
        }

        if (envs.containsKey(FlameMRConstants.SPLITSFILELOCATION)) {
            String FlameMRSplitsFileLocation = envs.get(FlameMRConstants.SPLITSFILELOCATION);
            long FlameMRSplitsFileTimestamp = 0;
            long FlameMRSplitsFileLen = 0;

            if (envs.containsKey(FlameMRConstants.SPLITSFILETIMESTAMP)) {
                FlameMRSplitsFileTimestamp = Long.parseLong(envs.get(FlameMRConstants.SPLITSFILETIMESTAMP));
            }
            if (envs.containsKey(FlameMRConstants.SPLITSFILELEN)) {
                FlameMRSplitsFileLen = Long.parseLong(envs.get(FlameMRConstants.SPLITSFILELEN));
            }

            // Uses the same rule as the configuration file, applied to the splits file values.
            if (!FlameMRSplitsFileLocation.isEmpty()
                    && (FlameMRSplitsFileTimestamp <= 0
                    || FlameMRSplitsFileLen <= 0)) {
                LOG.error("Illegal values in env for shell script path"
                        + ", path=" + FlameMRSplitsFileLocation
                        + ", len=" + FlameMRSplitsFileLen
                        + ", timestamp=" + FlameMRSplitsFileTimestamp);
                throw new IllegalArgumentException("Illegal values in env for shell script path");
            }

            // Only the location is passed on; the timestamp and length serve solely for the check
            // above.
            conf.setSplitsFile(FlameMRSplitsFileLocation);
        }

        if (envs.containsKey(FlameMRConstants.WORKERID)) {
            String workerId = envs.get(FlameMRConstants.WORKERID);
            // A non-numeric id makes parseInt throw NumberFormatException, which reaches main.
            conf.setWorkerId(Integer.parseInt(workerId));
        }
        
        if (envs.containsKey(FlameMRConstants.WORKERLOCALDIR)) {
            String workerLocalDir = envs.get(FlameMRConstants.WORKERLOCALDIR);
            conf.set(WORKERLOCALDIRPROPERTY, workerLocalDir);
        }

        if (envs.containsKey(FlameMRConstants.WORKERSFILELOCATION)) {
            String FlameMRWorkersFileLocation = envs.get(FlameMRConstants.WORKERSFILELOCATION);
            long FlameMRWorkersFileTimestamp = 0;
            long FlameMRWorkersFileLen = 0;

            if (envs.containsKey(FlameMRConstants.WORKERSFILETIMESTAMP)) {
                FlameMRWorkersFileTimestamp = Long.parseLong(envs.get(FlameMRConstants.WORKERSFILETIMESTAMP));
            }
            if (envs.containsKey(FlameMRConstants.WORKERSFILELEN)) {
                FlameMRWorkersFileLen = Long.parseLong(envs.get(FlameMRConstants.WORKERSFILELEN));
            }

            // Uses the same rule again, applied to the workers file values.
            if (!FlameMRWorkersFileLocation.isEmpty()
                    && (FlameMRWorkersFileTimestamp <= 0
                    || FlameMRWorkersFileLen <= 0)) {
                LOG.error("Illegal values in env for shell script path"
                        + ", path=" + FlameMRWorkersFileLocation
                        + ", len=" + FlameMRWorkersFileLen
                        + ", timestamp=" + FlameMRWorkersFileTimestamp);
                throw new IllegalArgumentException("Illegal values in env for shell script path");
            }

            conf.setWorkersFile(FlameMRWorkersFileLocation);
        }

        return true;
    }

    /**
     * Sends the collected counters to the application master proxy, then closes the network
     * manager that NetworkManagerFactory builds from conf.
     */
    private boolean finish() throws InstanceCreationException, FlameMRIOException, FlameMRException {
        conf.getCounters().sendCounters(conf.getAppMasterProxy());
        NetworkManagerFactory.newNetworkManager(conf).close();
        return true;
    }

    private void run() throws IOException, InterruptedException, ExecutionException, IllegalArgumentException, FlameMRException {
        // Profilers start before the MainTask is created, so their output covers the whole task.
        checkProfile();
        MainTask task = new MainTask(conf);
        task.run();
        finishProfile();
    }

    private void checkProfile() {
        // The single flag FlameMR.job.jstat, false by default, enables both jstat and pidstat.
        if (conf.getBoolean("FlameMR.job.jstat", false)) {
            try {
                // All profiling output goes to the directory named by the container's LOG_DIRS
                // variable.
                String logDir = System.getenv("LOG_DIRS");
                String processName = ManagementFactory.getRuntimeMXBean().getName();
                // The runtime name usually has the form pid@host, so the part before the @ is used
                // as the process id for both tools.
                String pid = processName.split("@")[0];
                // getStartTime is in milliseconds, so dividing by 1000 yields whole seconds; for
                // example 12345678 ms becomes 12345.
                Long jvmStartTime = ManagementFactory.getRuntimeMXBean().getStartTime()/1000;
                Path startTimeOutputFile = Paths.get(logDir+"/start_seconds");
                Files.write(startTimeOutputFile, Arrays.asList(jvmStartTime.toString()), Charset.forName("UTF-8"));
                // jstat -gc -t samples garbage-collection statistics with a timestamp column every
                // second, and -J-Xmx128m caps the heap of jstat's own JVM.
                ProcessBuilder pb = new ProcessBuilder("jstat", "-gc", "-t", "-J-Xmx128m", pid, "1s");
                File outputFile = new File(logDir + "/jstat.out");
                // Standard output and standard error share one file, so tool errors appear next to
                // the samples.
                pb.redirectOutput(outputFile);
                pb.redirectError(outputFile);

                // pidstat samples memory (-r) and CPU (-u) for this process once per second, with
                // -h putting each report on one line.
                ProcessBuilder pbpidstat = new ProcessBuilder("pidstat", "-ruh", "-p", pid, "-I", "1");
                File pidstatOutputFile = new File(logDir + "/pidstat.out");
                pbpidstat.redirectOutput(pidstatOutputFile);
                pbpidstat.redirectError(pidstatOutputFile);

                // Both process handles are kept in fields so that finishProfile can stop them.
                pidstatProcess = pbpidstat.start();
                jstatProcess = pb.start();
            } catch (IOException e) {
                // IOException is wrapped in FailedOperationException, which propagates out of run
                // to main.
                throw new FailedOperationException(e);
            }
        }

    }

    private void finishProfile() {
        // Re-reads the same flag, so the processes are destroyed only when checkProfile started
        // them.
        if (conf.getBoolean("FlameMR.job.jstat", false)) {
            jstatProcess.destroy();
            pidstatProcess.destroy();
        }

    }
}
