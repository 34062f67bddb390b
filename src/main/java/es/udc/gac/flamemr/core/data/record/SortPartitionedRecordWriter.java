package es.udc.gac.flamemr.core.data.record;

import es.udc.gac.flamemr.core.conf.AbstractConfiguration;
import es.udc.gac.flamemr.core.data.chunk.DataBufferFactory;
import es.udc.gac.flamemr.core.data.chunk.DataChunk;
import es.udc.gac.flamemr.core.data.spill.DataPool;
import es.udc.gac.flamemr.core.task.OperationReporter;
import es.udc.gac.flamemr.core.task.operation.OperationInfo;
import es.udc.gac.flamemr.core.task.operation.OperationType;
import es.udc.gac.flamemr.io.BDType;
import es.udc.gac.flamemr.partition.Partitioner;
import es.udc.gac.flamemr.sort.IndexedSortAlgorithm;
import es.udc.gac.flamemr.util.FlameMRException;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * A RecordWriter that groups KV pairs to be sorted and written to different partitions.
 */
public class SortPartitionedRecordWriter<KEYOUT extends BDType,VALUEOUT extends BDType>  extends StatefulRecordWriter<KEYOUT,VALUEOUT> {
	
	
	
	//delegates
	private RecordWriter<KEYOUT, VALUEOUT> recordWriter;
	private Partitioner<KEYOUT, VALUEOUT> partitioner;
	private DataPool dataChunkPool;
	private DataBufferFactory dataBufferFactory;
	
	//state
	private int nPartitions;
	/**
	 * Per partition, indexes holds positions into outputKeys and outputValues. All three lists
	 * grow together and are cleared together.
	 */
	private List<DataChunk>[] outputChunks;
	private List<Integer>[] indexes;
	private List<KEYOUT>[] outputKeys;
	private List<VALUEOUT>[] outputValues;
	private int[] outputSize;
	
	//configuration
	private int sortSize;
	private OperationType operationType;
	
	//references from configuration
	private AbstractConfiguration conf;
	
	//reporting
	private OperationReporter operationReporter;
	
	

	private String keyClass=null;
	
	private String valueClass=null;
	
	

	
	/**
	 * Inits this instance, initializing the actual RecordWriter
	 * used internally.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public SortPartitionedRecordWriter<KEYOUT,VALUEOUT> init(AbstractConfiguration conf, OperationType ot) throws FlameMRException {
		this.conf=conf;
		nPartitions=conf.getNumberOfPartitions();
		this.outputChunks=(new LinkedList[nPartitions]);
		this.indexes=(new LinkedList[nPartitions]);
		this.outputKeys=new LinkedList[nPartitions];
		this.outputValues=new LinkedList[nPartitions];
		this.outputSize=new int[nPartitions];
		this.dataChunkPool=conf.getDataChunkPool();
		this.dataBufferFactory=conf.getDataBufferFactory();
		this.recordWriter=(RecordWriter<KEYOUT, VALUEOUT>) conf.getOutputFormat().getRecordWriter(conf);
		this.partitioner=conf.getPartitioner();
		
		// Pending bytes per partition are flushed at one pool buffer. There is no cap across
		// partitions, and chunks build up until close().
		sortSize=dataChunkPool.getBufferSize();
		operationType=ot;
		this.operationReporter=OperationReporter.newOperationReporter(conf);
		return this;
	}

	
	/**
	 * Opens this RecordWriter, allocating the per-partition state (input
	 * structures to sort and output chunk lists).
	 */
	@Override
	public void open() throws FlameMRException{
		for(int i=0;i<nPartitions;i++){
			this.outputChunks[i]=new LinkedList<DataChunk>();
			this.indexes[i]=new LinkedList<Integer>();
			this.outputKeys[i]=new LinkedList<KEYOUT>();
			this.outputValues[i]=new LinkedList<VALUEOUT>();
	
			this.outputSize[i]=0;
		}
	}
	

