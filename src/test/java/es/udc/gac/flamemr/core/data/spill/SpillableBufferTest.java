package es.udc.gac.flamemr.core.data.spill;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import es.udc.gac.flamemr.core.conf.Configuration;
import es.udc.gac.flamemr.core.data.chunk.DataBuffer;
import es.udc.gac.flamemr.core.data.chunk.DataChunk;
import es.udc.gac.flamemr.core.task.operation.OperationType;

import java.io.File;
import java.util.Arrays;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Past its spill limit the data pool moves buffers to the worker's local directory; a spilled
 * buffer comes back with the same bytes, and the pool's reserved size follows every move.
 */
public class SpillableBufferTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void spilledBuffersComeBackOrGoAndThePoolAccountsForThem() throws Exception {
		Configuration conf = new Configuration(new org.apache.hadoop.conf.Configuration());
		conf.set("worker.local.directory", tmp.getRoot().getPath());
		// 1 MB: spill past 419430 B, down to 314572 B
		conf.set("Worker.memory", "1");
		DataPool pool = conf.getDataChunkPool();
		try {
			byte[] bytes = new byte[250000];
			new Random(7).nextBytes(bytes);
			DataChunk a = chunk(conf, pool, 300000, bytes);
			DataChunk b = chunk(conf, pool, 150000, new byte[] { 1, 2, 3 });
			awaitSize(pool, 150000); // the oldest buffer, a's, went to disk
			File spillA = spillFile(a);
			assertTrue(spillA.isFile());
			DataChunk c = chunk(conf, pool, 300000, new byte[0]);
			awaitSize(pool, 300000); // then b's
			File spillB = spillFile(b);
			assertTrue(spillB.isFile());

			b.free(); // freed on disk: file gone, its size already given back
			assertFalse(spillB.exists());
			assertSize(pool, 300000);
			c.free();
			assertSize(pool, 0);

			DataBuffer data = a.getCurrentData();
			assertEquals(bytes.length, data.getLen());
			data.hold(); // read back
			assertFalse(spillA.exists());
			assertSize(pool, 300000);
			assertArrayEquals(bytes, Arrays.copyOf(data.getArray(), data.getLen()));
			data.release();
			a.free();
			assertSize(pool, 0);
			assertEquals(0, spillA.getParentFile().list().length);
		} finally {
			pool.close();
		}
	}

	private static DataChunk chunk(Configuration conf, DataPool pool, int capacity, byte[] bytes)
			throws Exception {
		DataChunk chunk = pool.newDataChunk(OperationType.MAP, conf.getDataBufferFactory(),
				capacity, 0);
		chunk.reference();
		chunk.append(bytes, 0, bytes.length);
		return chunk;
	}

	private File spillFile(DataChunk chunk) {
		return new File(tmp.getRoot(), "spill-0/chunk_" + chunk.getID() + "_0");
	}

	/**
	 * The spill thread works on its own; checkCapacity wakes it again if it missed the signal.
	 */
	private static void awaitSize(DataPool pool, long size) throws Exception {
		for (int i = 0; i < 200 && !pool.toString().contains(" size=" + size + "B"); i++) {
			pool.checkCapacity();
			Thread.sleep(50);
		}
		assertSize(pool, size);
	}

	private static void assertSize(DataPool pool, long size) {
		assertTrue(pool.toString(), pool.toString().contains(" size=" + size + "B"));
	}
}
