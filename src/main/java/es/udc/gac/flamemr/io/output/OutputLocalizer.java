package es.udc.gac.flamemr.io.output;

import es.udc.gac.flamemr.core.conf.AbstractConfiguration;
import es.udc.gac.flamemr.core.data.chunk.DataChunk;

/**
 * This class is responsible for translating local {@link DataChunk}s into output
 * locations.
 * 
 * OutputLocalizer is a factory pattern class which initializes internal
 * placement structures.
 */
public interface OutputLocalizer {
  /**
   * Must be called before localizeOutput. It returns this so the call can be chained.
   */
  public abstract OutputLocalizer init(AbstractConfiguration conf,
      String outputJobDir);

  /**
   * Returns the position where to write {@code chunk}.
   * 
   * @param chunk Split.
   * @return {@link OutputLocation} of the chunk.
   */
  public abstract OutputLocation localizeOutput(DataChunk chunk);
}
