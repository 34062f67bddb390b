package es.udc.gac.flamemr.merge;

import es.udc.gac.flamemr.core.conf.AbstractConfiguration;
import es.udc.gac.flamemr.core.data.chunk.DataChunk;
import es.udc.gac.flamemr.io.FlameMRIOException;
import es.udc.gac.flamemr.util.FlameMRException;
import es.udc.gac.flamemr.util.InstanceCreationException;

import java.util.Collection;
import java.util.List;

/**
 * A class that merges {@link DataChunk}s with sorted information.
 *
 */
public abstract class Merger<KEY, VALUE> {
	
	/**
	 * Initialises the merger
	 * 
	 * @param conf The configuration of this FlameMR worker.
	 */
	public abstract Merger<KEY, VALUE> init(AbstractConfiguration conf)
			throws InstanceCreationException, FlameMRIOException;
	
	/**
	 * Merges the {@link DataChunk}s in the given vectors of chunks
	 */
	public abstract Collection<DataChunk> merge(List<DataChunk> alreadyMerged,
		List<DataChunk> newChunks) throws FlameMRException;
	
}
