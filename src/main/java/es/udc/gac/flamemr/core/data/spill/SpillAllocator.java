package es.udc.gac.flamemr.core.data.spill;

import es.udc.gac.flamemr.core.conf.AbstractConfiguration;
import es.udc.gac.flamemr.io.FlameMRIOException;

import java.util.Arrays;

/**
 * Places the spill files of a worker. There is one spill folder in each of the worker's local
 * directories (the comma-separated "worker.local.directory", or java.io.tmpdir when unset), and
 * the chunks are spread over them by id.
 */
public class SpillAllocator {

	private static final String WORKERLOCALDIRPROPERTY = "worker.local.directory";
	private static final String SPILLDIRPREFIX = "spill-";

	private final String[] spillDirs;

	private SpillAllocator(String[] spillDirs) {
		this.spillDirs = spillDirs;
	}

	/**
	 * Returns an allocator over the worker's spill folders, creating them (LocalFS.createDirectory)
	 * if missing. It keeps no other state, so the worker's single data pool asks for it once.
	 */
	public static SpillAllocator getSpillAllocator(AbstractConfiguration conf)
			throws FlameMRIOException {
		String[] localDirs = conf.getStrings(WORKERLOCALDIRPROPERTY,
				System.getProperty("java.io.tmpdir"));
		String[] spillDirs = new String[localDirs.length];
		for (int i = 0; i < localDirs.length; i++) {
			spillDirs[i] = localDirs[i] + "/" + SPILLDIRPREFIX + conf.getWorkerId();
			conf.getLocalFS().createDirectory(spillDirs[i]);
		}
		return new SpillAllocator(spillDirs);
	}

	/**
	 * A distinct file for each buffer (index) of each chunk; chunk ids are unique in the process.
	 */
	public String getSpillLocation(int chunkId, int index) {
		return spillDirs[chunkId % spillDirs.length] + "/chunk_" + chunkId + "_" + index;
	}

	@Override
	public String toString() {
		return "SpillAllocator(" + Arrays.toString(spillDirs) + ")";
	}
}