	/**
	 * Writes the provided KV pair to its corresponding partition, using 
	 * a {@link Partitioner} to get it. Using the
	 * inner structures, it will be sorted and written later.
	 */
	@Override
	public void write(KEYOUT key, VALUEOUT value) throws FlameMRException {
		//We get the key and value class
		if(keyClass==null){
			keyClass=key.getClass().getName();
		}
		if(valueClass==null){
			valueClass=value.getClass().getName();
		}
		
		
		int partition=partitioner.getPartition(key, value, nPartitions);
		
		int additionalSize=this.bytesToWrite(key, value);
		
		// The non-zero guard keeps an empty partition from flushing, so a pair larger than
		// sortSize is stored alone and becomes its own chunk later.
		if(outputSize[partition]!=0 && outputSize[partition]+additionalSize>sortSize){
			writeOutputChunk(partition);
		}
		// The index is read before the add, so it equals the pair's position in outputKeys and
		// outputValues.
		int index=outputKeys[partition].size();
		this.indexes[partition].add(index);
		this.outputKeys[partition].add(BDType.copyOf(key));
		this.outputValues[partition].add(BDType.copyOf(value));
		outputSize[partition]+=additionalSize;

	}
	
	


	/**
	 * Writes the pending pairs of every partition and returns all the
	 * {@link DataChunk} created, ordered by partition.
	 * @return a list with the DataChunks of all partitions
	 */
	@Override
	public List<DataChunk> close() throws FlameMRException {
		// Chunks are counted first so the list is sized exactly. The order is partition 0 first,
		// then creation order within each partition.
		int size=0;
		for(int i=0;i<nPartitions;i++){
			this.writeOutputChunk(i);
			size+=outputChunks[i].size();
		}
		List<DataChunk> list=new ArrayList<DataChunk>(size);
		for(int i=0;i<nPartitions;i++){
			list.addAll(outputChunks[i]);
		}

		return list;
	}

	
	/**
	 * Sorts the pending pairs of the given partition and writes them to a new
	 * DataChunk, which is kept in the output chunks of that partition. Nothing
	 * is done if the partition has no pending pairs.
	 */
	private void writeOutputChunk(int partition) throws FlameMRException{
		
		// Timing starts before the empty check, but an empty partition records nothing.
		OperationInfo sortOp=new OperationInfo(OperationType.SORT);
		sortOp.started();
		
		List<Integer> iIndexes=indexes[partition];
		int size=outputSize[partition];
		if(size==0){
			//If size is 0, do not create an empty chunk
			return;
		}
		List<KEYOUT> iKeys=outputKeys[partition];
		List<VALUEOUT> iValues=outputValues[partition];
		
		DataChunk chunk=dataChunkPool.newDataChunk(operationType,keyClass,valueClass,partition, conf.getRelativePartition(partition),dataBufferFactory,size,0L);
		

		//Sort and get sortedIndexes
		chunk.getCurrentData().hold();
		
		// Only the index list is reordered, by key. Keys and values keep their positions, so each
		// index still finds its pair.
		IndexedSortAlgorithm.sort(iIndexes,iKeys);
		
		int index;
		KEYOUT key;
		VALUEOUT value;
		for(Integer integer:iIndexes){
			index=integer;
			key=iKeys.get(index);
			value=iValues.get(index);
			write(chunk,key,value);
		}
		
		chunk.getCurrentData().release();
		// Chunks stay in this writer instead of going to an output structure and are returned by
		// close().
		this.outputChunks[partition].add(chunk);
		//Reset internal structures
		
		this.outputSize[partition]=0;
		iIndexes.clear();
		iKeys.clear();
		iValues.clear();
		
		sortOp.finished();
		sortOp.setInputBytes(size);
		sortOp.setOutputBytes(chunk.getTotalLen());
		operationReporter.record(sortOp);
	}



	@Override
	public int write(DataChunk outputChunk, KEYOUT keyOut, VALUEOUT valueOut)
			throws FlameMRException {
		return recordWriter.write(outputChunk, keyOut, valueOut);
	}



	@Override
	public int bytesToWrite(KEYOUT keyOut, VALUEOUT valueOut) {
		return recordWriter.bytesToWrite(keyOut, valueOut);
	}
	
	

	@Override
	public long getWrittenBytes() {
		long writtenBytes=0;
		for(int i=0;i<nPartitions;i++){
			// Pending pairs count by their estimated size, and written chunks by their length.
			writtenBytes += outputSize[i];
			for(DataChunk chunk:outputChunks[i]){
				writtenBytes+=chunk.getTotalLen();
			}
		}
		return writtenBytes;
	}




}
