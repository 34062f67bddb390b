/*
 * Buffers output pairs per partition as copies, sorts a partition's pairs and serializes them into
 * a new pool chunk whenever a size limit would be crossed, and flushes every partition on close.
 * Calls go init, open, any number of write, then close. outputSize and totalSize count buffered
 * bytes as measured by the format's record writer, so each flush can size its chunk exactly. The
 * pool capacity reserved in open is handed back in close. getWrittenBytes adds the still-buffered
 * bytes to the lengths of chunks already flushed.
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

public class LimitSortPartitionedRecordWriter<KEYOUT extends BDType, VALUEOUT extends BDType>
        extends StatefulRecordWriter<KEYOUT, VALUEOUT> {

    /**
     * Default share of worker memory used for this writer's buffered pairs, before dividing by the
     * thread count.
     */
    private static final double DEFAULTSIZEPERCENTAGE = 0.2;

    private RecordWriter<KEYOUT, VALUEOUT> recordWriter;

    private Partitioner<KEYOUT, VALUEOUT> partitioner;

    private DataPool dataChunkPool;

    private DataBufferFactory dataBufferFactory;

    private int nPartitions;

    private List<DataChunk>[] outputChunks;

    private List<BDType[]>[] outputPairs;

    /**
     * Buffered, unflushed bytes per partition; reset to zero when that partition is flushed.
     */
    private int[] outputSize;

    /**
     * Always the sum of outputSize over all partitions.
     */
    private int totalSize;

    /**
     * Cap on totalSize across all partitions.
     */
    private long sizeLimit;

    /**
     * Cap on a single partition's buffered bytes, equal to the pool's buffer size.
     */
    private long sortSize;

    private OperationType operationType;

    private AbstractConfiguration conf;

    private OperationReporter operationReporter;

    private VectorSortAlgorithm vectorSortAlgorithm;

    /**
     * Class names taken from the first pair written and passed to every chunk this writer creates.
     */
    private String keyClass = null;
    private String valueClass = null;


    public LimitSortPartitionedRecordWriter<KEYOUT, VALUEOUT> init(AbstractConfiguration conf,
            OperationType ot) throws FlameMRException {
        this.conf = conf;
        vectorSortAlgorithm = new VectorSortAlgorithm(conf);
        nPartitions = conf.getNumberOfPartitions();
        outputChunks = new LinkedList[nPartitions];
        outputPairs = new LinkedList[nPartitions];
        outputSize = new int[nPartitions];
        totalSize = 0;
        float sizePercentage = (float) conf.getDouble("PartitionedRecordWriter.out.limit",
                DEFAULTSIZEPERCENTAGE);
        // The fraction is split evenly per thread: 0.2 of 4,000,000,000 bytes with 4 threads gives
        // a limit of 200,000,000 bytes.
        sizeLimit = (long) (sizePercentage * conf.getWorkerMemoryBytes() / conf.getNumberOfThreads());
        dataChunkPool = conf.getDataChunkPool();
        dataBufferFactory = conf.getDataBufferFactory();
        recordWriter = (RecordWriter<KEYOUT, VALUEOUT>) conf.getOutputFormat().getRecordWriter(conf);
        partitioner = conf.getPartitioner();
        sortSize = dataChunkPool.getBufferSize();
        operationType = ot;
        operationReporter = OperationReporter.newOperationReporter(conf);
        return this;
    }


    public void open() throws FlameMRException {
        System.err.println("Opening LimitSortPartitionedRecordWriter with size limit " + sizeLimit);
        // Reserves sizeLimit in the pool for this operation type; close removes the same amount,
        // so open and close must be paired.
        dataChunkPool.addCapacity(operationType, sizeLimit);
        for (int i = 0; i < nPartitions; i++) {
            outputChunks[i] = new LinkedList<DataChunk>();
            outputPairs[i] = new LinkedList<BDType[]>();
            outputSize[i] = 0;
        }
    }


    public void write(KEYOUT key, VALUEOUT value) throws FlameMRException {
        if(keyClass == null){
            keyClass = key.getClass().getName();
        }
        if(valueClass == null){
            valueClass = value.getClass().getName();
        }
        int partition = partitioner.getPartition(key, value, nPartitions);
        int additionalSize = bytesToWrite(key, value);
        // The check runs before the pair is added, and it flushes the incoming pair's partition
        // when that is full, else the largest one. A pair bigger than either limit on its own is
        // still buffered after the flush.
        if ((outputSize[partition] + additionalSize > sortSize)
                || (totalSize + additionalSize > sizeLimit)) {
            // When the incoming pair's partition would overflow, that partition is flushed;
            // otherwise the total limit is the cause and the fullest partition is flushed instead.
            writeOutputChunk(outputSize[partition] + additionalSize > sortSize ? partition
                    : getMaxPartition());
        }
        // Key and value are kept as copies until the flush serializes them.
        BDType[] pair = new BDType[2];
        pair[0] = BDType.copyOf(key);
        pair[1] = BDType.copyOf(value);
        outputPairs[partition].add(pair);
        outputSize[partition] += additionalSize;
        totalSize += additionalSize;
    }


    /**
     * Returns the index of the largest outputSize, the lowest index on ties: sizes {5, 9, 9} give
     * 1.
     */
    private int getMaxPartition() {
        int i, iMax;
        int max;
        iMax = 0;
        max = outputSize[0];
        for (i = 1; i < nPartitions; i++) {
            if (outputSize[i] > max) {
                iMax = i;
                max = outputSize[i];
            }
        }
        return iMax;
    }


    /**
     * Flushes every partition, then returns the chunks grouped in partition order, each
     * partition's chunks in the order they were flushed, and releases the pool capacity taken in
     * open.
     */
    public List<DataChunk> close() throws FlameMRException {
        int size = 0;
        for (int i = 0; i < nPartitions; i++) {
            writeOutputChunk(i);
            size += outputChunks[i].size();
        }
        List<DataChunk> list = new ArrayList<DataChunk>(size);
        for (int i = 0; i < nPartitions; i++) {
            list.addAll(outputChunks[i]);
            outputChunks[i].clear();
            outputPairs[i].clear();
        }
        dataChunkPool.removeCapacity(operationType, sizeLimit);
        return list;
    }


    /**
     * Sorts one partition's buffered pairs, writes them into a chunk sized to the buffered byte
     * count, and records a SORT operation with those bytes as input and the chunk length as
     * output.
     */
    private void writeOutputChunk(int partition) throws FlameMRException {
        OperationInfo sortOp = new OperationInfo(OperationType.SORT);
        sortOp.started();
        int size = outputSize[partition];
        // An empty partition makes no chunk and records no operation.
        if (size == 0) {
            return;
        }
        List<BDType[]> iPairs = outputPairs[partition];
        DataChunk chunk = dataChunkPool.newDataChunk(operationType, keyClass, valueClass,
                partition, conf.getRelativePartition(partition), this.dataBufferFactory, size, 0L);
        // The chunk's current buffer is held only while the sorted pairs are written into it.
        chunk.getCurrentData().hold();
        List<BDType[]> result = vectorSortAlgorithm.sort(iPairs);
        for (BDType[] pair : result) {
            write(chunk, (KEYOUT) pair[0], (VALUEOUT) pair[1]);
        }
        chunk.getCurrentData().release();
        outputChunks[partition].add(chunk);
        outputSize[partition] = 0;
        // Keeps totalSize equal to the sum of outputSize after the partition is reset.
        totalSize -= size;
        iPairs.clear();
        sortOp.finished();
        sortOp.setInputBytes(size);
        sortOp.setOutputBytes(chunk.getTotalLen());
        operationReporter.record(sortOp);

    }


    /**
     * Delegates to the output format's record writer; the flush calls it once per sorted pair.
     */
    public int write(DataChunk outputChunk, KEYOUT keyOut, VALUEOUT valueOut)
            throws FlameMRException {
        return recordWriter.write(outputChunk, keyOut, valueOut);
    }


    public int bytesToWrite(KEYOUT keyOut, VALUEOUT valueOut) {
        return recordWriter.bytesToWrite(keyOut, valueOut);
    }


    public long getWrittenBytes() {
        long writtenBytes = totalSize;
        for (int i = 0; i < nPartitions; i++) {
            for (DataChunk chunk : outputChunks[i]) {
                writtenBytes += chunk.getTotalLen();
            }
        }
        return writtenBytes;
    }

}
