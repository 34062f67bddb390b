/*
 * Maps each data chunk to a file output location named after its absolute partition, keeping one
 * location object per relative partition of this worker and reusing it for later chunks.
 */
package es.udc.gac.flamemr.io.output;

import es.udc.gac.flamemr.core.conf.AbstractConfiguration;
import es.udc.gac.flamemr.core.data.chunk.DataChunk;

import org.apache.hadoop.fs.Path;

public class FileOutputLocalizer implements OutputLocalizer {
  private String path;
  private FileOutputLocation[] locations;

  @Override
  public OutputLocalizer init(AbstractConfiguration conf, String path) {
    this.path = path;

    int nLocations = conf.getNumberOfPartitionsPerWorker();
    locations = new FileOutputLocation[nLocations];

    return this;
  }

  @Override
  public OutputLocation localizeOutput(DataChunk chunk) {
    int relativePartition = chunk.getRelativePartition();

    // A location is built on first use; for example a path of "out/part-" and absolute partition 7
    // give "out/part-00007", since the number is zero-padded to five digits.
    if (locations[relativePartition] == null) {
      String partitionID = String.format("%05d", chunk.getAbsolutePartition());
      locations[relativePartition] = new FileOutputLocation(new Path(path
          + partitionID));
    }

    return locations[relativePartition];
  }

  public String toString() {
    return "OutputLocalizer(" + path + ")";
  }
}
