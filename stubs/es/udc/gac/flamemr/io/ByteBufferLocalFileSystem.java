// STAND-IN for the byte-buffer reads of HDFS (which cannot run here): see the class comment.
package es.udc.gac.flamemr.io;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.hadoop.fs.ByteBufferReadable;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSInputStream;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RawLocalFileSystem;

/**
 * STAND-IN for the byte-buffer reads of HDFS, which cannot run here: the NIO split readers
 * (NIOFileBlockReader, NIOFileLineBlockReader) read into ByteBuffers, which Hadoop's local file
 * system does not support. With fs.file.impl set to this class they read local files.
 */
public class ByteBufferLocalFileSystem extends RawLocalFileSystem {

	@Override
	public FSDataInputStream open(Path f, int bufferSize) throws IOException {
		return new FSDataInputStream(new ByteBufferInputStream(super.open(f, bufferSize)));
	}

	private static class ByteBufferInputStream extends FSInputStream implements ByteBufferReadable {
		private final FSDataInputStream in;

		ByteBufferInputStream(FSDataInputStream in) {
			this.in = in;
		}

		@Override
		public int read(ByteBuffer buf) throws IOException {
			byte[] bytes = new byte[buf.remaining()];
			int read = in.read(bytes, 0, bytes.length);
			if (read > 0)
				buf.put(bytes, 0, read);
			return read;
		}

		@Override
		public int read() throws IOException {
			return in.read();
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			return in.read(b, off, len);
		}

		@Override
		public void seek(long pos) throws IOException {
			in.seek(pos);
		}

		@Override
		public long getPos() throws IOException {
			return in.getPos();
		}

		@Override
		public boolean seekToNewSource(long targetPos) {
			return false;
		}

		@Override
		public void close() throws IOException {
			in.close();
		}
	}
}
