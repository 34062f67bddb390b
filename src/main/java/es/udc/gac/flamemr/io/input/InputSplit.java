package es.udc.gac.flamemr.io.input;

import java.io.IOException;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Writable;

/**
 * A portion of input data to be read by a worker.
 */
public abstract class InputSplit implements Writable {

	/**
	 * Returns the size of the split in bytes
	 * @return size of split in bytes
	 */
	public abstract long getLength();

	/**
	 * Returns the start position of the split
	 * @return the start position of the split
	 */
	public abstract long getStart();
	
	/**
	 * Returns the path to the file to be read by this split
	 * @return the path to the file to be read by this split
	 */
	public abstract Path getPath();

	/**
	 * Returns a boolean indicating whether the file can be read locally in a host
	 * @return if the host contains data for this split
	 * @throws IOException
	 */
	public abstract boolean isIn(String host) throws IOException;
	
	/**
	 * Returns a boolean indicating whether the data is held in memory in a host
	 * @return if the host contains data for this split in memory
	 * @throws IOException
	 */
	public abstract boolean isInMemory(String host) throws IOException;
	
	/**
	 * Gets the list of hosts that store data for this split.
	 */
	public abstract SplitLocationInfo[] getLocationInfo() throws IOException;
			
}
