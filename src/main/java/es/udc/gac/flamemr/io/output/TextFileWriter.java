/*
 * Shared write path for file writers: write() locks the output location, copies every buffer of
 * the chunk to the stream returned by the subclass's openLocation, adds the byte count to the
 * WRITTENBYTES counter and passes the stream to closeLocation, which decides whether it stays
 * open.
 */
package es.udc.gac.flamemr.io.output;

import es.udc.gac.flamemr.core.conf.AbstractConfiguration;
import es.udc.gac.flamemr.core.data.chunk.DataBuffer;
import es.udc.gac.flamemr.core.data.chunk.DataChunk;
import es.udc.gac.flamemr.io.FlameMRIOException;
import es.udc.gac.flamemr.util.FlameMRException;

import java.io.IOException;
import java.util.Iterator;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.mapreduce.Counters;

public abstract class TextFileWriter implements SplitWriter {

  private Counters counters;

  private enum WriterCounters {
    WRITTENBYTES
  }

  public TextFileWriter init(AbstractConfiguration conf) {
    this.counters = conf.getCounters();
    return this;
  }

  public int write(DataChunk chunk, OutputLocation location)
      throws FlameMRException {
    Iterator<? extends DataBuffer> datas = chunk.readData().iterator();
    int writtenBytes = 0;

    // Holding the location's monitor keeps concurrent writes to one file from interleaving their
    // buffers.
    synchronized (location) {
        writtenBytes = writeDataToLocation(datas, location);
        counters.incrCounter(WriterCounters.WRITTENBYTES, writtenBytes);
    }

    return writtenBytes;
  }

  protected int writeDataToLocation(Iterator<? extends DataBuffer> datas,
      OutputLocation location) throws FlameMRException {
    int writtenBytes = 0;
    DataBuffer data = datas.next();
    // Each buffer is held only while its bytes are copied, then released.
    data.hold();
    FSDataOutputStream outputStream = null;

    try {
      outputStream = openLocation(location);

      outputStream.write(data.getArray(), 0, data.getLen());
      // The total is the sum of the buffer lengths; for example, buffers of 100 and 40 bytes give
      // 140.
      writtenBytes += data.getLen();
      data.release();

      while (datas.hasNext()) {
        data = datas.next();
        data.hold();

        outputStream.write(data.getArray(), 0, data.getLen());
        writtenBytes += data.getLen();
        data.release();
      }

    } catch (IOException e) {
      // every IOException here is thrown while data is held
      data.release();
      throw new FlameMRIOException(e);
    } finally {
      // This runs on both success and failure; outputStream is still null here if openLocation
      // threw.
      closeLocation(outputStream);
    }

    return writtenBytes;
  }

  protected abstract FSDataOutputStream openLocation(OutputLocation location)
      throws IOException;

  protected abstract void closeLocation(FSDataOutputStream outputStream)
      throws FlameMRIOException;

}
