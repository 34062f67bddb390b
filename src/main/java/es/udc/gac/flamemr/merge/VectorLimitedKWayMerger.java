package es.udc.gac.flamemr.merge;

import es.udc.gac.flamemr.core.conf.AbstractConfiguration;
import es.udc.gac.flamemr.core.conf.MergerConf;
import es.udc.gac.flamemr.core.data.chunk.DataBufferFactory;
import es.udc.gac.flamemr.core.data.chunk.DataChunk;
import es.udc.gac.flamemr.core.data.record.RecordReader;
import es.udc.gac.flamemr.core.data.spill.DataPool;
import es.udc.gac.flamemr.core.task.operation.OperationType;
import es.udc.gac.flamemr.io.FlameMRIOException;
import es.udc.gac.flamemr.util.FlameMRException;
import es.udc.gac.flamemr.util.InstanceCreationException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.mapreduce.InputFormat;

/**
 * A k-way limited merger that uses a vector of RecordReaders.
 *
 */
public class VectorLimitedKWayMerger<KEY extends Comparable<KEY>, VALUE> extends Merger<KEY, VALUE> {
	
	// Logger
	private static final Log LOG = LogFactory.getLog(VectorLimitedKWayMerger.class);
	
	/**
	 * Default fraction of worker memory the merger may fill with open input buffers, used when
	 * LimitedKWayMerger.limit is not set.
	 */
	private static final double DEFAULTSIZEPERCENTAGE = 0.5;
	
	private AbstractConfiguration conf;
	private InputFormat<KEY, VALUE> inputFormat;
	private DataBufferFactory dataBufferFactory;
	private DataPool dataChunkPool;
	private int kLimit;
	
