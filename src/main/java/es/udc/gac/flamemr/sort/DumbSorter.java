/*
 * Passes the input chunk through unchanged as the single output chunk.
 */
package es.udc.gac.flamemr.sort;

import es.udc.gac.flamemr.core.conf.AbstractConfiguration;
import es.udc.gac.flamemr.core.data.chunk.DataChunk;
import es.udc.gac.flamemr.util.FlameMRException;

/**
 * Sort maker that does not sort the data chunk
 */
public class DumbSorter<KEY, VALUE> extends Sorter<KEY, VALUE> {

	private DataChunk chunk;
	private boolean chunkLeft;
	
	@Override
	public Sorter<KEY, VALUE> init(AbstractConfiguration conf, DataChunk chunk) throws FlameMRException {
		
		this.chunk = chunk;
		// Takes an extra reference for the chunk it hands out; close releases it with free.
		chunk.reference();
		chunkLeft = true;
		return this;
	}

	@Override
	public boolean hasRemainingOutput() { return chunkLeft; }

	@Override
	public DataChunk nextOutputChunk() throws FlameMRException {
		
		// Returns the chunk on the first call only; later calls get null.
		if (chunkLeft) {
			chunkLeft = false;
			return chunk;
		}
		return null;
	}

	@Override
	public void close() throws FlameMRException { chunk.free(); }

}
