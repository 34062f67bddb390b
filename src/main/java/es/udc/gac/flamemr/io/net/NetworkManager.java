package es.udc.gac.flamemr.io.net;

import es.udc.gac.flamemr.core.conf.AbstractConfiguration;
import es.udc.gac.flamemr.core.data.chunk.DataChunk;
import es.udc.gac.flamemr.core.data.structure.DataStructure;
import es.udc.gac.flamemr.io.FlameMRIOException;
import es.udc.gac.flamemr.util.FailedTaskException;
import es.udc.gac.flamemr.util.FlameMRException;
import es.udc.gac.flamemr.util.InstanceCreationException;

import java.nio.ByteBuffer;

/**
 * Base class for changing data chunks over the network.
 */
public abstract class NetworkManager {
  /**
   * Type of connection. Required for correctly connect the origin and
   * destination parts of the created pipe.
   */
  public enum ConnectionType {
    /**
     * To send data chunks to other worker. A DATA pipe is creates in both
     * sides, receiver and producer.
     * 
     * @see OperationType#COPY_RECEIVE
     * @see OperationType#COPY_SEND
     */
    DATA,
    /**
     * To send barrier messages to other worker. A BARRIER pipe is creates
     * in both sides, receiver and producer.
     * 
     * @see OperationType#BARRIER
     */
    BARRIER,
    /**
     * To send counter messages to other worker. A COUNTER pipe is creates
     * in both sides, receiver (worker to master) and producer (master to
     * worker).
     */
    COUNTER
  }

  /** A counter for accounting network data. */
  public enum NetworkCounters {
    /**
     * One pair per direction: data and bytes received, data and bytes sent.
     */
    NETWORK_RECEIVED_DATA, NETWORK_READED_BYTES, NETWORK_SENT_DATA, NETWORK_WRITTEN_BYTES
  }

  /**
   * Initialize the NetworkManager.
   * 
   * This method is usually invoked once by {@link NetworkManagerFactory}
   * 
   * @param conf {@link AbstractConfiguration} of the application.
   * @param verbose Verbosity flag.
   * @return This network manager instance.
   * @throws FlameMRException 
   */
  public abstract NetworkManager init(AbstractConfiguration conf,
      boolean verbose) throws FlameMRException;

  /** Blocks until all destination has received the data sent up to this point. */
  public abstract void barrier() throws NetworkException, FlameMRException;

  /**
   * Transfers a {@link DataChunk} to a remote {@link Worker}.
   * 
   * @param chunk the data chunk to sent.
   * @param destination The remote location of the worker.
   * @return Total bytes sent to the remote site.
   * @throws FlameMRException If some problem had happened. For instance a
   *           lost network connection.
   */
  public abstract long sendChunk(DataChunk chunk, NetworkDestination destination)
      throws NetworkException, FlameMRException;

  /**
   * Creates a new instance or fill necessary control data structures for
   * managing a new service for the next best effort network transfers.
   * 
   * @param inputDataStructure
   * @param conf
   * @return This instance.
   * @throws NetworkException
   * @throws InstanceCreationException
   * @throws FlameMRIOException
   * @throws FlameMRException
   */
  public abstract NetworkManager initService(DataStructure inputDataStructure,
      AbstractConfiguration conf) throws NetworkException,
      InstanceCreationException, FlameMRIOException, FlameMRException;

  /**
   * Prepares operation to create a responsive service through
   * configuration.
   * 
   * @param serverDest
   * @throws FlameMRException
   */

  public abstract void createService(NetworkDestination serverDest)
      throws FlameMRException;

  /**
   * Create necessary data structures to respond to client petitions.
   * 
   * @throws NetworkException
   */
  public abstract void launchService() throws FlameMRException;

  /**
   * Stops the service waiting for a correct shutdown.
   * 
   * @throws NetworkException
   */
  public abstract void stopService() throws NetworkException;

  /**
   * NetworkManagerFactory hands the same instance to every caller, so closing it affects every
   * service that obtained it. NetworkService drives the service lifecycle: it calls initService
   * and createService when constructed, launchService from run(), and stopService from stop().
   */
  public abstract void close() throws NetworkException, FailedTaskException;

  /**
   * Sends a raw buffer over the pipe of the given ConnectionType. As the enum notes, the same pipe
   * type must exist on both sides.
   */
  public abstract void sendBuffer(ConnectionType type,
      NetworkDestination destination, ByteBuffer buffer)
      throws FlameMRException;

  /**
   * Declared separately from init and initService, so callers decide when connections are set up.
   */
  public abstract void initConnections() throws FlameMRException;
}
