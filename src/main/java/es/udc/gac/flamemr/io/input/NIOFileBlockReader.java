/*
 * Reads one split's byte range from a Hadoop file system into the write-side ByteBuffer of a
 * pooled input DataChunk sized to the split length. init must run first to supply the
 * configuration, chunk pool and buffer factory. read seeks to the split start and reads until the
 * ByteBuffer is full or the stream ends, then requires the byte count to equal the split length.
 * On success the buffer is flipped to that count and released; on failure the chunk goes back to
 * the pool.
 */
package es.udc.gac.flamemr.io.input;

import es.udc.gac.flamemr.core.conf.AbstractConfiguration;
import es.udc.gac.flamemr.core.data.chunk.DataBuffer;
import es.udc.gac.flamemr.core.data.chunk.DataBufferFactory;
import es.udc.gac.flamemr.core.data.chunk.DataChunk;
import es.udc.gac.flamemr.core.data.spill.DataPool;
import es.udc.gac.flamemr.core.task.operation.OperationType;
import es.udc.gac.flamemr.io.FlameMRIOException;
import es.udc.gac.flamemr.util.FlameMRException;
import es.udc.gac.flamemr.util.InstanceCreationException;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * Reads a whole split into the ByteBuffer of a single DataChunk.
 */
public class NIOFileBlockReader implements SplitReader {
	
	private AbstractConfiguration conf;
	private DataPool dataChunkPool;
	private DataBufferFactory dataBufferFactory;
	
	public NIOFileBlockReader() { }
	
	@Override
	public NIOFileBlockReader init(AbstractConfiguration conf) throws InstanceCreationException, FlameMRIOException {
		this.conf = conf;
		this.dataChunkPool = conf.getDataChunkPool();
		this.dataBufferFactory = conf.getDataBufferFactory();
		return this;
	}

	/**
	 * Reads the split directly into the data buffer's ByteBuffer
	 */
	@Override
	public DataChunk read(InputSplit location) throws FlameMRException {
		long len = location.getLength();
		long start = location.getStart();
		Path path = location.getPath();
		
		DataChunk outputDataChunk = dataChunkPool.newDataChunk(OperationType.INPUT, dataBufferFactory, (int) len, start);
		DataBuffer dataBuf = outputDataChunk.getCurrentData();
		dataBuf.hold();
	    ByteBuffer buf = dataBuf.getByteBufferToWrite();

	    int readedBytes = 0;
	    FSDataInputStream inputStream = null;
	    try {
		    // open and position the split
			FileSystem fs = path.getFileSystem(conf.getConfiguration());
			inputStream = fs.open(path);
			inputStream.seek(start);
			
			while (buf.hasRemaining()) {
				int tmpBytes = inputStream.read(buf);
				// A negative count marks the end of the stream, and leaving here with the buffer
				// not full makes the length check below fail.
				if (tmpBytes < 0) {
					break;
				}
	    		readedBytes += tmpBytes;
	    	}
			// Throwing IOException here sends a short read through the same catch that returns the
			// chunk to the pool.
			if (readedBytes != len) {
				throw new IOException("Readed bytes do not match block length: readed=" + readedBytes + " length=" + len);
			}
	    } catch (IOException e) {
			// A failed read releases the buffer and hands the chunk back to the pool.
			dataBuf.release();
			outputDataChunk.reference();
			outputDataChunk.free();
			throw new FlameMRIOException(e);
		} finally {
			try {
				if (inputStream != null) { inputStream.close(); }
			} catch (IOException e) {
				throw new FlameMRIOException(e);
			}
		}
	    
	    // This runs only when the count equals len, so the valid data is always exactly the split.
	    dataBuf.flip(readedBytes);
	    dataBuf.release();
		return outputDataChunk;
	}

}
