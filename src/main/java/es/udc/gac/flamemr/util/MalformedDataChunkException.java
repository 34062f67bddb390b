/*
 * Checked exception with a single message constructor, inheriting the timestamp prefix of
 * FlameMRException.
 */
package es.udc.gac.flamemr.util;

public class MalformedDataChunkException extends FlameMRException {

    public MalformedDataChunkException(String string) {
        super(string); 
    }

}
