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

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;

/**
 * Reads a split aligned to line delimiters: the partial first line is skipped
 * and the last line is completed past the split end.
 */
public class FileLineBlockReader implements SplitReader {

    private static final int DEFAULT_TMP_BUF_SIZE = 4096;
    /**
     * Extra room for the last line, which is completed past the split end. With len 1,000,000 and
     * factor 1.05, the buffer is 1,050,000 bytes. A longer last line grows the buffer.
     */
    private static final double DEFAULT_OVERALLOCATE_FACTOR = 1.05;

    private AbstractConfiguration conf;
    private DataPool dataChunkPool;
    private int tmpBufSize;
    private double overallocateFactor;
    private DataBufferFactory dataBufferFactory;
    private byte lineDelimiter;


    public FileLineBlockReader() { }

    @Override
    public FileLineBlockReader init(AbstractConfiguration conf) throws FlameMRException {
        this.conf = conf;
        this.dataChunkPool = conf.getDataChunkPool();
        this.dataBufferFactory = conf.getDataBufferFactory();
        this.tmpBufSize = conf.getInt("line.reader.buf.size", DEFAULT_TMP_BUF_SIZE);
        this.overallocateFactor = conf.getDouble("data.array.overallocate.factor", DEFAULT_OVERALLOCATE_FACTOR);


        // The configured input format must be a FileInputFormat, and the delimiter is a single
        // byte.
        this.lineDelimiter = ((FileInputFormat) conf.getInputFormat()).getDelimiter();

        return this;
    }

