/*
 * Writes each pair directly into one chunk per partition, created from the pool when that
 * partition gets its first pair, in arrival order with no sorting or size limit. Each chunk's
 * current buffer is held from creation until close releases it. close returns only the chunks that
 * were created, in partition order. Calls go init, write any number of times, then close; open
 * does nothing.
 */
package es.udc.gac.flamemr.core.data.record;

import es.udc.gac.flamemr.core.conf.AbstractConfiguration;
import es.udc.gac.flamemr.core.data.chunk.DataBufferFactory;
import es.udc.gac.flamemr.core.data.chunk.DataChunk;
import es.udc.gac.flamemr.core.data.spill.DataPool;
import es.udc.gac.flamemr.core.task.operation.OperationType;
import es.udc.gac.flamemr.partition.Partitioner;
import es.udc.gac.flamemr.util.FlameMRException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PartitionedRecordWriterImpl<KEYOUT, VALUEOUT> extends StatefulRecordWriter<KEYOUT, VALUEOUT> {

    private RecordWriter<KEYOUT, VALUEOUT> recordWriter;

    private Partitioner<KEYOUT, VALUEOUT> partitioner;

    private DataPool dataChunkPool;

    private int nPartitions;

    /**
     * Indexed by partition; an entry stays null until that partition receives a pair.
     */
    private DataChunk[] outputChunks;

    private OperationType operationType;

    private DataBufferFactory dataBufferFactory;

    private AbstractConfiguration conf;
    /**
     * Names recorded from the first pair and used for every chunk created later.
     */
    private String keyClass = null;
    private String valueClass = null;

    public PartitionedRecordWriterImpl<KEYOUT, VALUEOUT> init(AbstractConfiguration conf, OperationType ot)
            throws FlameMRException {
        this.conf = conf;
        nPartitions = conf.getNumberOfPartitions();
        dataBufferFactory = conf.getDataBufferFactory();
        outputChunks = new DataChunk[nPartitions];
        dataChunkPool = conf.getDataChunkPool();
        recordWriter = (RecordWriter<KEYOUT, VALUEOUT>) conf.getOutputFormat().getRecordWriter(conf);
        partitioner = conf.getPartitioner();
        operationType = ot;
        return this;
    }


    public void open() throws FlameMRException {
        // Nothing to do
    }


    public void write(KEYOUT key, VALUEOUT value) throws FlameMRException {
        if(keyClass == null){
            keyClass = key.getClass().getName();
        }
        if(valueClass == null){
            valueClass = value.getClass().getName();
        }
        int partition = partitioner.getPartition(key, value, nPartitions);
        // Creates the chunk lazily, so partitions that get no pairs never take a chunk from the
        // pool.
        if (outputChunks[partition] == null) {
            outputChunks[partition] = dataChunkPool.newDataChunk(operationType, keyClass, valueClass,
                    partition,
                    conf.getRelativePartition(partition),
                    dataBufferFactory,
                    0L);
            // Held here and released in close, so the buffer stays held across all writes to this
            // chunk.
            outputChunks[partition].getCurrentData().hold();
        }
        write(outputChunks[partition], key, value);
    }


    public List<DataChunk> close() throws FlameMRException {
        for (DataChunk chunk : outputChunks) {
            // Partitions that received no records have no chunk
            if (chunk != null) {
                chunk.getCurrentData().release();
            }
        }
        List<DataChunk> list = new ArrayList<DataChunk>(Arrays.asList(outputChunks));
        // Removes every null entry, leaving the created chunks in partition order.
        list.removeAll(Collections.singleton((DataChunk) null));
        return list;
    }


    public int write(DataChunk outputChunk, KEYOUT keyOut, VALUEOUT valueOut) throws FlameMRException {
        return recordWriter.write(outputChunk, keyOut, valueOut);
    }


    public int bytesToWrite(KEYOUT keyOut, VALUEOUT valueOut) {
        return recordWriter.bytesToWrite(keyOut, valueOut);
    }


    @Override
    public long getWrittenBytes() {
        long writtenBytes = 0;
        for (DataChunk chunk : outputChunks) {
            if (chunk != null) {
                writtenBytes += chunk.getTotalLen();
            }
        }
        return writtenBytes;
    }

}
