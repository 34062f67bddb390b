package es.udc.gac.flamemr.sort;

import es.udc.gac.flamemr.core.conf.AbstractConfiguration;
import es.udc.gac.flamemr.core.data.chunk.DataChunk;
import es.udc.gac.flamemr.io.BDType;
import es.udc.gac.flamemr.util.ClassLoaderUtils;
import es.udc.gac.flamemr.util.FlameMRException;
import es.udc.gac.flamemr.util.InstanceCreationException;

/**
 * Call init first; the implementations here return null from nextOutputChunk once
 * hasRemainingOutput is false.
 */
public abstract class Sorter<KEY, VALUE> {
	
	public abstract Sorter<KEY, VALUE> init(AbstractConfiguration conf, DataChunk chunk) throws FlameMRException;
	public abstract boolean hasRemainingOutput();
	public abstract DataChunk nextOutputChunk() throws FlameMRException;
	public abstract void close() throws FlameMRException;

	/**
	 * Record readers refill one key and one value object, so a sorter keeps copies.
	 */
	@SuppressWarnings("unchecked")
	protected static <T extends BDType> T copy(T record) throws InstanceCreationException {
		T copy = (T) ClassLoaderUtils.newInstanceByClass(record.getClass());
		record.copyTo(copy);
		return copy;
	}
}
