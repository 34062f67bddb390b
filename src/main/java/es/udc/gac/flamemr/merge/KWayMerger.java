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
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

import org.apache.hadoop.mapreduce.InputFormat;

/**
 * A k-way merger that reads every chunk at once, keeping its record readers in a heap.
 *
 */
public class KWayMerger<KEY, VALUE> extends Merger<KEY, VALUE> {

	private AbstractConfiguration conf;
	private InputFormat<KEY, VALUE> inputFormat;
	private DataBufferFactory dataBufferFactory;
	private DataPool dataChunkPool;

	@SuppressWarnings("unchecked")
	@Override
	public Merger<KEY, VALUE> init(AbstractConfiguration conf)
			throws InstanceCreationException, FlameMRIOException {
		this.conf = new MergerConf(conf);
		this.inputFormat = (InputFormat<KEY, VALUE>) this.conf.getInputFormat();
		this.dataBufferFactory = this.conf.getDataBufferFactory();
		this.dataChunkPool = this.conf.getDataChunkPool();
		return this;
	}

	/**
	 * Merges all the chunks into one new chunk; the given chunks are neither changed nor freed.
	 * With fewer than two chunks they are returned as they are.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Collection<DataChunk> merge(List<DataChunk> alreadyMerged, List<DataChunk> newChunks)
			throws FlameMRException {
		List<DataChunk> chunks = new ArrayList<DataChunk>(alreadyMerged);
		chunks.addAll(newChunks);
		if (chunks.size() < 2)
			return chunks;
		// Partition numbers and key/value classes are taken from the first chunk, so all chunks
		// must share them.
		DataChunk first = chunks.get(0);

		// On equal keys the reader of the earlier chunk goes first.
		final RecordReader<KEY, VALUE>[] recordReaders = new RecordReader[chunks.size()];
		PriorityQueue<Integer> heap = new PriorityQueue<Integer>(chunks.size(),
				new Comparator<Integer>() {
					@Override
					public int compare(Integer i, Integer j) {
						int result = recordReaders[i].compareTo(recordReaders[j]);
						return (result != 0) ? result : i.compareTo(j);
					}
				});
		for (int i = 0; i < recordReaders.length; i++) {
			recordReaders[i] = inputFormat.getRecordReader(conf,
					chunks.get(i));
			// Readers of empty chunks never enter the heap
			if (recordReaders[i].nextKeyValue())
				heap.add(i);
		}

		DataChunk outputChunk = dataChunkPool.newDataChunk(OperationType.MERGE,
				first.getKeyClass(), first.getValueClass(), first.getAbsolutePartition(),
				first.getRelativePartition(), dataBufferFactory, 0L);
		// The output buffer is held while pairs are appended.
		outputChunk.getCurrentData().hold();
		while (!heap.isEmpty()) {
			int minRecordIndex = heap.poll();
			RecordReader<KEY, VALUE> recordReader = recordReaders[minRecordIndex];
			recordReader.copyPair(outputChunk);
			// The reader goes back with its next key, or is done
			if (recordReader.nextKeyValue())
				heap.add(minRecordIndex);
		}
		outputChunk.getCurrentData().release();
		return Collections.singletonList(outputChunk);
	}

}
