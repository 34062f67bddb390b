/*
 * Checked exception thrown when a configured class cannot be found or instantiated; messages get
 * the timestamp prefix.
 */
package es.udc.gac.flamemr.util;

public class InstanceCreationException extends FlameMRException {
    public InstanceCreationException(String string) {
        super(string);
    }

    public InstanceCreationException(String message, Exception e) {
        super(message, e);
    }
}
