package es.udc.gac.flamemr.merge;

import es.udc.gac.flamemr.core.conf.AbstractConfiguration;
import es.udc.gac.flamemr.core.data.chunk.DataChunk;
import es.udc.gac.flamemr.core.data.structure.DataStructure;
import es.udc.gac.flamemr.core.task.OperationReporter;
import es.udc.gac.flamemr.core.task.operation.OperationInfo;
import es.udc.gac.flamemr.core.task.operation.OperationType;
import es.udc.gac.flamemr.io.FlameMRIOException;
import es.udc.gac.flamemr.util.FlameMRException;
import es.udc.gac.flamemr.util.InstanceCreationException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Receives the sorted chunks shuffled to this worker and groups them by relative partition. Each
 * get hands out one whole partition, merged into a single chunk, so a key never spans two
 * chunks. Partitions that received no chunk are never handed out.
 */
public class MergeDataStructure extends DataStructure {

	private Merger<?, ?> merger;
	/** Chunks waiting to be merged, by relative partition. */
	private TreeMap<Integer, List<DataChunk>> partitions;
	private ConcurrentLinkedQueue<DataChunk> dataChunksBeingProcessed;
	private OperationReporter operationReporter;
	/** Received chunks fed to the merger at a time, besides the result of the step before. */
	private int mergeStep;

	@Override
	public MergeDataStructure init(AbstractConfiguration conf) throws InstanceCreationException {
		try {
			this.merger = conf.getMerger();
		} catch (FlameMRIOException e) {
			throw new InstanceCreationException("Could not get merger from " + conf, e);
		}
		this.partitions = new TreeMap<Integer, List<DataChunk>>();
		this.dataChunksBeingProcessed = new ConcurrentLinkedQueue<DataChunk>();
		this.operationReporter = OperationReporter.newOperationReporter(conf);
		// A merge step reads one buffer of each of its chunks at once: as many as the merger's
		// share of the worker memory per thread holds (LimitedKWayMerger.limit, as kLimit).
		this.mergeStep = Math.max(1, (int) (conf.getDouble("LimitedKWayMerger.limit", 0.5)
				* conf.getWorkerMemoryBytes()
				/ (conf.getNumberOfThreads() * conf.getBufferSize())) - 1);
		return this;
	}

	@Override
	protected synchronized boolean addChunk(DataChunk chunk) {
		List<DataChunk> chunks = partitions.get(chunk.getRelativePartition());
		if (chunks == null) {
			chunks = new ArrayList<DataChunk>();
			partitions.put(chunk.getRelativePartition(), chunks);
		}
		return chunks.add(chunk);
	}

	/**
	 * Takes the lowest waiting partition and returns its chunks merged into one; null when no
	 * partition is left. The merge runs outside the lock, so threads merge different partitions
	 * at once and each merge is recorded as a MERGE operation. The chunks are fed to the merger in
	 * bounded steps, each step's result being the next one's alreadyMerged, and freed once merged.
	 */
	@Override
	public DataChunk get() throws FlameMRException {
		List<DataChunk> chunks;
		synchronized (this) {
			if (partitions.isEmpty())
				return null;
			chunks = partitions.pollFirstEntry().getValue();
		}
		OperationInfo mergeOp = new OperationInfo(OperationType.MERGE);
		mergeOp.started();
		Collection<DataChunk> result = new ArrayList<DataChunk>();
		for (int i = 0; i < chunks.size(); i += mergeStep) {
			Collection<DataChunk> previous = result;
			result = merger.merge(new ArrayList<DataChunk>(previous),
					chunks.subList(i, Math.min(i + mergeStep, chunks.size())));
			// A step's own result, merged into the next one, has no reference yet: this releases it.
			for (DataChunk chunk : previous)
				if (!chunks.contains(chunk) && !result.contains(chunk)) {
					chunk.reference();
					chunk.free();
				}
		}
		DataChunk merged = result.iterator().next();
		mergeOp.finished();
		long inputBytes = 0;
		for (DataChunk chunk : chunks) {
			inputBytes += chunk.getTotalLen();
		}
		mergeOp.setInputBytes(inputBytes);
		mergeOp.setOutputBytes(merged.getTotalLen());
		operationReporter.record(mergeOp);
		// The reference that processed later releases. When the merger returns the only chunk
		// itself, it keeps the one taken by add.
		merged.reference();
		for (DataChunk chunk : chunks) {
			chunk.free();
		}
		dataChunksBeingProcessed.offer(merged);
		return merged;
	}

	@Override
	protected boolean removeChunk(DataChunk chunk) {
		return dataChunksBeingProcessed.remove(chunk);
	}

	@Override
	protected boolean removeChunks(Collection<DataChunk> chunks) {
		return dataChunksBeingProcessed.removeAll(chunks);
	}

	/**
	 * Partitions still waiting, one reduce input each.
	 */
	@Override
	public synchronized int remaining() {
		return partitions.size();
	}

	@Override
	public int processing() {
		return dataChunksBeingProcessed.size();
	}

	@Override
	public String toString() {
		return "MergeDataStructure(" + remaining() + " partitions to merge, " + processing()
				+ " being processed)";
	}
}
