package es.udc.gac.flamemr.io.input;

import es.udc.gac.flamemr.core.conf.AbstractConfiguration;
import es.udc.gac.flamemr.core.data.chunk.DataBuffer;
import es.udc.gac.flamemr.core.data.chunk.DataBufferFactory;
import es.udc.gac.flamemr.core.data.chunk.DataChunk;
import es.udc.gac.flamemr.core.data.spill.DataPool;
import es.udc.gac.flamemr.core.task.operation.OperationType;
import es.udc.gac.flamemr.io.FlameMRIOException;
import es.udc.gac.flamemr.util.FlameMRException;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;

/**
 * Reads one split as whole lines into a single data chunk. A split that does not start at offset 0
 * drops its leading partial line, and the line crossing the split end is completed from the bytes
 * after it.
 */
public class NIOFileLineBlockReader implements SplitReader {

    private static final int DEFAULT_TMP_BUF_SIZE = 4096;
    private static final double DEFAULT_OVERALLOCATE_FACTOR = 1.05;

    private AbstractConfiguration conf;
    private DataPool dataChunkPool;
    private DataBufferFactory dataBufferFactory;
    private int tmpBufSize;
    private double overallocateFactor;
    private byte lineDelimiter;

    @Override
    public NIOFileLineBlockReader init(AbstractConfiguration conf)
            throws FlameMRException {
        this.conf = conf;
        dataChunkPool = conf.getDataChunkPool();
        dataBufferFactory = conf.getDataBufferFactory();
        tmpBufSize = conf.getInt("line.reader.buf.size",
                DEFAULT_TMP_BUF_SIZE);
        overallocateFactor = conf.getDouble("data.array.overallocate.factor",
                DEFAULT_OVERALLOCATE_FACTOR);
        lineDelimiter = ((FileInputFormat) conf.getInputFormat()).getDelimiter();
        return this;
    }

    @Override
    public DataChunk read(InputSplit location) throws FlameMRException {
        byte[] tmpBuf = new byte[tmpBufSize];
        long len = location.getLength();
        long start = location.getStart();
        Path path = location.getPath();
        int[] returnedBuf;
        int readedBytes = 0;
        int usefulBytes = 0;
        // The buffer is sized above the split length so the completed last line can fit; for
        // example, a 1,000,000-byte split with factor 1.05 gets 1,050,000 bytes.
        int bufferSize = (int) (len * overallocateFactor);
        DataChunk outputDataChunk;
        DataBuffer dataBuf;
        ByteBuffer buf;
        FSDataInputStream inputStream = null;

        outputDataChunk = dataChunkPool.newDataChunk(OperationType.INPUT,
                dataBufferFactory, bufferSize, start);
        dataBuf = outputDataChunk.getCurrentData();
        // The buffer is held for the whole fill and released only after flip has set its length.
        dataBuf.hold();
        buf = dataBuf.getByteBufferToWrite();
        
        try {
            FileSystem fs = path.getFileSystem(conf.getConfiguration());
            inputStream = fs.open(path);
            inputStream.seek(start);
             
            // Only a split at offset 0 is sure to begin on a line start. Otherwise the bytes up to
            // and including the first delimiter belong to the previous split.
            if (start != 0) {
                returnedBuf = readFirstLine(tmpBuf, inputStream, buf, usefulBytes);
                readedBytes += returnedBuf[0];
                usefulBytes += returnedBuf[1];
            }
            // Bytes consumed while skipping the first line count against the split length, so the
            // block read stops at the split end.
            usefulBytes += readBlock(inputStream, buf, (int) len - readedBytes);

            // Data left past the split means the last line may be cut, so read on through the next
            // delimiter.
            if (inputStream.available() != 0) {
                returnedBuf = readLastLine(tmpBuf, inputStream, buf, usefulBytes);
                readedBytes += returnedBuf[0];
                usefulBytes += returnedBuf[1];
            }

        } catch (IOException e) {
            throw new FlameMRIOException(e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    throw new FlameMRIOException(e);
                }
            }
        }
        dataBuf.flip(usefulBytes);
        dataBuf.release();
        return outputDataChunk;
    }

    /**
     * Returns {bytes consumed from the stream, bytes copied into buffer}. Only the bytes after the
     * first delimiter, within the read that holds it, are copied. While no delimiter is found,
     * reads are discarded until the stream has nothing available.
     */
    private int[] readFirstLine(byte[] tmpBuf, FSDataInputStream inputStream,
            ByteBuffer buffer, int off) throws IOException {

        int lineStartIndex = -1;
        int usefulBytes = 0;
        int readedBytes = 0;
        int tmpBytes;

        do {
            tmpBytes = inputStream.read(tmpBuf);
            if (tmpBytes != 0) {
                readedBytes += tmpBytes;
                for (int i = 0; i < tmpBytes; i++) {
                    if (tmpBuf[i] == lineDelimiter) {
                        lineStartIndex = i + 1;
                        break;
                    }
                }
                if (lineStartIndex == -1) {
                    if (inputStream.available() != 0) {
                        continue;
                    }

                } else {
                    usefulBytes = tmpBytes - lineStartIndex;
                    buffer.put(tmpBuf, lineStartIndex, usefulBytes);
                }
            }
            break;
        } while (true);

        return new int[]{readedBytes, usefulBytes};
    }

    /**
     * Returns {bytes consumed, bytes copied}. Copies up to and including the first delimiter;
     * bytes after it in the same read are consumed but not copied. With no delimiter before the
     * data runs out, the whole tail is copied.
     */
    private int[] readLastLine(byte[] tmpBuf, FSDataInputStream inputStream,
            ByteBuffer buffer, int off) throws IOException {

        int lineEndIndex = -1;
        int usefulBytes = 0;
        int readedBytes = 0;
        int tmpBytes;

        do {
            tmpBytes = inputStream.read(tmpBuf);
            if (tmpBytes != 0) {
                readedBytes += tmpBytes;
                for (int i = 0; i < tmpBytes; i++) {
                    if (tmpBuf[i] == lineDelimiter) {
                        lineEndIndex = i;
                        break;
                    }
                }
                if (lineEndIndex == -1) {
                    buffer.put(tmpBuf, 0, tmpBytes);
                    usefulBytes += tmpBytes;
                    if (inputStream.available() != 0) {
                        continue;
                    }

                } else {
                    buffer.put(tmpBuf, 0, lineEndIndex + 1);
                    usefulBytes += lineEndIndex + 1;
                }
            }
            break;
        } while (true);

        return new int[]{readedBytes, usefulBytes};
    }

    /**
     * Reads straight into the buffer until len bytes arrive or it is full. The last read can go
     * past len, as far as the buffer's remaining space.
     */
    private int readBlock(FSDataInputStream inputStream, ByteBuffer buffer, int len)
            throws IOException {
        int usefulBytes = 0;
        while (buffer.hasRemaining() && usefulBytes < len) {
            usefulBytes
                    += inputStream.read(buffer);
        }
        return usefulBytes;
    }
}
