package es.udc.gac.flamemr.io.output;

import es.udc.gac.flamemr.core.conf.AbstractConfiguration;
import es.udc.gac.flamemr.io.FlameMRIOException;

import java.io.IOException;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * Helpful methods to ease creation of correct output results. */
public class FileUtils {
  private static final String SUCCEEDED_FILE_NAME = "_SUCCESS";

  /** Creates the success marker file into the output directory. */
  public static void writeSuccessFile(AbstractConfiguration conf)
      throws FlameMRIOException {
    // The marker is an empty file, created and closed at once.
    Path markerPath = new Path(conf.getOutputDir(), SUCCEEDED_FILE_NAME);
    try {
      FileSystem.get(conf.getConfiguration()).create(markerPath).close();
    } catch (IOException e) {
      throw new FlameMRIOException(e);
    }
  }

  /** Remove the output directory. */
  public static void removeOutput(AbstractConfiguration conf)
      throws FlameMRIOException {
    try {
      // Deletes recursively. The boolean result is ignored, so a missing directory raises no
      // error.
      FileSystem.get(conf.getConfiguration()).delete(new Path(conf.getOutputDir()),
          true);
    } catch (IllegalArgumentException | IOException e) {
      throw new FlameMRIOException(e);
    }
  }
}
