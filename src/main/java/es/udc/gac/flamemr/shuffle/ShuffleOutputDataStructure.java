/*
 * Sends every chunk added to it over the network to the worker the configuration picks for that
 * chunk, instead of keeping it. init opens the connections that addChunk needs. addChunk drains
 * the chunk's sorter, sends each sorted chunk, checks the byte totals and records the transfer as
 * a COPY_SEND operation. Nothing is ever stored, so get always fails and removal and the counts
 * report nothing.
 */
package es.udc.gac.flamemr.shuffle;

import es.udc.gac.flamemr.core.conf.AbstractConfiguration;
import es.udc.gac.flamemr.core.data.chunk.DataChunk;
import es.udc.gac.flamemr.core.data.structure.DataStructure;
import es.udc.gac.flamemr.core.task.OperationReporter;
import es.udc.gac.flamemr.core.task.operation.OperationInfo;
import es.udc.gac.flamemr.core.task.operation.OperationType;
import es.udc.gac.flamemr.io.FlameMRIOException;
import es.udc.gac.flamemr.io.net.NetworkDestination;
import es.udc.gac.flamemr.io.net.NetworkManager;
import es.udc.gac.flamemr.io.net.NetworkManagerFactory;
import es.udc.gac.flamemr.sort.Sorter;
import es.udc.gac.flamemr.util.FailedOperationException;
import es.udc.gac.flamemr.util.FlameMRException;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicLong;

public class ShuffleOutputDataStructure extends DataStructure {

	/** Number of chunks that have been sended */
	private AtomicLong chunksSended;
	
	private NetworkManager networkManager;
	
	private AbstractConfiguration conf;
	
	// Report shuffle operation
	private OperationReporter operationReporter;
	
	@Override
	public DataStructure init(AbstractConfiguration conf)
			throws FlameMRException {

		this.conf = conf;
		this.networkManager = NetworkManagerFactory.newNetworkManager(conf);
		this.networkManager.initConnections();
		this.chunksSended = new AtomicLong();
		this.operationReporter = OperationReporter.newOperationReporter(conf);
		return this;
	}
	
	@Override
    protected boolean addChunk(DataChunk chunk) throws FlameMRException {
		NetworkDestination destinationWorker = conf.getDestination(chunk);
		Sorter<?, ?> sorter = conf.getSorter(chunk);

		OperationInfo copyOp = new OperationInfo(OperationType.COPY_SEND);
		copyOp.started();
		int sortedSize = 0;
		int copiedSize = 0;
		// The sorter may hand back the input chunk itself; that object is freed only once, after
		// the loop, so it is skipped here.
		while (sorter.hasRemainingOutput()) {
			DataChunk sortedChunk = sorter.nextOutputChunk();
			sortedSize += sortedChunk.getTotalLen();
			copiedSize = (int) (copiedSize + networkManager.sendChunk(sortedChunk, destinationWorker));
			if (sortedChunk != chunk)
				sortedChunk.free();
		}
		// The sorted output must account for every byte of the input; e.g. a 1000-byte chunk
		// sorted into 600 and 400 bytes passes.
		if (sortedSize != chunk.getTotalLen())
			throw new FailedOperationException("Sorted size " + sortedSize + 
					" does not match size of chunk " + chunk);
		sorter.close();
		chunk.free();
		copyOp.finished();
		copyOp.setInputBytes(sortedSize);
		copyOp.setOutputBytes(copiedSize);
		operationReporter.record(copyOp);
		// This count is shown only by toString.
		this.chunksSended.incrementAndGet();
		return true;
	}

	@Override
	public DataChunk get() throws FlameMRIOException {
		throw new FlameMRIOException("Can not get chunk from " + this);
	}
	
	@Override
	protected boolean removeChunk(DataChunk chunk) {
		return false;
	}
	
	@Override
	protected boolean removeChunks(Collection<DataChunk> chunks) {
		return false;
	}

	@Override
	public int remaining() {
		return 0;
	}

	@Override
	public int processing() {
		return 0;
	}
	
	@Override
	public String toString(){
		return "ShuffleOutputDataStructure(" + this.chunksSended + " chunks sended)";
	}

}
