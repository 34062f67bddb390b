/*
 * Buffers output pairs per partition and turns each batch into a sorted, serialized chunk. A batch
 * is flushed when the next pair would push its serialized size past the pool buffer size. Flushing
 * sorts the batch with `VectorSortAlgorithm` and writes it into a new pool chunk sized exactly to
 * the batch, using the configured record writer. `init` must run before `open`, and `open` before
 * any `write`. `close` flushes every partition and returns all chunks grouped by partition in
 * ascending order.
 */
package es.udc.gac.flamemr.core.data.record;

import es.udc.gac.flamemr.core.conf.AbstractConfiguration;
import es.udc.gac.flamemr.core.data.chunk.DataBufferFactory;
import es.udc.gac.flamemr.core.data.chunk.DataChunk;
import es.udc.gac.flamemr.core.data.spill.DataPool;
import es.udc.gac.flamemr.core.task.OperationReporter;
import es.udc.gac.flamemr.core.task.operation.OperationInfo;
import es.udc.gac.flamemr.core.task.operation.OperationType;
import es.udc.gac.flamemr.io.BDType;
import es.udc.gac.flamemr.partition.Partitioner;
import es.udc.gac.flamemr.sort.VectorSortAlgorithm;
import es.udc.gac.flamemr.util.FlameMRException;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class VectorSortPartitionedRecordWriter<KEYOUT extends BDType, VALUEOUT extends BDType>
		extends StatefulRecordWriter<KEYOUT, VALUEOUT> {

	private RecordWriter<KEYOUT, VALUEOUT> recordWriter;
	private Partitioner<KEYOUT, VALUEOUT> partitioner;
	private DataPool dataChunkPool;
	private DataBufferFactory dataBufferFactory;
	private int nPartitions;
	/**
	 * Per partition: finished sorted chunks, pairs still waiting to be sorted, and the serialized
	 * byte count of those waiting pairs.
	 */
	private List<DataChunk>[] outputChunks;
	private List<BDType[]>[] outputPairs;
	private int[] outputSize;
	/**
	 * Batch limit in bytes, taken from the pool's buffer size.
	 */
	private int sortSize;
	private OperationType operationType;
	private AbstractConfiguration conf;
	private OperationReporter operationReporter;
	private VectorSortAlgorithm vectorSortAlgorithm;
	/**
	 * Filled from the first pair written and then stamped on every chunk this writer creates.
	 */
	private String keyClass = null;
	private String valueClass = null;

	@Override
	public VectorSortPartitionedRecordWriter<KEYOUT, VALUEOUT> init(
			AbstractConfiguration conf, OperationType ot)
			throws FlameMRException {
		this.conf = conf;
		this.vectorSortAlgorithm = new VectorSortAlgorithm(conf);
		this.nPartitions = conf.getNumberOfPartitions();
		outputChunks = new LinkedList[nPartitions];
		outputPairs = new LinkedList[nPartitions];
		outputSize = new int[nPartitions];
		dataChunkPool = conf.getDataChunkPool();
		dataBufferFactory = conf.getDataBufferFactory();
		recordWriter = ((RecordWriter<KEYOUT, VALUEOUT>) conf.getOutputFormat()
				.getRecordWriter(conf));
		partitioner = conf.getPartitioner();
		sortSize = dataChunkPool.getBufferSize();
		operationType = ot;
		operationReporter = OperationReporter.newOperationReporter(conf);
		return this;
	}

	@Override
	public void open() throws FlameMRException {
		for (int i = 0; i < nPartitions; i++) {
			outputChunks[i] = new LinkedList<DataChunk>();
			outputPairs[i] = new LinkedList<BDType[]>();
			outputSize[i] = 0;
		}
	}

	@Override
	public void write(KEYOUT key, VALUEOUT value) throws FlameMRException {
		// Class names come only from the first pair. Later pairs are assumed to share them.
		if (keyClass == null)
			keyClass = key.getClass().getName();
		if (valueClass == null)
			valueClass = value.getClass().getName();

		int partition = partitioner.getPartition(key, value, nPartitions);
		int additionalSize = bytesToWrite(key, value);

		// The `outputSize != 0` test lets a single pair larger than `sortSize` still be buffered
		// alone; its chunk is then sized to that pair. Example: with `sortSize` 100, a batch at 90
		// and a 20-byte pair, the batch of 90 is flushed and the pair starts a new batch at 20.
		if (outputSize[partition] != 0
				&& (outputSize[partition] + additionalSize) > sortSize) {
			writeOutputChunk(partition);
		}

		BDType[] pair = new BDType[2];
		pair[0] = BDType.copyOf(key);
		pair[1] = BDType.copyOf(value);
		outputPairs[partition].add(pair);
		outputSize[partition] += additionalSize;

		return;
	}

	@Override
	public List<DataChunk> close() throws FlameMRException {

		int size = 0;
		for (int i = 0; i < nPartitions; i++) {
			// Every partition is flushed here. Those with nothing buffered return early without
			// adding a chunk.
			writeOutputChunk(i);
			size += outputChunks[i].size();
		}

		// Chunks are added partition by partition, and within a partition in flush order.
		List<DataChunk> list = new ArrayList<DataChunk>(size);

		for (int i = 0; i < nPartitions; i++) {
			list.addAll(outputChunks[i]);
		}
		return list;
	}

	private void writeOutputChunk(int partition) throws FlameMRException {
		// The sort operation is started before the empty check, so an empty flush records nothing.
		OperationInfo sortOp = new OperationInfo(OperationType.SORT);
		sortOp.started();

		int size = outputSize[partition];
		if (size == 0)
			return;

		List<BDType[]> iPairs = outputPairs[partition];
		// Capacity equals the summed `bytesToWrite` of the batch, which is what the record writer
		// appends for these pairs.
		DataChunk chunk = dataChunkPool.newDataChunk(operationType, keyClass,
				valueClass, partition,
				conf.getRelativePartition(partition), dataBufferFactory, size, 0L);
		// Saving the sorted chunks in worker memory
		chunk.getCurrentData().hold();

		List<BDType[]> result = vectorSortAlgorithm.sort(iPairs);

		for (BDType[] pair : result) {
			// This calls the chunk overload, which goes straight to the record writer, not the
			// buffering `write` above.
			write(chunk, (KEYOUT) pair[0], (VALUEOUT) pair[1]);
		}

		chunk.getCurrentData().release();
		outputChunks[partition].add(chunk);
		// Resetting the size and clearing the pair list starts a new empty batch for this
		// partition.
		outputSize[partition] = 0;
		iPairs.clear();

		sortOp.finished();
		// Input bytes are the batch's serialized size, and output bytes are the resulting chunk
		// length.
		sortOp.setInputBytes(size);
		sortOp.setOutputBytes(chunk.getTotalLen());

		operationReporter.record(sortOp);
	}

	@Override
	public int write(DataChunk outputChunk, KEYOUT keyOut, VALUEOUT valueOut)
			throws FlameMRException {
		return recordWriter.write(outputChunk, keyOut, valueOut);
	}

	@Override
	public int bytesToWrite(KEYOUT keyOut, VALUEOUT valueOut) {
		return recordWriter.bytesToWrite(keyOut, valueOut);
	}

	@Override
	public long getWrittenBytes() {
		// Counts both bytes still buffered as pairs and bytes already in flushed chunks.
		long writtenBytes = 0;
		for (int i = 0; i < nPartitions; i++) {
			writtenBytes += outputSize[i];
			for (DataChunk chunk : outputChunks[i])
				writtenBytes += chunk.getTotalLen();
		}
		return writtenBytes;
	}
}
