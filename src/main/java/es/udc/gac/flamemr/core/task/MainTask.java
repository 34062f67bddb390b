/*
 * Drives one worker through the job in phases that run in strict order, because each runOperations
 * call blocks until all of its operations end. A network service thread is started first and
 * receives shuffled data into the reduce side's merge structure. Map operations then run on a
 * fixed thread pool. When the job has reduces, copy-send operations ship the map output, a barrier
 * is reached, and the reduce operations read from the merge structure. The run ends by stopping
 * the service, closing the data pool and logging the operation report.
 */
package es.udc.gac.flamemr.core.task;

import es.udc.gac.flamemr.core.conf.AbstractConfiguration;
import es.udc.gac.flamemr.core.conf.MapperConf;
import es.udc.gac.flamemr.core.conf.ReducerConf;
import es.udc.gac.flamemr.core.data.structure.DataStructure;
import es.udc.gac.flamemr.core.task.operation.Operation;
import es.udc.gac.flamemr.core.task.operation.OperationFactory;
import es.udc.gac.flamemr.core.task.operation.OperationInfo;
import es.udc.gac.flamemr.core.task.operation.OperationType;
import es.udc.gac.flamemr.core.task.operation.PullAndPushOperationFactory;
import es.udc.gac.flamemr.io.net.NetworkManagerFactory;
import es.udc.gac.flamemr.io.net.NetworkService;
import es.udc.gac.flamemr.merge.MergeDataStructure;
import es.udc.gac.flamemr.shuffle.ShuffleOutputDataStructure;
import es.udc.gac.flamemr.shuffle.ShuffleOutputFormat;
import es.udc.gac.flamemr.util.FailedTaskException;
import es.udc.gac.flamemr.util.FlameMRException;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.util.ExitUtil;

/**
 * The worker's job: map its splits, shuffle the map output to the workers that own each
 * partition, wait until every worker has received all data, and reduce its own partitions.
 */
public class MainTask {

	private static final Log LOG = LogFactory.getLog(MainTask.class);

	private static final String MAPCLASSPROPERTY = "mapreduce.job.map.class";
	private static final String REDUCECLASSPROPERTY = "mapreduce.job.reduce.class";
	private static final String MAPOUTPUTFORMATPROPERTY = "Mapper.OutputFormat.class";

	/**
	 * A failure in a background thread ends the worker instead of leaving it waiting.
	 */
	public static final Thread.UncaughtExceptionHandler UNCAUGHT_EXCEPTION_HANDLER = new Thread.UncaughtExceptionHandler() {
		@Override
		public void uncaughtException(Thread t, Throwable e) {
			LOG.fatal("Uncaught exception in " + t, e);
			// ExitUtil.terminate ends the process with status 1 and passes on the cause.
			ExitUtil.terminate(1, e);
		}
	};

	private final AbstractConfiguration conf;

	public MainTask(AbstractConfiguration conf) {
		this.conf = conf;
	}

	public void run() throws IOException, InterruptedException, ExecutionException, FlameMRException {
		AbstractConfiguration mapConf = new MapperConf(conf);
		AbstractConfiguration reduceConf = new ReducerConf(conf);
		// An unset reduce count means one reduce, as in Configuration.
		boolean reduces = conf.getInt("mapreduce.job.reduces", 1) > 0;
		// Map output is shuffled in the shuffle layout unless the job names its own format; a
		// map-only job falls back to the job's output format.
		if (reduces && conf.get(MAPOUTPUTFORMATPROPERTY) == null)
			conf.set(MAPOUTPUTFORMATPROPERTY, ShuffleOutputFormat.class.getName());

		// Built before the service starts, so data arriving from faster workers already has
		// somewhere to go.
		MergeDataStructure mergeStructure = reduceConf.getDataStructureFactory().newMergeStructure();
		NetworkService service = new NetworkService(reduceConf, mergeStructure, conf.thisWorker(),
				conf.debug());
		Thread serviceThread = new Thread(service, "NetworkService");
		serviceThread.setUncaughtExceptionHandler(UNCAUGHT_EXCEPTION_HANDLER);
		serviceThread.start();

		// getNumberOfThreads must already be positive, because a fixed pool of 0 threads makes
		// newFixedThreadPool throw IllegalArgumentException.
		ExecutorService executor = Executors.newFixedThreadPool(conf.getNumberOfThreads());
		try {
			DataStructure inputStructure = mapConf.getDataStructureFactory().newInputStructure();
			// With reduces, the map output stays in memory to be shuffled; in a map-only job it is
			// written straight to the job output.
			DataStructure mapOutputStructure = reduces
					? mapConf.getDataStructureFactory().newMemoryStructure()
					: mapConf.getDataStructureFactory().newOutputStructure();
			runOperations(executor, PullAndPushOperationFactory.newOperationFactory(mapConf,
					OperationType.MAP, MAPCLASSPROPERTY, inputStructure, mapOutputStructure));
			inputStructure.close();
			if (reduces) {
				// Identity operations hand each map output chunk on to be sorted and sent.
				DataStructure shuffleStructure = new ShuffleOutputDataStructure().init(mapConf);
				runOperations(executor, PullAndPushOperationFactory.newOperationFactory(mapConf,
						OperationType.COPY_SEND, mapOutputStructure, shuffleStructure));
				shuffleStructure.close();
			}
			mapOutputStructure.close();

			if (reduces) {
				// Reduce must not start until the merge structure holds every worker's data, so
				// this waits on all workers.
				NetworkManagerFactory.newNetworkManager(conf).barrier();
				DataStructure reduceOutputStructure = reduceConf.getDataStructureFactory()
						.newOutputStructure();
				runOperations(executor, PullAndPushOperationFactory.newOperationFactory(
						reduceConf, OperationType.REDUCE, REDUCECLASSPROPERTY, mergeStructure,
						reduceOutputStructure));
				mergeStructure.close();
				reduceOutputStructure.close();
			}
		} finally {
			// Shutting down in finally stops the pool's idle threads even when a phase fails.
			executor.shutdown();
		}
		service.stop();
		conf.getDataChunkPool().close();
		LOG.info("Operation report:\n" + OperationReporter.newOperationReporter(conf));
	}

	/**
	 * Runs every operation of the factory and fails when any of them failed.
	 */
	private void runOperations(ExecutorService executor, OperationFactory factory)
			throws FlameMRException, InterruptedException, ExecutionException {
		List<Operation> operations = factory.allOperations();
		// invokeAll returns only after all operations end; get rethrows an operation's exception
		// as ExecutionException, and the first nonzero result in list order fails the phase.
		for (Future<OperationInfo> result : executor.invokeAll(operations)) {
			if (result.get().getResult() != 0) {
				throw new FailedTaskException("Failed operation " + result.get().getType());
			}
		}
	}
}
