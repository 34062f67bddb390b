package es.udc.gac.flamemr.io.net;

import es.udc.gac.flamemr.util.FlameMRException;

/**
 * Exception raised in network transfers of data.
 */
@SuppressWarnings("serial")
public class NetworkException extends FlameMRException {
  /** Constructs an {@link NetworkException} with the specified
   * detail message.
   * 
   * @param string the detail message.
   */
  public NetworkException(String string) {
    // Extends FlameMRException, so callers that declare or catch only FlameMRException also handle
    // network failures.
    super(string);
  }

  /**
   * Constructs an {@link NetworkException} with the specified
   * detail message and inner exception.
   * 
   * @param string the detail message.
   * @param e The inner exception.
   */
  public NetworkException(String string, Throwable e) {
    super(string, e);
  }

  /**
   * Constructs an {@link NetworkException} with the specified
   * inner exception.
   * 
   * @param e The inner exception.
   */
  public NetworkException(Exception e) {
    super(e);
  }
}
