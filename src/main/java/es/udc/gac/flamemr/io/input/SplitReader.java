/*
 * Turns an input split into a data chunk; init takes the configuration and returns a reader, which
 * read then uses for each split.
 */
package es.udc.gac.flamemr.io.input;

import es.udc.gac.flamemr.core.conf.AbstractConfiguration;
import es.udc.gac.flamemr.core.data.chunk.DataChunk;
import es.udc.gac.flamemr.util.FlameMRException;

public interface SplitReader {

    public SplitReader init(AbstractConfiguration conf) throws FlameMRException;

    public DataChunk read(InputSplit split) throws FlameMRException;
}
