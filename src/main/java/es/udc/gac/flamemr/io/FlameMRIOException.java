/*
 * Project exception for file input/output failures, wrapping a cause or carrying a message.
 */
package es.udc.gac.flamemr.io;

import es.udc.gac.flamemr.util.FlameMRException;

public class FlameMRIOException extends FlameMRException{
	
	public FlameMRIOException(Exception e) {
		super(e);
	}

	public FlameMRIOException(String string) {
		super(string);
	}
}
