package es.udc.gac.flamemr.io.output;

import es.udc.gac.flamemr.core.conf.AbstractConfiguration;
import es.udc.gac.flamemr.core.data.chunk.DataChunk;
import es.udc.gac.flamemr.io.FlameMRIOException;
import es.udc.gac.flamemr.util.FlameMRException;
import es.udc.gac.flamemr.util.InstanceCreationException;

/**
 * Creates storable results in several split formats.
 * 
 * SplitWriter must be initialized. After each {@link DataChunk} has been
 * written {@link SplitWriter#close} must be called.
 */
public interface SplitWriter {
  /**
   * Must be called before write. Implementations return themselves.
   */
  public SplitWriter init(AbstractConfiguration conf)
      throws InstanceCreationException;

  /**
   * Returns the number of bytes written for the chunk.
   */
  public int write(DataChunk noSortedSplit, OutputLocation location)
      throws FlameMRIOException, FlameMRException;

  /**
   * Called once, after all chunks have been written.
   */
  public void close() throws FlameMRIOException;
}
