/*
 * Writes chunks as raw bytes by opening the location's file for each write and closing it right
 * after, so no streams are kept between writes and close() has nothing to release.
 */
package es.udc.gac.flamemr.io.output;

import es.udc.gac.flamemr.core.conf.AbstractConfiguration;
import es.udc.gac.flamemr.io.FlameMRIOException;

import java.io.IOException;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class SimpleFileWriter extends TextFileWriter {
  private AbstractConfiguration conf;

  public SimpleFileWriter init(AbstractConfiguration conf) {
    super.init(conf);
    this.conf = conf;
    return this;
  }

  public void close() throws FlameMRIOException {
    // Nothing to do.
  }

  protected FSDataOutputStream openLocation(OutputLocation location)
      throws IOException {
    Path path = location.getPath();
    FSDataOutputStream outputStream = null;

    FileSystem fs = path.getFileSystem(conf.getConfiguration());
    
    // Appending to an existing file lets several chunks of one partition end up in the same file;
    // the first chunk creates it.
    if (fs.exists(path)) {
      outputStream = fs.append(path);
    } else
      outputStream = fs.create(path, false);

    return outputStream;
  }

  protected void closeLocation(FSDataOutputStream outputStream)
      throws FlameMRIOException {
    if (outputStream != null) {
      try {
        outputStream.close();
      } catch (IOException e) {
        throw new FlameMRIOException(e);
      }
    }
  }

}