    @Override
    public DataChunk read(InputSplit location) throws FlameMRException {
        byte[] tmpBuf = new byte[tmpBufSize];
        long len = location.getLength();
        long start = location.getStart();
        Path path = location.getPath();

        int bufSize = (int) (len * overallocateFactor);

        DataChunk outputDataChunk = dataChunkPool.newDataChunk(
                OperationType.INPUT, dataBufferFactory,
                bufSize, start);
        DataBuffer dataBuf = outputDataChunk.getCurrentData();
        dataBuf.hold();
        byte[] array = dataBuf.getArray();

        int readedBytes = 0;
        int usefulBytes = 0;

        FSDataInputStream inputStream = null;
        try {
            // open and position the split
            FileSystem fs = path.getFileSystem(conf.getConfiguration());
            inputStream = fs.open(path);
            inputStream.seek(start);

            // moves past the next line delimiter so the chunk starts at a whole line
            if (start != 0) { // skips first line
                int[] resultBytesBuf = readFirstLine(tmpBuf, inputStream, array, usefulBytes, len);
                readedBytes += resultBytesBuf[0];
                usefulBytes += resultBytesBuf[1];
            }

            // This counts bytes consumed, not bytes kept. Example: len 100000, and the first
            // 4096-byte read finds the delimiter at index 9. Then 4086 bytes are copied and 95904
            // more are read here at offset 4086. commons-io IOUtils.read may return fewer bytes at
            // end of file.
            usefulBytes += readBlock(inputStream, array, usefulBytes, (int) len - readedBytes);


            // If the whole split was read, the last line may go on past its end: read it through the
            // next delimiter
            if (inputStream.getPos() == start + len) {
                int[] resultBytesBuf = readLastLine(tmpBuf, inputStream, dataBuf, array,
                        usefulBytes);
                readedBytes += resultBytesBuf[0];
                usefulBytes += resultBytesBuf[1];
            }


            // usefulBytes counts only bytes copied into the array, so the skipped partial first
            // line is excluded.
            dataBuf.flip(usefulBytes);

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
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    throw new FlameMRIOException(e);
                }
            }
        }

        return outputDataChunk;
    }

    /**
     * Reads the first line from a partial line (readed block has an offset). The
     * algorithm searches the next newLine within the split and copies the data after it.
     * @param inputStream
     *            Inputstream must be already seeked
     * @return the bytes read from the stream and the bytes copied into array
     * @throws IOException
     */
    private int[] readFirstLine(byte[] tmpBuf, FSDataInputStream inputStream, byte[] array, int off,
            long len) throws IOException {
        // -1 means no delimiter has been seen yet.
        int lineStartIndex = -1;
        int usefulBytes = 0;
        int readedBytes = 0;

        // reads while not find a line start token in first buffer, never past the split end
        while (true) {
            int tmpBytes = inputStream.read(tmpBuf, 0,
                    (int) Math.min(tmpBuf.length, len - readedBytes));

            if (tmpBytes <= 0) { break; }
            readedBytes += tmpBytes;

            // searches for the first line delimiter
            for (int i = 0; i < tmpBytes; i++) {
                if (tmpBuf[i] == lineDelimiter) {
                    lineStartIndex = i + 1;
                    break;
                }
            }

            // If no delimiter appears before the split ends, nothing is copied and the chunk gets no
            // first-line data.
            if (lineStartIndex == -1) {
                // continue searching in the rest of the split
                continue;
            } else {
                // consumes the line partial line, data will be restructured
                usefulBytes = tmpBytes - lineStartIndex;
                // A delimiter in the last position of tmpBuf gives lineStartIndex == tmpBytes, so
                // zero bytes are copied.
                System.arraycopy(tmpBuf, lineStartIndex, array, off, usefulBytes);
            }

            break;
        }
        // Returns {bytes consumed from the stream, bytes copied into array}.
        return new int[]{readedBytes, usefulBytes};
    }

    /**
     * Reads the last line from a partial line (block has a limit). If a line
     * delimiter is found then the remaining data is ignored. Else the remaining
     * data goes to this line. The buffer grows when the line does not fit in it.
     * @return the bytes read from the stream and the bytes copied into array
     * @throws IOException
     */
    private int[] readLastLine(byte[] tmpBuf, FSDataInputStream inputStream, DataBuffer dataBuf,
            byte[] array, int off) throws IOException, FlameMRException {
        int lineEndIndex = -1;
        int usefulBytes = 0;
        int readedBytes = 0;

        while (true) {
            int tmpBytes = inputStream.read(tmpBuf);

            if (tmpBytes <= 0) { break; }
            readedBytes += tmpBytes;


            for (int i = 0; i < tmpBytes; i++) {
                if (tmpBuf[i] == lineDelimiter) {
                    // The index is that of the delimiter itself, and it is copied too, so the last
                    // line keeps its terminator. A delimiter at index 20 copies 21 bytes.
                    lineEndIndex = i;
                    break;
                }
            }

            // It will check if there are more data not readed and it will
            // copy buffer to the usefulBuffer
            if (lineEndIndex == -1) {
                // Without a delimiter the whole buffer belongs to the last line, and reading goes
                // on until the end of the file.
                array = ensureCapacity(dataBuf, array, off + usefulBytes, tmpBytes);
                System.arraycopy(tmpBuf, 0, array, off + usefulBytes, tmpBytes);

                usefulBytes += tmpBytes;

                // continue searching in the rest of the file
                continue;
            } else {
                // reads only up to next line delimiter
                array = ensureCapacity(dataBuf, array, off + usefulBytes, lineEndIndex + 1);
                System.arraycopy(tmpBuf, 0, array, off + usefulBytes, lineEndIndex + 1);
                usefulBytes += lineEndIndex + 1;
            }
            break;
        }

        return new int[]{readedBytes, usefulBytes};
    }

    /**
     * Grows the buffer when n more bytes do not fit after the off bytes written, which it keeps,
     * and returns the array to write to.
     */
    private byte[] ensureCapacity(DataBuffer dataBuf, byte[] array, int off, int n)
            throws FlameMRException {
        if (off + n > dataBuf.capacity()) {
            dataBuf.flip(off);
            dataBuf.resize(Math.max(off + n, (int) (dataBuf.capacity() * overallocateFactor)));
            array = dataBuf.getArray();
        }
        return array;
    }

    /**
     * Returns the number of bytes actually read, which can be less than len at the end of the
     * file.
     */
    private int readBlock(FSDataInputStream inputStream, byte[] array, int off, int len)
            throws IOException {
        return IOUtils.read(inputStream, array, off, len);
    }
}
