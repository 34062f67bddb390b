/*
 * Contract for buffer pools: init configures the pool and returns it, the get methods return a
 * buffer of at least the requested capacity, the put methods hand a buffer back so the pool may
 * reuse it, and clear drops what is pooled.
 */
package es.udc.gac.flamemr.util.buffer;

import es.udc.gac.flamemr.core.conf.AbstractConfiguration;
import es.udc.gac.flamemr.io.FlameMRIOException;
import es.udc.gac.flamemr.util.FlameMRException;
import es.udc.gac.flamemr.util.InstanceCreationException;

import java.nio.ByteBuffer;

public interface ByteBufferPool {

    public ByteBufferPool init(AbstractConfiguration conf) 
            throws InstanceCreationException, FlameMRIOException;

    public ByteBuffer getDirectBuffer(int capacity) throws FlameMRException;

    public ByteBuffer getHeapBuffer(int capacity) throws FlameMRException;

    public void putDirectBuffer(ByteBuffer buf);

    public void putHeapBuffer(ByteBuffer buf);
    
    public ByteBuffer getSmallBuffer(int capacity) 
            throws FlameMRException;

    public void putSmallBuffer(ByteBuffer buf);

    public void clear();
    
}
