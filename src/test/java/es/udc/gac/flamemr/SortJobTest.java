package es.udc.gac.flamemr;

import static org.junit.Assert.assertEquals;

import es.udc.gac.flamemr.io.ByteBufferLocalFileSystem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.fs.BlockLocation;
import org.apache.hadoop.fs.FileStatus;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Sorts key/value lines with the identity Mapper and Reducer: on one worker, with CRLF lines and
 * with small splits read by the line block readers, and on two that send the chunks in packets.
 */
public class SortJobTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void sortsEachPartitionByKeyAndKeepsEveryLine() throws Exception {
		File dir = tmp.getRoot();
		List<String> input = LocalJobs.writeInput(dir, 400, 97, 1);
		Map<String, String> settings = LocalJobs.settings(dir, 2);
		settings.put("DataPool.buffer.size", "1024");

		LocalJobs.Result result = LocalJobs.run(dir, settings, 1);
		assertEquals(result.stdout, 0, result.exitCode);
		LocalJobs.assertSortedPartitions(dir, input, 2);
	}

	@Test
	public void readsCrlfLinesAsOneLineEach() throws Exception {
		File dir = tmp.getRoot();
		File in = new File(dir, "in");
		in.mkdirs();
		Files.write(new File(in, "part0.txt").toPath(),
				"b\tbeta\r\na\talpha\r\n".getBytes(StandardCharsets.UTF_8));

		LocalJobs.Result result = LocalJobs.run(dir, LocalJobs.settings(dir, 1), 1);
		assertEquals(result.stdout, 0, result.exitCode);
		LocalJobs.assertSortedPartitions(dir, Arrays.asList("a\talpha", "b\tbeta"), 1);
	}

	/**
	 * Local files in blocks of fs.local.block.size, one split each, as HDFS stores them.
	 */
	public static class SmallBlockFileSystem extends ByteBufferLocalFileSystem {
		@Override
		public BlockLocation[] getFileBlockLocations(FileStatus file, long start, long len) {
			List<BlockLocation> blocks = new ArrayList<BlockLocation>();
			for (long offset = 0; offset < file.getLen(); offset += file.getBlockSize())
				blocks.add(new BlockLocation(new String[0], new String[] { "localhost" }, offset,
						Math.min(file.getBlockSize(), file.getLen() - offset)));
			return blocks.toArray(new BlockLocation[0]);
		}
	}

	/**
	 * Splits of 1 KiB, with every tenth line 400 bytes longer: lines cross split ends, and the
	 * line completed past a split end is longer than the room its chunk keeps for it.
	 */
	@Test
	public void lineBlockReadersKeepEveryLineOfSmallSplits() throws Exception {
		String padding = new String(new char[400]).replace('\0', 'x');
		List<String> input = new ArrayList<String>();
		for (int i = 0; i < 400; i++)
			input.add(String.format("k%04d\tvalue %d", (i * 7919) % 97, i)
					+ (i % 10 == 0 ? padding : ""));
		for (String reader : Arrays.asList("FileLineBlockReader", "NIOFileLineBlockReader")) {
			File dir = tmp.newFolder(reader);
			new File(dir, "in").mkdirs();
			Files.write(new File(dir, "in/part0.txt").toPath(),
					(String.join("\n", input) + "\n").getBytes(StandardCharsets.UTF_8));
			Map<String, String> settings = LocalJobs.settings(dir, 2);
			settings.put("DataPool.buffer.size", "1024");
			settings.put("SplitReader.class", "es.udc.gac.flamemr.io.input." + reader);
			settings.put("fs.file.impl", SmallBlockFileSystem.class.getName());
			settings.put("fs.local.block.size", "1024");

			LocalJobs.Result result = LocalJobs.run(dir, settings, 1);
			assertEquals(reader + ": " + result.stdout, 0, result.exitCode);
			LocalJobs.assertSortedPartitions(dir, input, 2);
		}
	}

	/**
	 * Chunks kept as mapped (several pool buffers each) are sent in packets of a size that divides
	 * none of the buffers: every line still reaches the reduces.
	 */
	@Test
	public void sendsChunksOfSeveralBuffersInPackets() throws Exception {
		List<String> output = runInPackets("Sorter.class", "es.udc.gac.flamemr.sort.DumbSorter");
		LocalJobs.assertSameLines(input, output);
	}

	/**
	 * Packets received into buffers that reset their length and position when handed out to write.
	 */
	@Test
	public void receivesPacketsIntoByteBuffers() throws Exception {
		runInPackets("InputDataBuffer.class",
				"es.udc.gac.flamemr.core.data.chunk.HeapByteBufferDataBuffer");
		LocalJobs.assertSortedPartitions(tmp.getRoot(), input, 2);
	}

	private List<String> input;

	/**
	 * Runs the job on two workers, sending chunks in packets of 1000 bytes, and returns the reduce
	 * output lines.
	 */
	private List<String> runInPackets(String property, String value) throws Exception {
		File dir = tmp.getRoot();
		input = LocalJobs.writeInput(dir, 3000, 701, 3);
		Map<String, String> settings = LocalJobs.settings(dir, 2);
		settings.put("DataPool.buffer.size", "1024");
		settings.put("NetworkManager.packet.size", "1000");
		settings.put(property, value);

		LocalJobs.Result result = LocalJobs.run(dir, settings, 2);
		assertEquals(result.stdout, 0, result.exitCode);
		List<String> output = new ArrayList<String>();
		for (List<String> lines : LocalJobs.readOutput(dir, "part-r-").values())
			output.addAll(lines);
		return output;
	}
}
