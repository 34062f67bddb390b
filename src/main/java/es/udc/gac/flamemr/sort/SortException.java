/*
 * Unchecked exception for sorting failures, carrying a message.
 */
package es.udc.gac.flamemr.sort;

public class SortException extends RuntimeException {

	public SortException(String string) { super(string); }
}
