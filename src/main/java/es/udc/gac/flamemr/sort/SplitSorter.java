/*
 * Sorts one input chunk in bounded batches instead of loading it whole. Each nextOutputChunk call
 * copies records until the next one would exceed the pool buffer size. It sorts that batch by key
 * through an index list, writes it to a new pooled chunk, and reports the byte counts. The
 * reader's current record carries over between calls, so each batch is sorted internally but
 * batches are not merged with one another.
 */
package es.udc.gac.flamemr.sort;

import es.udc.gac.flamemr.core.conf.AbstractConfiguration;
import es.udc.gac.flamemr.core.conf.SorterConf;
import es.udc.gac.flamemr.core.data.chunk.DataChunk;
import es.udc.gac.flamemr.core.data.record.RecordReader;
import es.udc.gac.flamemr.core.data.record.RecordWriter;
import es.udc.gac.flamemr.core.task.OperationReporter;
import es.udc.gac.flamemr.core.task.operation.OperationInfo;
import es.udc.gac.flamemr.core.task.operation.OperationType;
import es.udc.gac.flamemr.io.BDType;
import es.udc.gac.flamemr.util.FailedOperationException;
import es.udc.gac.flamemr.util.FlameMRException;

import java.util.LinkedList;
import java.util.List;

@SuppressWarnings("rawtypes")
public class SplitSorter<KEY extends BDType, VALUE extends BDType> extends Sorter<KEY, VALUE> {


	private AbstractConfiguration conf;
	private DataChunk inputChunk;
	private RecordReader<KEY, VALUE> recordReader;
	private RecordWriter<KEY, VALUE> recordWriter;
	private int sortBufferSize;
	/**
	 * True while the reader holds a record not yet placed in any batch.
	 */
	private boolean remaining;
	private OperationReporter operationReporter;
	
	@Override
	public Sorter<KEY, VALUE> init(AbstractConfiguration conf, DataChunk chunk) throws FlameMRException {
		
		this.conf = new SorterConf(conf);
		inputChunk = chunk;
		recordReader = (RecordReader<KEY, VALUE>) this.conf.getInputFormat().getRecordReader(conf, inputChunk);
		// Moves onto the first record so nextOutputChunk can start from getCurrentKey; an empty
		// chunk leaves remaining false.
		remaining = recordReader.nextKeyValue();
		recordWriter = (RecordWriter<KEY, VALUE>) this.conf.getOutputFormat().getRecordWriter(conf);
		sortBufferSize = this.conf.getDataChunkPool().getBufferSize();
		operationReporter = OperationReporter.newOperationReporter(conf);
		
		return this;
	}
	
	@Override
	public DataChunk nextOutputChunk() throws FlameMRException {
		
		// Report started operation
		OperationInfo sortOp = new OperationInfo(OperationType.SORT);
		sortOp.started();
		if (!hasRemainingOutput()) return null;

		// Read sortBufferSize bytes
		List<Integer> indexes = new LinkedList<Integer>();
		List<KEY> keys = new LinkedList<KEY>();
		List<VALUE> values = new LinkedList<VALUE>();
		int i = 0;
		int size = 0;
		int additionalSize = 0;
		KEY key = BDType.copyOf(recordReader.getCurrentKey());
		VALUE value = BDType.copyOf(recordReader.getCurrentValue());
		additionalSize = recordWriter.bytesToWrite(key, value);
		// The do-while always takes the first record, even one larger than sortBufferSize, so each
		// call makes progress.
		do {
			keys.add(key);
			values.add(value);
			indexes.add(i++);
			size += additionalSize;
			if (!recordReader.nextKeyValue()) {
				remaining = false;
				break;
			}
			key = BDType.copyOf(recordReader.getCurrentKey());
			value = BDType.copyOf(recordReader.getCurrentValue());
			// When this record does not fit, the loop exits with it still current in the reader,
			// and the next call starts from it. For example, with a buffer of 100 and 40-byte
			// records, a batch takes two records and leaves the third.
			additionalSize = recordWriter.bytesToWrite(key, value);
		} while (size + additionalSize <= sortBufferSize);
		
		// Sort
		IndexedSortAlgorithm.sort(indexes, keys);
		
		// Create new chunk and return
		int bufSize = Math.max(sortBufferSize, size);
		// bufSize exceeds sortBufferSize only when the batch is a single oversized first record.
		DataChunk outputChunk =
			conf.getDataChunkPool().newDataChunk(
				OperationType.SORT, inputChunk.getKeyClass(), inputChunk.getValueClass(), inputChunk.getAbsolutePartition(),
				inputChunk.getRelativePartition(), conf.getDataBufferFactory(), bufSize, 0L);
		// The reference the receiver of this chunk frees once it is sent.
		outputChunk.reference();
		outputChunk.getCurrentData().hold();
		// Writes records in sorted order; j is a position into keys and values.
		for(Integer j : indexes) {
			key = keys.get(j);
			value = values.get(j);
			recordWriter.write(outputChunk, key, value);
		}
		// The written length must equal the sum of the bytesToWrite estimates for the batch, or
		// the operation fails.
		outputChunk.getCurrentData().release();
		// Check
		if(outputChunk.getTotalLen() != size)
			throw new FailedOperationException(size + " bytes were sorted but result is " + outputChunk);
		sortOp.finished();
		sortOp.setInputBytes(size);
		sortOp.setOutputBytes(outputChunk.getTotalLen());
		operationReporter.record(sortOp);
		
		return outputChunk;
	}
	
	@Override
	public boolean hasRemainingOutput() {
		return remaining;
	}

	@Override
	public void close() throws FlameMRException {
	}

}
