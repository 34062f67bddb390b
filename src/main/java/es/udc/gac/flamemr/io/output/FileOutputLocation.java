/*
 * Holds the file path of one output location for writers to open.
 */
package es.udc.gac.flamemr.io.output;

import org.apache.hadoop.fs.Path;

public class FileOutputLocation extends OutputLocation {
  Path path;

  public FileOutputLocation(Path outputPath) {
    this.path = outputPath;
  }

  @Override
  public Path getPath() {
    return path;
  }
}
