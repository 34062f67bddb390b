/*
 * Checked base exception that puts the current time in milliseconds in parentheses before the
 * message, as in "(1234) text"; only the cause-only constructor leaves this prefix out.
 */
package es.udc.gac.flamemr.util;

public class FlameMRException extends Exception {

    public FlameMRException() {
        super("(" + System.currentTimeMillis() + ") "); 
    }

    public FlameMRException(String message) {
        super("(" + System.currentTimeMillis() + ") " + message); 
    }

    public FlameMRException(String string, Throwable e) {
        super("(" + System.currentTimeMillis() + ") " + string, e);
    }

    public FlameMRException(Exception e) {
        super(e);
    }
}
