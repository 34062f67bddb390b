/*
 * Saves and loads a list of Hadoop Writables as one file: a variable-length count followed by each
 * object's own serialized fields in list order. Reading needs a WritableFactory that makes empty
 * instances of the right class, because the file stores no type information; each instance is
 * filled with readFields in turn. IO failures surface as FlameMRIOException.
 */
package es.udc.gac.flamemr.io;

import es.udc.gac.flamemr.core.conf.AbstractConfiguration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableFactory;
import org.apache.hadoop.io.WritableUtils;

public class FileSystemUtils {

	public static void writeWritablesFile(AbstractConfiguration conf,
			List<? extends Writable> inputWritables, Path splitsFileDst)
			throws FlameMRIOException {

		FSDataOutputStream ostream = null;
		try {
			FileSystem fs = FileSystem.get(conf.getConfiguration());
			// Octal permission 0710: the owner gets full access, the group only execute, others
			// nothing.
			ostream = FileSystem.create(fs, splitsFileDst, new FsPermission(
					(short) 0710));

			writeWritables(inputWritables, ostream);

		} catch (IOException e) {
			throw new FlameMRIOException(e);
		} finally {
			try {
				if (ostream != null)
					ostream.close();
			} catch (IOException e) {
				throw new FlameMRIOException(e);
			}
		}

	}

	private static void writeWritables(List<? extends Writable> inputWritables,
			FSDataOutputStream ostream) throws IOException {
		// The count comes first so the reader knows how many instances to create; an empty list
		// writes only the count 0.
		WritableUtils.writeVInt(ostream, inputWritables.size());
		for (Writable inputWritable : inputWritables) {
			inputWritable.write(ostream);
		}
	}

	private static List<? extends Writable> readWritables(
			FSDataInputStream istream, WritableFactory factory)
			throws IOException {

		List<Writable> inputWritables;

		try {

			int length = WritableUtils.readVInt(istream);

			inputWritables = new ArrayList<Writable>(length);

			for (int i = 0; i < length; i++) {
				Writable inputWritable = factory.newInstance();
				inputWritable.readFields(istream);
				inputWritables.add(inputWritable);
			}
		} finally {
			// The stream is closed here whether reading succeeds or fails, so the public overload
			// does not close it again.
			IOUtils.closeStream(istream);
		}

		return inputWritables;
	}

	public static List<? extends Writable> readWritables(AbstractConfiguration conf,
			Path path, WritableFactory factory) throws FlameMRIOException {
		try {
			FSDataInputStream istream = path.getFileSystem(conf.getConfiguration()).open(path);
			return readWritables(istream, factory);
		} catch (IOException e) {
			throw new FlameMRIOException(e);
		}
		
	}

}
