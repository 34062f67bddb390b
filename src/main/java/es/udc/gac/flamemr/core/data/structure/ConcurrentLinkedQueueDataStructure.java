/*
 * Tracks chunks in two lock-free queues, one for waiting chunks and one for chunks in progress.
 * addChunk appends to the waiting queue. get moves the head of the waiting queue into the
 * in-progress queue, and removal only takes chunks out of the in-progress queue. remaining and
 * processing are the sizes of the two queues.
 */
package es.udc.gac.flamemr.core.data.structure;

import es.udc.gac.flamemr.core.conf.AbstractConfiguration;
import es.udc.gac.flamemr.core.data.chunk.DataChunk;

import java.util.Collection;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ConcurrentLinkedQueueDataStructure extends DataStructure {

    private ConcurrentLinkedQueue<DataChunk> dataChunksBeingProcessed;
    private ConcurrentLinkedQueue<DataChunk> dataChunksToProcess;

    public ConcurrentLinkedQueueDataStructure() {
        this.dataChunksBeingProcessed = new ConcurrentLinkedQueue<>();
        this.dataChunksToProcess = new ConcurrentLinkedQueue<>();
    }

    @Override
    public DataStructure init(AbstractConfiguration conf) {
        return this;
    }

    @Override
    protected boolean addChunk(DataChunk chunk) {
        // ConcurrentLinkedQueue rejects null with a NullPointerException; otherwise offer returns
        // true.
        return dataChunksToProcess.offer(chunk);
    }

    @Override
    public DataChunk get() {
        DataChunk chunk = dataChunksToProcess.poll();
        // poll returns null when nothing is waiting, and that null goes to the caller without
        // touching the in-progress queue.
        if (chunk != null) {
            dataChunksBeingProcessed.offer(chunk);
        }
        return chunk;
    }

    @Override
    protected boolean removeChunk(DataChunk chunk) {
        return dataChunksBeingProcessed.remove(chunk);
    }

    @Override
    protected boolean removeChunks(Collection<DataChunk> chunks) {
        // removeAll returns true if at least one of the given chunks was in progress and got
        // removed.
        return dataChunksBeingProcessed.removeAll(chunks);
    }

    @Override
    public int remaining() {
        return dataChunksToProcess.size();
    }

    @Override
    public int processing() {
        return dataChunksBeingProcessed.size();
    }

    @Override
    public String toString() {
        return "ConcurrentLinkedQueueDataStructure("+remaining()+" chunks to process, " +
                processing()+" being processed)";
    }

    public String oldToString() {
        String out = "ConcurrentLinkedQueue[";
        for (DataChunk chunk : dataChunksBeingProcessed) {
            out += chunk+",";
        }
        out += ";";
        for (DataChunk chunk : dataChunksToProcess) {
            out += chunk+",";
        }
        out += "]";
        // Drops the comma before each separator. For example, "ConcurrentLinkedQueue[a,b,;c,]"
        // becomes "ConcurrentLinkedQueue[a,b;c]".
        out = out.replaceAll(",;",";");
        out = out.replaceAll(",]","]");
        return out;
    }
}
