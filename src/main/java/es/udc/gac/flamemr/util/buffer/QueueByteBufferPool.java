/*
 * Buffer pool with one concurrent queue for direct buffers and one for heap buffers, with no size
 * levels. A get removes the first queued buffer that is large enough or allocates one of exactly
 * the requested size, and a put re-queues a buffer while its queue holds fewer than poolSize
 * buffers. init must run before either, as the queues are null until then.
 */
package es.udc.gac.flamemr.util.buffer;

import es.udc.gac.flamemr.core.conf.AbstractConfiguration;
import es.udc.gac.flamemr.util.FlameMRException;

import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class QueueByteBufferPool implements ByteBufferPool {


    private static final int POOL_MAX_SIZE = 1024;
    
    
    private Queue<ByteBuffer> directBuffers;
    private Queue<ByteBuffer> heapBuffers;
    private int poolSize;

    public QueueByteBufferPool() {
    }

    @Override
    public ByteBufferPool init(AbstractConfiguration conf) {
        // Caps each queue at 1024 buffers unless "ByteBufferPool.size" is set.
        poolSize = conf.getInt("ByteBufferPool.size", POOL_MAX_SIZE);
        directBuffers = new ConcurrentLinkedQueue<ByteBuffer>();
        heapBuffers = new ConcurrentLinkedQueue<ByteBuffer>();
        return this;
    }

    /**
     * Scans at most the starting queue size, rotating buffers that are too small to the tail;
     * queue [256, 4096] with a request for 1000 returns the 4096 buffer cleared and leaves [256].
     */
    private ByteBuffer getBuffer(int capacity, Queue<ByteBuffer> queue, boolean direct) {
        int size = queue.size();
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
        return direct? ByteBuffer.allocateDirect(capacity)
                :ByteBuffer.allocate(capacity);
    }

    public ByteBuffer getDirectBuffer(int capacity) 
            throws FlameMRException {
        return getBuffer(capacity, directBuffers, true);
    }

    @Override
    public ByteBuffer getHeapBuffer(int capacity) 
            throws FlameMRException {
        return getBuffer(capacity, heapBuffers, false);
    }

    @Override
    public void putDirectBuffer(ByteBuffer buf) {
        Queue<ByteBuffer> queue = directBuffers;
        if (queue.size() < poolSize)
            queue.offer(buf);
    }

    @Override
    public void putHeapBuffer(ByteBuffer buf) {
        Queue<ByteBuffer> queue = heapBuffers;
        if (queue.size() < poolSize)
            queue.offer(buf);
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
        // Only pooled buffers are dropped; buffers still lent out can be put back later.
        directBuffers.clear();
        heapBuffers.clear();
    }
}
