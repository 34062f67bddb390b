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
import es.udc.gac.flamemr.sort.BDComparator;
import es.udc.gac.flamemr.util.ClassLoaderUtils;
import es.udc.gac.flamemr.util.FlameMRException;
import es.udc.gac.flamemr.util.InstanceCreationException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.apache.hadoop.io.IntWritable;

/**
 * A {@link PipelinedRecordWriter} with data partitioning. Key-value pairs are buffered per partition; when a partition
 * or the whole writer exceeds its size limit, the pairs of the partition are sorted and written to an output chunk
 * that is assigned that partition.
 * @param <KEYOUT> the class of output keys
 * @param <VALUEOUT> the class of output values
 * @see RecordWriter
 */
public class BytesPipelinedPartitionedRecordWriter<KEYOUT extends BDType, VALUEOUT extends BDType> extends PipelinedRecordWriter<KEYOUT, VALUEOUT> {

	/**
	 * Orders buffered pairs by their key bytes with the job comparator; slot 1 of a source holds
	 * the key start at offset 0 and the key length at offset 4.
	 */
	public class SourceComparator implements Comparator<byte[][]> {

		BDComparator<KEYOUT> comparator;

		public SourceComparator() throws InstanceCreationException {
			comparator = conf.getComparator();
		}

		@Override
		public int compare(byte[][] o1, byte[][] o2) {
			byte[] k1Bytes = o1[0];
			int k1Start = IntWritable.toInteger(o1[1], 0);
			int k1Len = IntWritable.toInteger(o1[1], 4);
			byte[] k2Bytes = o2[0];
			int k2Start = IntWritable.toInteger(o2[1], 0);
			int k2Len = IntWritable.toInteger(o2[1], 4);
			return comparator.compareBytes(k1Bytes, k1Start, k1Len, k2Bytes, k2Start, k2Len);
		}
	}

	private class PairList {

		private static final int REFERENCE_SIZE = 4;
		/**
		 * Fixed estimate of 4 * 12 = 48 bytes charged per pair on top of its written size,
		 * covering the per-pair arrays and list entry.
		 */
		private static final int OVERHEAD_BYTES = REFERENCE_SIZE * 12;
		private LinkedList<byte[][]> pairSources = new LinkedList<byte[][]>();

		private Comparator<byte[][]> sourceComparator;

		private PairList() throws InstanceCreationException {
			sourceComparator = new SourceComparator();
		}

		private void add(KEYOUT key, VALUEOUT value) {
			// slots 0-1 hold the key source, slots 2-3 the value source
			byte[][] sourceBuf = new byte[4][];
			key.copySource(sourceBuf, 0);
			value.copySource(sourceBuf, 2);
			pairSources.add(sourceBuf);
		}

		public void writeToChunk(DataChunk chunk)  throws FlameMRException{
			// Sorting by key here is what makes each partition's output chunk key-ordered.
			Collections.sort(pairSources, sourceComparator);
			// One key and one value object are reused for every pair, so write must not keep
			// references to them.
			KEYOUT tmpKey = ClassLoaderUtils.newInstanceByClass(keyClass);
			VALUEOUT tmpValue = ClassLoaderUtils.newInstanceByClass(valueClass);
			for (byte[][] source : pairSources) {
				byte[] keyBytes = source[0];
				int keyStart = IntWritable.toInteger(source[1], 0);
				int keyLen = IntWritable.toInteger(source[1], 4);
				byte[] valueBytes = source[2];
				int valueStart = IntWritable.toInteger(source[3], 0);
				int valueLen = IntWritable.toInteger(source[3], 4);
				tmpKey.set(keyBytes, keyStart, keyLen);
				tmpValue.set(valueBytes, valueStart, valueLen);
				// This is the outer class's chunk write, which goes straight to the real record
				// writer, not the buffering write(key, value).
				write(chunk, tmpKey, tmpValue);
			}
			// Cleared after writing so the same pairs are never written into a second chunk.
			pairSources.clear();			
		}
	}

	/** Default fraction of the per-thread worker memory used as the size limit of this writer */
	private static final double DEFAULTSIZEPERCENTAGE = 0.2;

	/* The real writers that write the data */
	private RecordWriter<KEYOUT, VALUEOUT> recordWriter;


	private Partitioner<KEYOUT, VALUEOUT> partitioner;

	/** The data pool where chunks will be allocated and (eventually) spilled */
	private DataPool dataPool;
	
	private DataBufferFactory dataBufferFactory;

	/** The number of output partitions for the task */
	private int nPartitions;

	/** The key-value pairs and sizes used in each partition */
	private ArrayList<PairList> outputPairs;
	private int[]		outputSize;

	/** The global limit of output bytes for the task. When the sum of output bytes of all partitions would be bigger, the partition being written to is sorted and written */
	private int		totalSize;
	private long	sizeLimit;
	private long sortSize;
	
	private OperationType operationType;
	private AbstractConfiguration conf;
	private OperationReporter operationReporter;
	//to report statistics
	private long		writtenBytes;
	public Class<KEYOUT> keyClass = null;
	public Class<VALUEOUT> valueClass = null;


