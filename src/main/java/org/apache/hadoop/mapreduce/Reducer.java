package org.apache.hadoop.mapreduce;

import es.udc.gac.flamemr.core.conf.AbstractConfiguration;
import es.udc.gac.flamemr.core.data.chunk.DataChunk;
import es.udc.gac.flamemr.core.data.record.IterableRecordReader;
import es.udc.gac.flamemr.core.data.record.PipelinedRecordWriter;
import es.udc.gac.flamemr.core.data.record.RecordReader;
import es.udc.gac.flamemr.core.data.structure.DataStructure;
import es.udc.gac.flamemr.core.task.OperationReporter;
import es.udc.gac.flamemr.core.task.operation.Operation;
import es.udc.gac.flamemr.core.task.operation.OperationInfo;
import es.udc.gac.flamemr.core.task.operation.OperationType;
import es.udc.gac.flamemr.core.task.operation.PullAndPushOperation;
import es.udc.gac.flamemr.util.FailedOperationException;
import es.udc.gac.flamemr.util.FlameMRException;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.conf.Configuration;

/**
 * Base class of MapReduce reducers.
 * <p>
 * Reduces a set of intermediate values which share a key to a smaller set of
 * values.
 * @param <KEYIN> the input key class
 * @param <VALUEIN> the input value class
 * @param <KEYOUT> the output key class
 * @param <VALUEOUT> the output value class
 */
public class Reducer<KEYIN, VALUEIN, KEYOUT, VALUEOUT>
		extends PullAndPushOperation {

	/**
	 * One Context per input chunk. Its reader yields one key at a time together with that key's
	 * values.
	 */
	public class Context {

		private PipelinedRecordWriter<KEYOUT, VALUEOUT> recordWriter;

		private IterableRecordReader<KEYIN, VALUEIN> iterableRecordReader;

		private Counters counters;

		@SuppressWarnings("unchecked")
		Context(DataChunk inputChunk) throws FlameMRException {
			// The plain reader from the input format is only used to obtain the grouping reader
			// below.
			RecordReader<?, ?> recordReader;

			recordReader = conf.getInputFormat()
					.getRecordReader(conf, inputChunk);
			recordWriter = conf.getRecordWriterFactory()
					.newPipelinedRecordWriter(type, outputStructure);
			recordWriter.open();
			// Output is tagged with the input chunk's absolute and relative partition numbers, so
			// this must follow open.
			recordWriter.setPartition(inputChunk.getAbsolutePartition(),
					inputChunk.getRelativePartition());
			iterableRecordReader = (IterableRecordReader<KEYIN, VALUEIN>)
					recordReader.getIterableRecordReader(conf);
			counters = conf.getCounters();
		}

		/**
		 * A checked FlameMRException is rethrown wrapped in FailedOperationException, because
		 * reduce declares only IOException and InterruptedException.
		 */
		public void write(KEYOUT key, VALUEOUT value) {
			try {
				recordWriter.write(key, value);
			} catch (FlameMRException e) {
				throw new FailedOperationException("Exception when writing"
						+ " record to " + recordWriter, e);
			}
		}

		public boolean nextKey() throws FlameMRException {
			return iterableRecordReader.nextKey();
		}

		public KEYIN getCurrentKey() {
			return iterableRecordReader.getCurrentKey();
		}

		public Iterable<VALUEIN> getCurrentValues() {
			return iterableRecordReader.getCurrentValues();
		}

		public long getWrittenBytes() {
			return recordWriter.getWrittenBytes();
		}

		/**
		 * This closes the writer, so call it once, after the last write.
		 */
		public List<DataChunk> getOutput() throws FlameMRException {
			return recordWriter.close();
		}

		public Counter getCounter(Enum<?> key) {
			return counters.findCounter(key);
		}

		public Configuration getConfiguration() {
			return conf.getConfiguration();
		}

	}

	@Override
	public Operation init(DataStructure inputStructure,
			DataStructure outputStructure, OperationType type,
			AbstractConfiguration conf) throws FlameMRException {
		super.init(inputStructure, outputStructure, type, conf);
		return this;
	}

	@Override
	protected List<DataChunk> operate(DataChunk inputChunk)
			throws FlameMRException, IOException, InterruptedException {

		OperationInfo reduceOp = new OperationInfo(OperationType.REDUCE);
		reduceOp.started();

		Context context = new Context(inputChunk);

		// setup runs before the try, so cleanup is skipped if setup throws. If reduce throws,
		// cleanup runs and the exception bypasses the close and the report.
		setup(context);
		try {
			while (context.nextKey()) {
				KEYIN currentKey = context.getCurrentKey();
				Iterable<VALUEIN> values = context.getCurrentValues();
				reduce(currentKey, values, context);
			}
		} finally {
			cleanup(context);
		}

		// The writer is closed after cleanup, so records written in cleanup are kept.
		List<DataChunk> outputChunks = context.getOutput();

		reduceOp.finished();
		reduceOp.setInputBytes(inputChunk.getTotalLen());
		reduceOp.setOutputBytes(context.getWrittenBytes());
		OperationReporter
			.newOperationReporter(conf).record(reduceOp);

		return outputChunks;
	}

	/**
	 * Setup initialization procedure to be run before reducing the input
	 * partition.
	 * @param context the context
	 */
	protected void setup(Context context) throws IOException,
			InterruptedException {
	}

	/**
	 * MapReduce users should override this method to implement their reducing
	 * operation.
	 * This default implementation simply writes each input pair with no
	 * modification.
	 * @param key the input key
	 * @param values the input values
	 * @param context the context
	 * @throws IOException if an I/O error occurred
	 * @throws InterruptedException if the thread is interrupted
	 */
	protected void reduce(KEYIN key, Iterable<VALUEIN> values, Context context)
			throws IOException, InterruptedException {
		// Identity reduce: it writes one record per value, repeating the key each time. The casts
		// are unchecked.
		for (VALUEIN value : values) {
			context.write((KEYOUT) key, (VALUEOUT) value);
		}
	}

	/**
	 * Cleanup finalization procedure to be run after reducing the input
	 * partition.
	 * @param context the context
	 */
	protected void cleanup(Context context) throws IOException,
			InterruptedException {
	}

	@Override
	public String toString() {
		return "Reducer(" + super.toString() + ")";
	}

}
