package es.udc.gac.flamemr.io.net;

/**
 * This class represents a destination IP and port.
 * It should be used to reference to a servers, clients or network peers in
 * general.
 */
public interface NetworkDestination {
  /** The host this destination refers. */
  public abstract String getHost();
  /** The port this destination refers. */
  public abstract int getPort();
}
