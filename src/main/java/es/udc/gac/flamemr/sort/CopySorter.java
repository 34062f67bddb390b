/*
 * Sorts one input chunk by key and returns it as a series of output chunks. init copies every
 * record into parallel key and value lists and sorts a list of positions into them. Each
 * nextOutputChunk call then walks that sorted position list from currentIndex, filling one new
 * pooled chunk.
 */
package es.udc.gac.flamemr.sort;

import es.udc.gac.flamemr.core.conf.AbstractConfiguration;
import es.udc.gac.flamemr.core.conf.SorterConf;
import es.udc.gac.flamemr.core.data.chunk.DataChunk;
import es.udc.gac.flamemr.core.data.record.RecordReader;
import es.udc.gac.flamemr.core.data.record.RecordWriter;
import es.udc.gac.flamemr.core.task.operation.OperationType;
import es.udc.gac.flamemr.io.BDType;
import es.udc.gac.flamemr.util.FlameMRException;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

@SuppressWarnings("rawtypes")
public class CopySorter<KEY extends BDType, VALUE extends BDType> extends Sorter<KEY, VALUE> {

	/**
	 * Orders two positions by the natural ordering of the keys stored at them in the enclosing
	 * sorter's keys list.
	 */
	public class CopySorterComparator implements Comparator<Integer> {

		@SuppressWarnings("unchecked")
		@Override
		public	int compare(Integer o1, Integer o2) {
			return keys.get(o1).compareTo(keys.get(o2));
		}
		
	}
	
	private AbstractConfiguration conf;
	private DataChunk chunk;
	private RecordReader<KEY, VALUE> recordReader;
	private RecordWriter<KEY, VALUE> recordWriter;
	private List<Integer> indexes;
	private List<KEY> keys;
	private List<VALUE> values;
	/**
	 * Next position in the sorted indexes list to write; output is finished once it reaches the
	 * record count.
	 */
	private int currentIndex;
	private int sortBufferSize;
	
	@Override
	public Sorter<KEY, VALUE> init(AbstractConfiguration conf, DataChunk chunk) throws FlameMRException {
		
		this.conf = new SorterConf(conf);
		this.chunk = chunk;
		recordReader = (RecordReader<KEY, VALUE>) this.conf.getInputFormat().getRecordReader(conf, chunk);
		recordWriter = (RecordWriter<KEY, VALUE>) this.conf.getOutputFormat().getRecordWriter(conf);
		sortBufferSize = this.conf.getDataChunkPool().getBufferSize();
		
		// Load chunk entirely
		indexes = new LinkedList<Integer>();
		keys = new LinkedList<KEY>();
		values = new LinkedList<VALUE>();
		int i = 0;
		while (recordReader.nextKeyValue()) {
			// Stores copies rather than the reader's current objects, so each list entry keeps its
			// own key and value.
			KEY key = BDType.copyOf(recordReader.getCurrentKey());
			keys.add(key);
			VALUE value = BDType.copyOf(recordReader.getCurrentValue());
			values.add(value);
			// indexes starts as 0..n-1, matching positions in keys and values, and it is the only
			// list the sort reorders.
			indexes.add(i++);
		}
		
		// Sort entire chunk
		Collections.sort(indexes, new CopySorterComparator());
		currentIndex = 0;
		
		// Return this
		return this;
		
	}

	@Override
	public DataChunk nextOutputChunk() throws FlameMRException {
		
		if (!hasRemainingOutput()) return null;

		int size = 0;
		int additionalSize = 0;
		int j = indexes.get(currentIndex);
		KEY currentKey = keys.get(j);
		VALUE currentValue = values.get(j);
		additionalSize = recordWriter.bytesToWrite(currentKey, currentValue);
		
		// A record larger than the pool buffer size gets a chunk of its own size, so the first
		// record always fits and each call makes progress.
		int bufSize = Math.max(sortBufferSize, additionalSize);
		DataChunk outputChunk =
			conf.getDataChunkPool().newDataChunk(
				OperationType.SORT, chunk.getKeyClass(), chunk.getValueClass(), chunk.getAbsolutePartition(),
				chunk.getRelativePartition(), conf.getDataBufferFactory(), bufSize, 0L);
		// The reference the receiver of this chunk frees once it is sent.
		outputChunk.reference();
		outputChunk.getCurrentData().hold();
		// Stops before the record that would push the total past bufSize. For example, with
		// bufSize 100 and 40-byte records, two fit (80 bytes) and the third, which would reach
		// 120, stays at currentIndex for the next call.
		while(currentIndex < keys.size() && size + additionalSize <= bufSize) {
			size += recordWriter.write(outputChunk, currentKey, currentValue);
			currentIndex++;
			// Avoids reading past the end of indexes once the last record is written.
			if (currentIndex >= keys.size()) break;
			j = indexes.get(currentIndex);
			currentKey = keys.get(j);
			currentValue = values.get(j);
			additionalSize = recordWriter.bytesToWrite(currentKey, currentValue);
		}
		outputChunk.getCurrentData().release();
		return outputChunk;
	}
	@Override
	public boolean hasRemainingOutput() { return currentIndex < keys.size(); }

	@Override
	public void close() { return; }
	

}