	@SuppressWarnings("unchecked")
	@Override
	public Merger<KEY, VALUE> init(AbstractConfiguration conf)
			throws InstanceCreationException, FlameMRIOException {
		this.conf = new MergerConf(conf);
		this.inputFormat = (InputFormat<KEY, VALUE>) this.conf.getInputFormat();
		this.dataBufferFactory = this.conf.getDataBufferFactory();
		this.dataChunkPool = this.conf.getDataChunkPool();
		
		float sizePercentage = (float) conf.getDouble("LimitedKWayMerger.limit", 
				DEFAULTSIZEPERCENTAGE);
	  	
		// kLimit is the number of chunk buffers this thread's share of that memory can hold,
		// truncated to an int; e.g. 0.5 * 8192 MiB / (4 threads * 64 MiB) = 16 readers. A merge
		// pass needs at least 2: the running result and one new chunk.
		this.kLimit = Math.max(2, (int)(sizePercentage * conf.getWorkerMemoryBytes() / 
				(conf.getNumberOfThreads() * this.dataChunkPool.getBufferSize())));
		LOG.info("Initialized LimitedKWayMerger with kLimit=" + this.kLimit);
		
		return this;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Collection<DataChunk> merge(List<DataChunk> alreadyMerged, List<DataChunk> newChunks)
			throws FlameMRException {
		// Common variables
		int newChunksSize = newChunks.size();
		if (newChunksSize == 0)
			return new ArrayList<DataChunk>(alreadyMerged);
		// Partition numbers and key/value classes are taken from the first new chunk, so all
		// chunks given to one merge must share them.
		int absolutePartition = newChunks.get(0).getAbsolutePartition();
		int relativePartition = newChunks.get(0).getRelativePartition();
		String keyClass = newChunks.get(0).getKeyClass();
		String valueClass = newChunks.get(0).getValueClass();
		
		// Easy way out!
		if (alreadyMerged.size() == 0 && newChunksSize == 1)
			return Collections.singletonList(newChunks.get(0));
		
		// Set k and generate RecordReaders
		int recordReadersSize = Math.min(newChunksSize + alreadyMerged.size(), kLimit);
		// Already merged chunks are loaded without checking the limit, so alreadyMerged must not
		// hold more than kLimit chunks.
		RecordReader<KEY, VALUE>[] recordReaders = new RecordReader[recordReadersSize];
		int n = 0;
		// j is the count of used slots; exhausted readers leave null holes and j does not shrink
		// until the next pass resets it.
		int j = 0; //recordReaders filled position
		for (DataChunk chunk : alreadyMerged) {
			RecordReader<KEY, VALUE> recordReader = 
				inputFormat.getRecordReader(conf, chunk);
			// Every reader is advanced to its first record before it enters the array, so
			// comparisons always see a current key; readers of empty chunks never enter it.
			if (recordReader.nextKeyValue())
				recordReaders[j++] = recordReader;
		}

		// Continue merging chunks
		while (true) {
			// Fill free positions with readers of the new chunks
			while (n < newChunksSize && j < recordReadersSize) {
				DataChunk chunk = newChunks.get(n++);
				RecordReader<KEY, VALUE> recordReader = 
					inputFormat.getRecordReader(conf, chunk);
				if (recordReader.nextKeyValue())
					recordReaders[j++] = recordReader;
			}

			// Get the index of the record reader with lowest key
			int minRecordIndex = getMinRecordIndex(recordReaders, j);
			
			// Empty output chunk and merge chunks if necessary
			DataChunk outputChunk = this.dataChunkPool.newDataChunk(
					OperationType.MERGE, keyClass, valueClass, absolutePartition, 
					relativePartition, dataBufferFactory, 0L);
			// The output buffer is held while pairs are appended and released at the end of the
			// pass.
			outputChunk.getCurrentData().hold();
			
			// Get all values for this recordReader while there are records
			while (minRecordIndex != -1) {
				// Pairs are copied in ascending key order; on equal keys the lowest slot wins
				// because the search only replaces on a strict less-than.
				RecordReader<KEY, VALUE> recordReader = recordReaders[minRecordIndex];
				// Copy output pair
				recordReader.copyPair(outputChunk);
				
				// Read again recordReader
				if (!recordReader.nextKeyValue())
					j = removeIndex(recordReaders, j, minRecordIndex);
				
				// Search next minRecordIndex
				minRecordIndex = getMinRecordIndex(recordReaders, j);
			}
			outputChunk.getCurrentData().release();
			
			// Return if there are no more new chunks
			if (n >= newChunksSize)
				return Collections.singletonList(outputChunk);
			
			// Read the merged chunk and continue
			RecordReader<KEY, VALUE> recordReader = 
				inputFormat.getRecordReader(conf, outputChunk);
			// The chunk just written becomes slot 0 of the next pass and the freed slots take more
			// new chunks, so each later pass merges up to kLimit - 1 new chunks into the running
			// result.
			j = 0;
			if (recordReader.nextKeyValue())
				recordReaders[j++] = recordReader;
		}
	}
	
	/**
	 * Gets the lower key index from given array of record readers. 
	 * 
	 * @param recordReaders Array of record readers.
	 * @param size Size of array with filled positions.
	 * 
	 * @return The lower index. -1 if array is empty.
	 */
	private int getMinRecordIndex(RecordReader<KEY, VALUE>[] recordReaders, int size) {
		// Skip leading null slots so the first comparison starts from a live reader.
		int minRecordIndex = 0;
		// Get first available recordReader
		while (minRecordIndex < size && recordReaders[minRecordIndex] == null)
			minRecordIndex++;
		// Check if first available recordReader not exists
		if (minRecordIndex >= size)
			return -1;
		// Iterate for remaining filled positions
		for (int i = minRecordIndex; i < size; i++) {
			// Only compare if position is filled
			if (recordReaders[i] != null) {
				// minRecordIndex = i if recordReaders[i] key is lower
				if (recordReaders[i].compareTo(recordReaders[minRecordIndex]) < 0)
					minRecordIndex = i;
			}
		}
		return minRecordIndex;
	}
	
	/**
	 * Empty given position from array of record
	 * 
	 * @param recordReaders Array of record.
	 * @param size Size of array with filled positions.
	 * @param index Index position to remove.
	 * 
	 * @return The new size of filled array with removed index.
	 */
	private int removeIndex(RecordReader<KEY, VALUE>[] recordReaders, int size, int index) {
		// The slot is nulled instead of compacted, so the filled size stays the same and
		// getMinRecordIndex skips the hole.
		recordReaders[index] = null;
		return size;
	}

}
