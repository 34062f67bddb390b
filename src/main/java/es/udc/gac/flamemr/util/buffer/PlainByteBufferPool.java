package es.udc.gac.flamemr.util.buffer;

import es.udc.gac.flamemr.core.conf.AbstractConfiguration;
import es.udc.gac.flamemr.util.FlameMRException;

import java.nio.ByteBuffer;

/**
 * This pool never reuses anything. Every get allocates exactly the requested capacity and every
 * put is ignored, so init reads no configuration and clear has nothing to drop.
 */
public class PlainByteBufferPool implements ByteBufferPool {

    public PlainByteBufferPool() {
    }

    @Override
    public ByteBufferPool init(AbstractConfiguration conf) {
        return this;
    }
    
    @Override
    public ByteBuffer getDirectBuffer(int capacity) 
            throws FlameMRException {
        // Memory held by a direct buffer outside the heap is reclaimed only after the buffer
        // object itself is collected.
        return ByteBuffer.allocateDirect(capacity);
    }

    @Override
    public ByteBuffer getHeapBuffer(int capacity) 
            throws FlameMRException {
        return ByteBuffer.allocate(capacity);
    }

    @Override
    public void putDirectBuffer(ByteBuffer buf) {
        // Not pooling buffers, do nothing and let Garbage Collector do the job
    }

    @Override
    public void putHeapBuffer(ByteBuffer buf) {
        // Not pooling buffers, do nothing and let Garbage Collector do the job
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
    }
}
