/*
 * Reads sequence-file input. Input files are listed through the parent class, and any listed
 * directory is replaced by its data file. Each chunk is read with a shuffle record reader, and
 * files are split with a sequence-file split reader that is initialized from the configuration.
 */
package org.apache.hadoop.mapreduce.lib.input;

import es.udc.gac.flamemr.core.conf.AbstractConfiguration;
import es.udc.gac.flamemr.core.data.chunk.DataChunk;
import es.udc.gac.flamemr.core.data.record.RecordReader;
import es.udc.gac.flamemr.io.input.SplitReader;
import es.udc.gac.flamemr.io.sequence.SequenceFileSplitReader;
import es.udc.gac.flamemr.shuffle.ShuffleRecordReader;
import es.udc.gac.flamemr.util.FlameMRException;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * InputFormat using a {@link SequenceFile}.
 * @param <K> the key type
 * @param <V> the value type
 */
public class SequenceFileInputFormat<K, V> extends FileInputFormat<K, V> {

	@Override
	protected List<FileStatus> listStatus(AbstractConfiguration conf)
			throws IOException {
		List<FileStatus> files = super.listStatus(conf);
		FileStatus file;
		Path p;
		FileSystem fs;
		// The length is read once before the loop. Because set only replaces entries, the list
		// keeps its size and this bound stays valid.
		int len = files.size();
		// XXX Workaround for dealing with Hadoop sequence files dirs
		for (int i = 0; i < len; i++) {
			file = files.get(i);
			if (file.isDirectory()) {
				p = file.getPath();
				fs = p.getFileSystem(conf.getConfiguration());
				// The directory entry is replaced, at the same index, by the status of its child
				// named data. If that child is missing, getFileStatus throws an IOException out of
				// listStatus.
				files.set(i, fs.getFileStatus(new Path(p, "data")));
			}
		}
		return files;
	}

	@Override
	public RecordReader<K, V> getRecordReader(AbstractConfiguration conf,
			DataChunk dataChunk) throws FlameMRException {
		return new ShuffleRecordReader<K, V>(dataChunk, conf);
	}

	@Override
	public SplitReader getSplitReader(AbstractConfiguration conf)
			throws FlameMRException {
		// The split reader is set up with this configuration before it is returned.
		return new SequenceFileSplitReader<K, V>().init(conf);
	}

}
