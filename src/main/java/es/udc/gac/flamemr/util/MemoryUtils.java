/*
 * Releases memory under pressure: it empties the configured byte buffer pool so pooled buffers
 * lose their pool references, has the data chunk pool check its capacity, then requests a garbage
 * collection.
 */
package es.udc.gac.flamemr.util;

import es.udc.gac.flamemr.core.conf.AbstractConfiguration;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MemoryUtils {

    private static final Log LOG = LogFactory.getLog(MemoryUtils.class);

    public static void freeMemorySpace(AbstractConfiguration conf) throws FlameMRException {
        LOG.warn("Freeing memory space");
        conf.getByteBufferPool().clear();
        conf.getDataChunkPool().checkCapacity();
        System.gc();
    }
}
