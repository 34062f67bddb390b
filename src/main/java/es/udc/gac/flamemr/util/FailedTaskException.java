/*
 * Checked exception for a failed task; the message form gets the FlameMRException timestamp
 * prefix.
 */
package es.udc.gac.flamemr.util;

public class FailedTaskException extends FlameMRException {
    public FailedTaskException(String message) {
        super(message);
    }
    public FailedTaskException(Exception e) {
        super(e);
    }
}