	@Override
	public BytesPipelinedPartitionedRecordWriter<KEYOUT, VALUEOUT> init(AbstractConfiguration conf, OperationType ot) throws FlameMRException {
		this.conf = conf;
		nPartitions = conf.getNumberOfPartitions();
		outputPairs = new ArrayList<PairList>(nPartitions);
		outputSize = new int[nPartitions];
		totalSize = 0;
		float sizePercentage = (float) conf.getDouble("PartitionedRecordWriter.out.limit", DEFAULTSIZEPERCENTAGE);
		// Per-thread share of worker memory: 0.2 of 8 GiB over 4 threads is about 429 million
		// bytes. The fraction comes from PartitionedRecordWriter.out.limit.
		sizeLimit = (long) (sizePercentage * conf.getWorkerMemoryBytes() / conf.getNumberOfThreads());

		
		dataPool = conf.getDataChunkPool();
		dataBufferFactory = conf.getDataBufferFactory();
		recordWriter = (RecordWriter<KEYOUT, VALUEOUT>) conf.getOutputFormat().getRecordWriter(conf);
		partitioner = conf.getPartitioner();
		// Caps the buffered bytes of a single partition at the pool's buffer size.
		this.sortSize = dataPool.getBufferSize();
		this.operationType = ot;
		this.operationReporter = OperationReporter.newOperationReporter(conf);
		return this;
	}

	@Override
	public void open() throws FlameMRException {
		System.err.println("Opening BytesPipelinedPartitionedRecordWriter with size limit " + sizeLimit);
		// The capacity reserved here is removed in close() by the same sizeLimit; both must stay
		// symmetric.
		dataPool.addCapacity(operationType, sizeLimit);
		this.writtenBytes = 0;
		for (int i = 0; i < nPartitions; i++) {
			outputPairs.add(new PairList());
			outputSize[i] = 0;
		}			
	}

	@Override
	public void write(KEYOUT key, VALUEOUT value)  throws FlameMRException{

		// Classes are taken from the first pair and are needed by writeOutputChunk; with no pairs
		// at all every partition size stays 0 and they are never used.
		if (keyClass == null) {
			keyClass =  (Class<KEYOUT>) key.getClass();
		}
		if (valueClass == null) {
			valueClass = (Class<VALUEOUT>) value.getClass();
		}	
		int partition = partitioner.getPartition(key, value, nPartitions);
		// Estimated cost of the pair: if bytesToWrite returns 30, the pair counts as 78 bytes.
		int additionalSize = PairList.OVERHEAD_BYTES + bytesToWrite(key, value);

		// The partition receiving the pair is flushed before adding it, even when the writer-wide
		// limit was the one exceeded. A pair larger than the limit is still added afterwards.
		if (outputSize[partition] + additionalSize > sortSize || totalSize + additionalSize > sizeLimit) {
			writeOutputChunk(partition);
		}

		outputPairs.get(partition).add(key, value);
		outputSize[partition] += additionalSize;
		totalSize += additionalSize;
	}

	private int getMaxPartition() {
		int iMax = 0;
		int max = outputSize[0];
		for (int i = 1; i < nPartitions; i++) {
			if (outputSize[i] > max) {
				iMax = i;
				max = outputSize[i];
			}
		}
		return iMax;
	}

	@Override
	public List<DataChunk> close()  throws FlameMRException{
		for (int i = 0; i < nPartitions; i++) {
			writeOutputChunk(i);
		}
		// Only after every partition has been flushed.
		dataPool.removeCapacity(operationType, sizeLimit);
		System.err.println("Closed BytesPipelinedPartitionedRecordWriter with sizeLimit " + sizeLimit + ": final size " + totalSize);
		// Chunks were handed on through addChunkToOutput as they were written, so nothing is
		// returned here.
		return Collections.EMPTY_LIST;
	}

	/**
	 * Sorts and writes an output chunk for the given partition, if the partition holds any data
	 * @param partition the partition for which the chunk must be sorted and written
	 * @throws FlameMRException
	 */
	private void writeOutputChunk(int partition) throws FlameMRException{
		OperationInfo sortOp = new OperationInfo(OperationType.SORT);
		sortOp.started();

		int size = outputSize[partition];
		// An empty partition produces no chunk and no sort report.
		if (size == 0) return;
		PairList iPairs = this.outputPairs.get(partition);
		// The requested size is the buffered estimate, which includes 48 bytes per pair, so it is
		// at least the sum of bytesToWrite for the pairs.
		DataChunk chunk = dataPool.newDataChunk(operationType, keyClass.getName(), valueClass.getName(), partition, conf.getRelativePartition(partition), dataBufferFactory, size, 0L);
		// hold and release bracket all writes to the current buffer and must stay paired.
		chunk.getCurrentData().hold();
		iPairs.writeToChunk(chunk);
		chunk.getCurrentData().release();
		addChunkToOutput(chunk);
		this.writtenBytes +=  chunk.getTotalLen();
		this.outputSize[partition] = 0;
		// totalSize is lowered by the same estimate that was added, not by the written bytes, so
		// it stays the sum of outputSize.
		this.totalSize -= size;
		sortOp.finished();
		// Input is the estimate including overhead, while output is the bytes actually written.
		sortOp.setInputBytes(size);
		sortOp.setOutputBytes(chunk.getTotalLen());
		operationReporter.record(sortOp);
	}


	@Override
	public int write(DataChunk outputChunk, KEYOUT keyOut, VALUEOUT valueOut)  throws FlameMRException{
		return recordWriter.write(outputChunk, keyOut, valueOut);
	}

	@Override
	public int bytesToWrite(KEYOUT keyOut, VALUEOUT valueOut) {
		return recordWriter.bytesToWrite(keyOut, valueOut);
	}

	@Override
	public long getWrittenBytes() {
		return this.writtenBytes;
	}
}
