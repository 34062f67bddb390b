/*
 * Unchecked exception for a failed operation, built from a message, a cause, or both; it adds no
 * timestamp.
 */
package es.udc.gac.flamemr.util;

public class FailedOperationException extends RuntimeException {
    public FailedOperationException(String string) {
        super(string);
    }
    public FailedOperationException(String string, Throwable e) {
        super(string, e);
    }

    public FailedOperationException(Exception e) {
        super(e);
    }
}
