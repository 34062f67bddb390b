/*
 * Writes chunks as raw bytes to output files and keeps one stream open per output location across
 * writes, so repeated writes to a location go to the same stream; close() then closes all the
 * streams together.
 */
package es.udc.gac.flamemr.io.output;

import es.udc.gac.flamemr.core.conf.AbstractConfiguration;
import es.udc.gac.flamemr.io.FlameMRIOException;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class PoolFileWriter extends TextFileWriter {
  private static final Log LOG = LogFactory.getLog(PoolFileWriter.class);

  private AbstractConfiguration conf;

  /**
   * Streams are keyed by location, so chunks of one partition reach the same stream when the
   * localizer hands out the same location object.
   */
  private Map<OutputLocation, FSDataOutputStream> openLocations;

  public PoolFileWriter init(AbstractConfiguration conf) {
    super.init(conf);
    this.conf = conf;
    openLocations = new ConcurrentHashMap<OutputLocation, FSDataOutputStream>();
    return this;
  }

  public void close() throws FlameMRIOException {
    LOG.info("Closing PoolFileWriter: " + openLocations.size()
        + " open locations");

    // Every stream is closed even if one fails; the first failure is thrown after the loop.
    IOException error = null;
    for (FSDataOutputStream outputStream : openLocations.values()) {
      try {
        outputStream.close();
      } catch (IOException e) {
        if (error == null)
          error = e;
      }
    }
    if (error != null)
      throw new FlameMRIOException(error);
  }

  protected FSDataOutputStream openLocation(OutputLocation location)
      throws IOException {
    FSDataOutputStream outputStream = openLocations.get(location);

    if (outputStream == null) {
      // This locks the same location monitor that TextFileWriter.write already holds for this
      // location, so opening and writing a location happen one thread at a time.
      synchronized (location) {
        if (outputStream == null) {
          Path path = location.getPath();

          LOG.info("Opening location " + location);

          FileSystem fs = path.getFileSystem(conf.getConfiguration());
          // With overwrite set to false, creation throws an IOException if the file already
          // exists, for example after an earlier run.
          outputStream = fs.create(path, false);

          openLocations.put(location, outputStream);
        }
      }
    }

    return outputStream;
  }

  protected void closeLocation(FSDataOutputStream outputStream) {
    // Streams stay open until close() is called.
  }

}
