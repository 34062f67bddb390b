package es.udc.gac.flamemr.io.net;

import es.udc.gac.flamemr.util.UtilThreadFactory;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Manages the execution of {@link NetworkService}s in a fixed size thread
 * pool.
 * 
 * @see UtilThreadFactory
 */
public class ServicePool extends ThreadPoolExecutor {
  /**
   * Core and maximum sizes are equal and the queue is unbounded. Services beyond corePoolSize wait
   * in the queue instead of being rejected.
   */
  public ServicePool(int corePoolSize) {
    super(corePoolSize, corePoolSize, 0L, TimeUnit.MILLISECONDS,
        new LinkedBlockingQueue<Runnable>(), new UtilThreadFactory("service"));
  }
}
