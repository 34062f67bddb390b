/*
 * Buffer pool that keeps concurrent queues of direct and heap buffers, each split into a small and
 * a big level by a capacity threshold. A get picks its level by the requested capacity, takes out
 * a fitting buffer or allocates a new one, and a put picks its level by the buffer's capacity and
 * keeps it only while the queue is under the size cap. init must run first, as the queue arrays
 * are null before it.
 */
package es.udc.gac.flamemr.util.buffer;

import es.udc.gac.flamemr.core.conf.AbstractConfiguration;
import es.udc.gac.flamemr.io.FlameMRIOException;
import es.udc.gac.flamemr.util.FlameMRException;
import es.udc.gac.flamemr.util.InstanceCreationException;

import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class LeveledQueueByteBufferPool implements ByteBufferPool {


    private enum Level { 
        SMALL, BIG; 
        /**
         * The threshold is a field of the enum constant, so every pool instance shares it and the
         * latest init sets it; only SMALL's threshold is read.
         */
        private int threshold; 
    }
    
    private static final int POOL_MAX_SIZE = 1024;
    
    
    private Queue<ByteBuffer>[] directBuffers;
    private Queue<ByteBuffer>[] heapBuffers;
    private int poolSize;

    public LeveledQueueByteBufferPool() {
    }

    @Override
    public ByteBufferPool init(AbstractConfiguration conf) 
            throws InstanceCreationException, FlameMRIOException {
        // Defaults to the configured buffer size; with a threshold of 65536, a request for 1000
        // bytes uses the SMALL queue and a request for 65536 uses BIG.
        Level.SMALL.threshold = conf.getInt("ByteBufferPool.threshold", conf.getBufferSize());
        poolSize = conf.getInt("ByteBufferPool.size", POOL_MAX_SIZE);
        Level[] levels = Level.values();
        int numLevels = levels.length;
        directBuffers = new ConcurrentLinkedQueue[numLevels];
        heapBuffers = new ConcurrentLinkedQueue[numLevels];
        for (int i = 0; i < numLevels; i++) {
            directBuffers[i] = new ConcurrentLinkedQueue<ByteBuffer>();
            heapBuffers[i] = new ConcurrentLinkedQueue<ByteBuffer>();
        }
        return this;
    }

    private ByteBuffer getBuffer(int capacity, Queue<ByteBuffer> queue, boolean direct) {
        int size = queue.size();
        // The loop is bounded by the size taken at the start, so buffers re-added to the tail are
        // not scanned again; queue [512, 2048] with a request for 1024 re-adds 512, returns 2048
        // cleared and leaves [512].
        for (int i = 0; i < size; i++) {
            ByteBuffer buf = queue.poll();
            if (buf == null)
                break;
            if (buf.capacity() >= capacity) {
                buf.clear();
                return buf;
            }
            else
                queue.add(buf);
        }
        // Reached when the queue is empty or nothing fits; the new buffer has exactly the
        // requested capacity and only joins the pool when it is put back.
        return direct? ByteBuffer.allocateDirect(capacity)
                :ByteBuffer.allocate(capacity);
    }

    public ByteBuffer getDirectBuffer(int capacity) 
            throws FlameMRException {
        Queue<ByteBuffer> queue;
        if (capacity < Level.SMALL.threshold)
            queue = directBuffers[Level.SMALL.ordinal()];
        else
            queue = directBuffers[Level.BIG.ordinal()];
        return getBuffer(capacity, queue, true);
    }

    @Override
    public ByteBuffer getHeapBuffer(int capacity) 
            throws FlameMRException {
        Queue<ByteBuffer> queue;
        if (capacity < Level.SMALL.threshold)
            queue = heapBuffers[Level.SMALL.ordinal()];
        else
            queue = heapBuffers[Level.BIG.ordinal()];
        return getBuffer(capacity, queue, false);
    }

    @Override
    public void putDirectBuffer(ByteBuffer buf) {
        Queue<ByteBuffer> queue;
        if (buf.capacity() < Level.SMALL.threshold)
            queue = directBuffers[Level.SMALL.ordinal()];
        else
            queue = directBuffers[Level.BIG.ordinal()];
        // Once poolSize buffers are queued, the buffer is not kept and is left to the garbage
        // collector.
        if (queue.size() < poolSize)
            queue.add(buf);
    }

    @Override
    public void putHeapBuffer(ByteBuffer buf) {
        Queue<ByteBuffer> queue;
        if (buf.capacity() < Level.SMALL.threshold)
            queue = heapBuffers[Level.SMALL.ordinal()];
        else
            queue = heapBuffers[Level.BIG.ordinal()];
        if (queue.size() < poolSize)
            queue.add(buf);
    }

    @Override
    public ByteBuffer getSmallBuffer(int capacity) 
            throws FlameMRException {
        return ByteBuffer.allocate(capacity);
    }

    @Override
    public void putSmallBuffer(ByteBuffer buf) {
    }

    @Override
    public void clear() {
        // Drops every pooled buffer at each level; buffers currently lent out are unaffected and
        // can still be put back.
        Level[] levels = Level.values();
        int numLevels = levels.length;
        for (int i = 0; i < numLevels; i++) {
            directBuffers[i].clear();
            heapBuffers[i].clear();
        }
    }
}
