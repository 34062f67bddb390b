package es.udc.gac.flamemr.io.net;

import es.udc.gac.flamemr.core.conf.AbstractConfiguration;
import es.udc.gac.flamemr.util.ClassLoaderUtils;
import es.udc.gac.flamemr.util.FlameMRException;

/**
 * Creates a Network Manager instance from worker side.
 * 
 * The class of the network manager must be set by configuration using
 * NetworkManager.class key name. {@link NetworkManagerFactory#newNetworkManager(AbstractConfiguration)}
 * should be invoked to create a client transferring data to the local worker.
 */
public class NetworkManagerFactory {
  /**
   * Configuration key naming the manager class. NIONetworkManager is used when the key is unset.
   */
  private static final String NETWORKMANAGERCLASSPROPERTY = "NetworkManager.class";
  private static final Class<? extends NetworkManager> DEFAULTNETWORKMANAGERCLASS = NIONetworkManager.class;
  private static NetworkManager instance;

  /* Returns the shared network manager, creating it on first use. */
  public static synchronized NetworkManager newNetworkManager(
      AbstractConfiguration conf, boolean verbose) throws FlameMRException {
    // Only the first call creates and initialises the manager. Later calls return that instance
    // and ignore their conf and verbose arguments.
    if (instance == null) {
      instance = ClassLoaderUtils.newInstanceByProperty(conf, 
          NETWORKMANAGERCLASSPROPERTY, DEFAULTNETWORKMANAGERCLASS).init(conf,
          verbose);
    }
    return instance;
  }

  /**
   * Verbose output is on by default.
   */
  public static NetworkManager newNetworkManager(AbstractConfiguration conf)
      throws FlameMRException {
    return newNetworkManager(conf, true);
  }
}
