/*
 * Common contract for sorters: init binds a configuration and an input chunk, nextOutputChunk is
 * called while hasRemainingOutput is true, and close ends use.
 */
package es.udc.gac.flamemr.sort;

import es.udc.gac.flamemr.core.conf.AbstractConfiguration;
import es.udc.gac.flamemr.core.data.chunk.DataChunk;
import es.udc.gac.flamemr.util.FlameMRException;

public abstract class Sorter<KEY, VALUE> {
	
	public abstract Sorter<KEY, VALUE> init(AbstractConfiguration conf, DataChunk chunk) throws FlameMRException;
	public abstract boolean hasRemainingOutput();
	public abstract DataChunk nextOutputChunk() throws FlameMRException;
	public abstract void close() throws FlameMRException;
}
