package org.apache.hadoop.mapreduce;

import es.udc.gac.flamemr.core.conf.AbstractConfiguration;
import es.udc.gac.flamemr.core.data.chunk.DataChunk;
import es.udc.gac.flamemr.core.data.record.RecordReader;
import es.udc.gac.flamemr.core.data.record.StatefulRecordWriter;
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
 * Base class of MapReduce mappers.
 * <p>
 * Maps input key/value pairs to a set of intermediate key/value pairs. Maps are
 * the individual tasks which transform input records into intermediate records.
 * @param <KEYIN> the input key class
 * @param <VALUEIN> the input value class
 * @param <KEYOUT> the output key class
 * @param <VALUEOUT> the output value class
 */
public class Mapper<KEYIN, VALUEIN, KEYOUT, VALUEOUT> extends PullAndPushOperation {

	/**
	 * One Context is built per input chunk. As an inner class it reads the enclosing operation's
	 * conf, type and outputStructure, so it is only valid after init has run.
	 */
	public class Context {

		private RecordReader<KEYIN, VALUEIN> recordReader;

		private StatefulRecordWriter<KEYOUT, VALUEOUT> outputWriter;

		private Counters counters;

		@SuppressWarnings("unchecked")
		Context(DataChunk inputChunk) throws FlameMRException {
			// Unchecked cast: the configured input format must produce readers whose key and value
			// types match KEYIN and VALUEIN, or map fails when it uses them.
			recordReader = (RecordReader<KEYIN, VALUEIN>)
					conf.getInputFormat().getRecordReader(conf, inputChunk);
			outputWriter = conf.getRecordWriterFactory()
					.newPartitionedRecordWriter(type, outputStructure);
			// The writer is opened here and stays open until getOutputChunks closes it, so writes
			// are only valid between those two points.
			outputWriter.open();
			counters = conf.getCounters();
		}

		public Configuration getConfiguration() {
			return conf.getConfiguration();
		}

		/**
		 * map declares only IOException and InterruptedException, so a checked FlameMRException
		 * from the writer is rethrown wrapped in FailedOperationException.
		 */
		public void write(KEYOUT key, VALUEOUT value) {
			try {
				outputWriter.write(key, value);
			} catch (FlameMRException e) {
				throw new FailedOperationException("Exception when writing"
						+ " record to " + outputWriter, e);
			}
		}

		public boolean nextKeyValue() throws FlameMRException {
			return recordReader.nextKeyValue();
		}

		public KEYIN getCurrentKey() {
			return recordReader.getCurrentKey();
		}

		public VALUEIN getCurrentValue() {
			return recordReader.getCurrentValue();
		}

		public Counter getCounter(Enum<?> key) {
			return counters.findCounter(key);
		}

		public long getWrittenBytes() {
			return outputWriter.getWrittenBytes();
		}

		/**
		 * This closes the writer, so call it once, after the last write.
		 */
		public List<DataChunk> getOutputChunks() throws FlameMRException {
			return outputWriter.close();
		}

	}

	@Override
	public Operation init(DataStructure inputStructure,
			DataStructure outputStructure, OperationType type,
			AbstractConfiguration conf) throws FlameMRException {
		// Returns this so init can be chained.
		super.init(inputStructure, outputStructure, type, conf);
		return this;
	}

	@Override
	protected List<DataChunk> operate(DataChunk inputChunk)
			throws FlameMRException, IOException, InterruptedException {

		OperationInfo mapOp = new OperationInfo(OperationType.MAP);
		mapOp.started();

		Context context = new Context(inputChunk);

		// setup runs before the try, so cleanup is not called if setup throws. cleanup does run if
		// map throws, and the exception then propagates past the close and the report below.
		setup(context);
		try {
			while (context.nextKeyValue()) {
				map(context.getCurrentKey(), context.getCurrentValue(), context);
			}
		} finally {
			cleanup(context);
		}

		// The writer is closed after cleanup, so records written in cleanup are included in the
		// output chunks.
		List<DataChunk> outputChunks = context.getOutputChunks();

		mapOp.finished();
		// Input size is the chunk's total length, and output size is what the writer counted.
		mapOp.setInputBytes(inputChunk.getTotalLen());
		mapOp.setOutputBytes(context.getWrittenBytes());
		OperationReporter
			.newOperationReporter(conf).record(mapOp);

		return outputChunks;
	}

	/**
	 * Setup initialization procedure to be run before mapping input chunk.
	 * @param context the context
	 */
	protected void setup(Context context) {
	}

	/**
	 * MapReduce users should override this method to implement their mapping
	 * operation.
	 * It is called once for each key/value pair in the input chunk.
	 * This default implementation simply writes each input pair with no
	 * modification.
	 * @param key the input key
	 * @param value the input value
	 * @param context the context 
	 * @throws IOException if an I/O error occurred
	 * @throws InterruptedException if the thread is interrupted
	 */
	protected void map(KEYIN key, VALUEIN value, Context context)
			throws IOException, InterruptedException {
		// These casts are unchecked, so a type mismatch shows up only later, where the record is
		// used as KEYOUT or VALUEOUT.
		context.write((KEYOUT) key, (VALUEOUT) value);
	}

	/**
	 * Cleanup finalization procedure to be run after mapping input chunk.
	 * @param context the context
	 */
	protected void cleanup(Context context) {
	}

	@Override
	public String toString() {
		return "Mapper(" + super.toString() + ")";
	}

}
