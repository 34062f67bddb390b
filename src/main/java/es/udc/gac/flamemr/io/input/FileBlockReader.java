/*
 * Reads one split's byte range from a Hadoop file system straight into the array of a pooled input
 * DataChunk sized to the split length. init must run first, since read uses the configuration,
 * chunk pool and buffer factory it stores. read opens the file, seeks to the split start, fills
 * the buffer and flips it to the split length. The buffer is held while it is being filled, and on
 * failure the chunk goes back to the pool before the error is rethrown.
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

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IOUtils;

/**
 * Reads a whole split into a single DataChunk.
 */
public class FileBlockReader implements SplitReader {

	private AbstractConfiguration conf;
    private DataPool dataChunkPool;
    private DataBufferFactory dataBufferFactory;
		
	public FileBlockReader() { }
	
	@Override
	public FileBlockReader init(AbstractConfiguration conf) throws InstanceCreationException, FlameMRIOException {
		this.conf = conf;
	    this.dataChunkPool = conf.getDataChunkPool();
	    this.dataBufferFactory = conf.getDataBufferFactory();
		return this;
	}
	
	@Override
	public DataChunk read(InputSplit location) throws FlameMRException {
		long len = location.getLength();
		long start = location.getStart();
		Path path = location.getPath();
		// The chunk is sized to the split length, and readFully below asks for exactly these
		// bufSize bytes.
		int bufSize = (int) len;
		
		DataChunk outputDataChunk = dataChunkPool.newDataChunk(OperationType.INPUT, dataBufferFactory, bufSize, start);
		DataBuffer dataBuf = outputDataChunk.getCurrentData();
		dataBuf.hold();
		byte[] buf = dataBuf.getArray();

		FSDataInputStream inputStream = null;
		try {
			// open and position the split
			FileSystem fs = path.getFileSystem(conf.getConfiguration());
			inputStream = fs.open(path);
			inputStream.seek(start);

			// read the whole split
			IOUtils.readFully(inputStream, buf, 0, bufSize);
			// Marks all bufSize bytes as valid data, since Hadoop's readFully either fills the
			// whole range or throws.
			dataBuf.flip(bufSize);

			dataBuf.release();
		} catch (IOException e) {
			throw new FlameMRIOException(e);
		} finally {
			// A failed read releases the buffer and hands the chunk back to the pool.
			if (dataBuf.isHolded()) {
				dataBuf.release();
				outputDataChunk.reference();
				outputDataChunk.free();
			}
			try {
				if (inputStream != null) { inputStream.close(); }
			} catch (IOException e) {
				throw new FlameMRIOException(e);
			}
		}
		
		return outputDataChunk;
	}

}
