package org.apache.hadoop.mapreduce.lib.input;

import es.udc.gac.flamemr.core.conf.AbstractConfiguration;
import es.udc.gac.flamemr.io.input.FileInputLocation;
import es.udc.gac.flamemr.io.input.InputReaderFactory;
import es.udc.gac.flamemr.io.input.InputSplit;
import es.udc.gac.flamemr.io.input.SplitReader;
import es.udc.gac.flamemr.util.FlameMRException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.fs.BlockLocation;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.apache.hadoop.mapreduce.InputFormat;

/**
 * Base of the file-based input formats: the files of the job's input dirs, one split per file
 * block, read by the configured split reader.
 * @param <K> the input key class
 * @param <V> the input value class
 */
public abstract class FileInputFormat<K, V> extends InputFormat<K, V> {

	/**
	 * The split reader class: FileBlockReader (default), FileLineBlockReader, NIOFileBlockReader or
	 * NIOFileLineBlockReader.
	 */
	private static final String SPLITREADERCLASSPROPERTY = "SplitReader.class";

	/**
	 * The record delimiter of the line block readers; only its first character is used, as a byte.
	 */
	private static final String DELIMITERPROPERTY = "textinputformat.record.delimiter";

	private static final PathFilter HIDDENFILEFILTER = new PathFilter() {
		@Override
		public boolean accept(Path p) {
			String name = p.getName();
			return !name.startsWith("_") && !name.startsWith(".");
		}
	};

	private byte delimiter = '\n';

	/**
	 * The delimiter is taken from conf here, before the shared split reader is created, because
	 * the line block readers ask this format for it in their init.
	 */
	@Override
	public SplitReader getSplitReader(AbstractConfiguration conf) throws FlameMRException {
		delimiter = (byte) conf.get(DELIMITERPROPERTY, "\n").charAt(0);
		return InputReaderFactory.newInputReader(conf, SPLITREADERCLASSPROPERTY);
	}

	/**
	 * The record delimiter, '\n' unless the job sets one.
	 */
	public byte getDelimiter() {
		return delimiter;
	}

	/**
	 * Lists the entries of the job's input dirs (comma-separated); an input path naming a file
	 * lists that file. Names starting with "_" or "." are skipped.
	 */
	protected List<FileStatus> listStatus(AbstractConfiguration conf) throws IOException {
		List<FileStatus> files = new ArrayList<FileStatus>();
		for (String dir : conf.getInputDir().split(",")) {
			Path p = new Path(dir);
			FileSystem fs = p.getFileSystem(conf.getConfiguration());
			files.addAll(Arrays.asList(fs.listStatus(p, HIDDENFILEFILTER)));
		}
		return files;
	}

	/**
	 * One split per block of each listed file, located at the block's hosts (cached hosts being
	 * in memory). Empty files give no split.
	 */
	public List<InputSplit> getSplits(AbstractConfiguration conf) throws IOException {
		List<InputSplit> splits = new ArrayList<InputSplit>();
		for (FileStatus file : listStatus(conf)) {
			Path path = file.getPath();
			FileSystem fs = path.getFileSystem(conf.getConfiguration());
			for (BlockLocation block : fs.getFileBlockLocations(file, 0, file.getLen())) {
				splits.add(new FileInputLocation(path, block.getOffset(), block.getLength(),
						block.getHosts(), block.getCachedHosts()));
			}
		}
		return splits;
	}

}
