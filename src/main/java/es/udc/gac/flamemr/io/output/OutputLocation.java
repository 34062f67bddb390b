package es.udc.gac.flamemr.io.output;

import org.apache.hadoop.fs.Path;

/**
 * Where a split writer puts a chunk. Writers lock on and key their maps by the location object,
 * so there is one instance per output file.
 */
public abstract class OutputLocation {

	public OutputLocation() {
	}

	public abstract Path getPath();

	@Override
	public String toString() {
		return "OutputLocation(" + getPath() + ")";
	}

}
