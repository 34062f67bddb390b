package es.udc.gac.flamemr.io.net;

import es.udc.gac.flamemr.core.conf.AbstractConfiguration;
import es.udc.gac.flamemr.core.data.structure.DataStructure;
import es.udc.gac.flamemr.util.FlameMRException;

/**
 * This class constructs a network service for ask about splits affected to this
 * worker and the exact position of data.
 * 
 * It's implemented as a {@link Runnable} to be used in an executor service.
 */
public class NetworkService implements Runnable {
  private NetworkManager networkManager;

  /**
   * Create a network service.
   * 
   * @param conf Application configuration.
   * @param inputDataStructure Input data structure from where to get and
   *          append {@link DataChunk}s.
   * @param networkDestination Server destination.
   * @param verbose
   * @throws FlameMRException
   */
  public NetworkService(AbstractConfiguration conf,
      DataStructure inputDataStructure, NetworkDestination networkDestination,
      boolean verbose) throws FlameMRException {
    // Shares the factory's single manager and registers the input structure with it before the
    // service is prepared at the destination.
    networkManager = NetworkManagerFactory.newNetworkManager(conf, verbose)
        .initService(inputDataStructure, conf);

    networkManager.createService(networkDestination);
  }
  
  /**
   * Begin to listen to client petitions.
   */
  public void run() {
    // Runnable.run cannot throw checked exceptions, so a failure is wrapped in a RuntimeException.
    // When run in an executor, the failure shows up through the task's Future rather than at the
    // caller.
    try {
      networkManager.launchService();
    } catch (FlameMRException e) {
      throw new RuntimeException("Exception while running ReduceInputService",
          e);
    }
  }

  /**
   * Stops the network service. 
   * @throws NetworkException
   */
  public void stop() throws NetworkException {
    networkManager.stopService();
  }
}
