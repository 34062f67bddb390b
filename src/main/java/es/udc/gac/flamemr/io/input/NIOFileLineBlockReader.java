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
        // example, a 1,000,000-byte split with factor 1.05 gets 1,050,000 bytes. A longer last
        // line grows it.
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
                returnedBuf = readFirstLine(tmpBuf, inputStream, buf, usefulBytes, len);
                readedBytes += returnedBuf[0];
                usefulBytes += returnedBuf[1];
            }
            // Bytes consumed while skipping the first line count against the split length, so the
            // block read stops at the split end.
            usefulBytes += readBlock(inputStream, buf, (int) len - readedBytes);

            // When the whole split was read, the last line may be cut at its end, so read on through
            // the next delimiter.
            if (inputStream.getPos() == start + len) {
                returnedBuf = readLastLine(tmpBuf, inputStream, dataBuf, buf, usefulBytes);
                readedBytes += returnedBuf[0];
                usefulBytes += returnedBuf[1];
            }

        } catch (IOException e) {
            // A failed read releases the buffer and hands the chunk back to the pool.
            dataBuf.release();
            outputDataChunk.reference();
            outputDataChunk.free();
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
     * reads are discarded until the split ends; no read goes past its end.
     */
    private int[] readFirstLine(byte[] tmpBuf, FSDataInputStream inputStream,
            ByteBuffer buffer, int off, long len) throws IOException {

        int lineStartIndex = -1;
        int usefulBytes = 0;
        int readedBytes = 0;
        int tmpBytes;

        do {
            tmpBytes = inputStream.read(tmpBuf, 0,
                    (int) Math.min(tmpBuf.length, len - readedBytes));
            if (tmpBytes > 0) {
                readedBytes += tmpBytes;
                for (int i = 0; i < tmpBytes; i++) {
                    if (tmpBuf[i] == lineDelimiter) {
                        lineStartIndex = i + 1;
                        break;
                    }
                }
                if (lineStartIndex == -1) {
                    continue;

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
     * data runs out, the whole tail is copied. The buffer grows when the line does not fit in it.
     */
    private int[] readLastLine(byte[] tmpBuf, FSDataInputStream inputStream, DataBuffer dataBuf,
            ByteBuffer buffer, int off) throws IOException, FlameMRException {

        int lineEndIndex = -1;
        int usefulBytes = 0;
        int readedBytes = 0;
        int tmpBytes;

        do {
            tmpBytes = inputStream.read(tmpBuf);
            if (tmpBytes > 0) {
                readedBytes += tmpBytes;
                for (int i = 0; i < tmpBytes; i++) {
                    if (tmpBuf[i] == lineDelimiter) {
                        lineEndIndex = i;
                        break;
                    }
                }
                if (lineEndIndex == -1) {
                    buffer = ensureRemaining(dataBuf, buffer, tmpBytes);
                    buffer.put(tmpBuf, 0, tmpBytes);
                    usefulBytes += tmpBytes;
                    continue;

                } else {
                    buffer = ensureRemaining(dataBuf, buffer, lineEndIndex + 1);
                    buffer.put(tmpBuf, 0, lineEndIndex + 1);
                    usefulBytes += lineEndIndex + 1;
                }
            }
            break;
        } while (true);

        return new int[]{readedBytes, usefulBytes};
    }

    /**
     * Grows the data buffer when n more bytes do not fit in the buffer being written, keeping the
     * bytes written so far, and returns the buffer to write to.
     */
    private ByteBuffer ensureRemaining(DataBuffer dataBuf, ByteBuffer buffer, int n)
            throws FlameMRException {
        if (buffer.remaining() < n) {
            int off = buffer.position();
            int newCapacity = Math.max(off + n, (int) (dataBuf.capacity() * overallocateFactor));
            dataBuf.flip(off);
            dataBuf.resize(newCapacity);
            buffer = dataBuf.getByteBufferToWrite();
            buffer.position(off);
        }
        return buffer;
    }

    /**
     * Reads straight into the buffer until len bytes arrive or the stream ends. Meanwhile the
     * buffer's limit stands len bytes ahead, so no read goes past the split end.
     */
    private int readBlock(FSDataInputStream inputStream, ByteBuffer buffer, int len)
            throws IOException {
        int usefulBytes = 0;
        int limit = buffer.limit();
        buffer.limit(buffer.position() + len);
        while (buffer.hasRemaining() && usefulBytes < len) {
            int tmpBytes = inputStream.read(buffer);
            if (tmpBytes < 0) {
                break;
            }
            usefulBytes += tmpBytes;
        }
        buffer.limit(limit);
        return usefulBytes;
    }
}
