/*
 * Supplies empty FileInputLocation objects for Writable deserialization to fill through
 * readFields.
 */
package es.udc.gac.flamemr.io.input;

import org.apache.hadoop.io.Writable;

/**
 * Creates empty FileInputLocation instances.
 */
public class FileInputLocationFactory extends InputLocationFactory {

	@Override
	public Writable newInstance() {
		return new FileInputLocation();
	}
	
}
