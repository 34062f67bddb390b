/*
 * Moves whole data buffers to and from local files through a FileChannel, and creates or deletes
 * spill paths. Both write and read take a hold on the buffer before touching it, and return 0 with
 * nothing moved if that hold fails. I/O errors, including a failure to close, come out as
 * FlameMRIOException.
 */
package es.udc.gac.flamemr.io.local;

import es.udc.gac.flamemr.core.data.chunk.DataBuffer;
import es.udc.gac.flamemr.io.FlameMRIOException;
import es.udc.gac.flamemr.util.FlameMRException;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Set;

public class LocalFS {

    public long write(DataBuffer buf, String location) throws FlameMRException {
        FileChannel channel = null;
        RandomAccessFile file = null;

        try {
            // Mode "rw" creates the file if absent but does not truncate it, so an existing file
            // longer than the buffer keeps its old tail bytes.
            file = new RandomAccessFile(location, "rw");
            channel = file.getChannel();
            if (!buf.hold()) {
                return 0;
            }
            ByteBuffer byteBuffer = buf.getByteBufferToRead();
            int len = buf.getLen();
            int writtenBytes = 0;

            // A channel write may take only part of the buffer, so it loops until the buffer is
            // drained.
            while (byteBuffer.hasRemaining()) {
                writtenBytes += channel.write(byteBuffer);
            }
            buf.release();
            // The count drained from the read view must match the buffer's length; any other count
            // fails after the hold is already released.
            if (writtenBytes != len) {
                throw new FlameMRIOException(writtenBytes + " bytes written to "
                        + file + " from " + buf + ", expected " + len);
            }
            return writtenBytes;
        } catch (IOException e) {
            throw new FlameMRIOException(e);
        } finally {
            // An exception thrown while closing replaces any exception already leaving the try
            // block.
            try {
                if (channel != null) {
                    channel.close();
                }
                if (file != null) {
                    file.close();
                }
            } catch (IOException e) {
                throw new FlameMRIOException(e);
            }
        }
    }

    public long read(DataBuffer buf, String location) throws FlameMRException {
        FileChannel channel = null;
        RandomAccessFile file = null;

        try {
            file = new RandomAccessFile(location, "r");
            channel = file.getChannel();
            if (!buf.hold()) {
                return 0;
            }
            ByteBuffer byteBuffer = buf.getByteBufferToWrite();
            int len = buf.getLen();
            int n;
            int readedBytes = 0;

            // Stops once len bytes have arrived or the file ends; a short file leaves readedBytes
            // below len.
            while (readedBytes != len && (n = channel.read(byteBuffer)) != -1) {
                readedBytes += n;
            }
            if (readedBytes != len) {
                buf.release();
                throw new FlameMRIOException(readedBytes + " bytes readed from "
                        + file + " to " + buf + ", expected " + len);
            }
            // Marks the len bytes just read as the buffer's data so it can be read.
            buf.flip(len);
            buf.release();
            return readedBytes;
        } catch (IOException e) {
            throw new FlameMRIOException(e);
        } finally {
            try {
                if (channel != null) {
                    channel.close();
                }
                if (file != null) {
                    file.close();
                }
            } catch (IOException e) {
                throw new FlameMRIOException(e);
            }
        }
    }
    
    public void createDirectory(String spillDir) throws FlameMRIOException {
        Path dir = Paths.get(spillDir);
        // Any existing path returns at once, without checking that it is a directory or what its
        // permissions are.
        if (Files.exists(dir)) {
            return;
        }
        // Owner gets read, write and execute; group gets read only; others get nothing.
        Set<PosixFilePermission> permissions
                = PosixFilePermissions.fromString("rwxr-----");
        FileAttribute<Set<PosixFilePermission>> fileAttributes
                = PosixFilePermissions.asFileAttribute(permissions);
        try {
            Files.createDirectories(dir, fileAttributes);
        } catch (IOException e) {
            throw new FlameMRIOException(e);
        }
    }

    public void delete(String location) throws FlameMRIOException {
        Path path = Paths.get(location);
        try {
            // A missing file makes Files.delete throw, and that is wrapped like any other I/O
            // error.
            Files.delete(path);
        } catch (IOException e) {
            throw new FlameMRIOException(e);
        }
    }
}
