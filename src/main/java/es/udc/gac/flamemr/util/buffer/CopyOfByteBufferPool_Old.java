/*
 * Static, process-wide buffer pool in which each buffer is paired with a one-permit semaphore at
 * the same list index; a taken permit means the buffer is lent out. A get scans for a buffer that
 * is large enough and whose permit is free, and otherwise allocates one of exactly the requested
 * size with its permit already taken. Direct buffers go back by having their permit released and
 * stay pooled for the life of the process.
 */
package es.udc.gac.flamemr.util.buffer;

import es.udc.gac.flamemr.util.FlameMRException;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CopyOfByteBufferPool_Old {
    private static Log LOG = LogFactory.getLog(CopyOfByteBufferPool_Old.class);

    /**
     * Each buffer list and its semaphore list must stay the same length and aligned by index, and
     * they are only changed together under the buffer list's lock.
     */
    private static List<ByteBuffer> directBuffers = new LinkedList<ByteBuffer>();
    private static List<Semaphore> directBuffersSemaphores = new LinkedList<Semaphore>();

    private static List<ByteBuffer> heapBuffers = new LinkedList<ByteBuffer>();
    private static List<Semaphore> heapBuffersSemaphores = new LinkedList<Semaphore>();

    public static ByteBuffer getDirectBuffer(int capacity) 
            throws FlameMRException {
        int size;
        synchronized (directBuffers) {
            // The scan runs under the lock, as the lists are not safe to read while another
            // thread adds to them.
            size = directBuffers.size();
            for (int i = 0; i < size; i++) {
                ByteBuffer buf = directBuffers.get(i);
                // tryAcquire never blocks, so a lent-out buffer is skipped: with a lent 4096-byte
                // buffer and a free 8192-byte one, a request for 4000 returns the 8192-byte
                // buffer, cleared.
                if (buf.capacity() >= capacity && directBuffersSemaphores.get(i).tryAcquire()) {
                    buf.clear();
                    return buf;
                }
            }
        }
        // Allocation runs outside the lock, so other threads can keep scanning meanwhile.
        final ByteBuffer newBuffer = ByteBuffer.allocateDirect(capacity);
        Semaphore newSemaphore = new Semaphore(1);
        // This takes the single permit, which marks the new buffer as in use by this caller,
        // before other threads can see it.
        try { newSemaphore.acquire(); } 
        catch (InterruptedException e) {
            // acquire throws InterruptedException if the thread's interrupt flag is already set,
            // even though the permit is free, and the new buffer is then never added.
            throw new FlameMRException("Exception while acquiring new semaphore", e); } 
        synchronized (directBuffers) {
            directBuffers.add(newBuffer);
            directBuffersSemaphores.add(newSemaphore);
        }
        return newBuffer;
    }

    public static ByteBuffer getHeapBuffer(int capacity) 
            throws FlameMRException {
        int size;
        synchronized (heapBuffers) {
            size = heapBuffers.size();
            for (int i = 0; i < size; i++) {
                ByteBuffer buf = heapBuffers.get(i);
                // putHeapBuffer removes the entry instead of releasing the permit. Heap buffers are
                // therefore handed out once and then dropped.
                if (buf != null && buf.capacity() >= capacity) {
                    Semaphore s = heapBuffersSemaphores.get(i);
                    if (s != null && s.tryAcquire()) {
                        buf.clear();
                        return buf;
                    }
                }
            }
        }
        final ByteBuffer newBuffer = ByteBuffer.allocate(capacity);
        Semaphore newSemaphore = new Semaphore(1);
        try { newSemaphore.acquire(); } 
        catch (InterruptedException e) {
            throw new FlameMRException("Exception while acquiring new semaphore", e); } 
        synchronized (heapBuffers) {
            heapBuffers.add(newBuffer);
            heapBuffersSemaphores.add(newSemaphore);
        }
        return newBuffer;
    }

    public static void putDirectBuffer(ByteBuffer buf) {
        int size;
        synchronized (directBuffers) {
            size = directBuffers.size();
            for (int i = 0; i < size; i++) {
                ByteBuffer buffer = directBuffers.get(i);
                // Matching is by reference, so only the exact object that was handed out gets its
                // permit released; any other buffer is just logged.
                if (buffer == buf) {
                    directBuffersSemaphores.get(i).release();
                    return;
                }
            }
        }
        LOG.error(buf + "not found in direct buffers pool");
    }

    public static void putHeapBuffer(ByteBuffer buf) {
        int size;
        synchronized (heapBuffers) {
            size = heapBuffers.size();
            for (int i = 0; i < size; i++) {
                ByteBuffer buffer = heapBuffers.get(i);
                if (buffer == buf) {
                    // The inner block re-enters the monitor the thread already holds, since Java
                    // locks are reentrant; removing both entries at index i keeps the lists
                    // aligned.
                    synchronized (heapBuffers) {
                        heapBuffers.remove(i);
                        heapBuffersSemaphores.remove(i);
                    }
                    return;
                }
            }
        }
        LOG.error(buf + "not found in heap buffers pool");
    }

    public static ByteBuffer getSmallBuffer(int capacity) 
            throws FlameMRException {
        // Small buffers are freshly allocated on the heap on each call, and putSmallBuffer does
        // nothing with them.
        return ByteBuffer.allocate(capacity);
    }

    public static void putSmallBuffer(ByteBuffer buf) {
    }
}
