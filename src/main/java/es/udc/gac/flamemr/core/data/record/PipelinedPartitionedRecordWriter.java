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
import es.udc.gac.flamemr.sort.VectorSortAlgorithm;
import es.udc.gac.flamemr.util.FlameMRException;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * 
 * A RecordWriter that groups KV pairs to be sorted and written to different partitions.
 */
public class PipelinedPartitionedRecordWriter<KEYOUT extends BDType,VALUEOUT extends BDType>  extends PipelinedRecordWriter<KEYOUT,VALUEOUT> {
	
	
	/**
	 * Fraction of worker memory, split among threads, that the pending pairs of all partitions
	 * together may hold before a flush is forced.
	 */
	private static final double DEFAULTSIZEPERCENTAGE=0.2;
	
	//delegates
	private RecordWriter<KEYOUT, VALUEOUT> recordWriter;
	private Partitioner<KEYOUT, VALUEOUT> partitioner;
	private DataPool dataPool;
	private DataBufferFactory dataBufferFactory;
	
	//state
	private int nPartitions;
	private List<BDType[]>[] outputPairs;	
	private int[] outputSize;
	private int totalSize;
	
	//configuration
	private long sizeLimit;
	private long sortSize;
	private OperationType operationType;
	
	
	//references from configuration
	private AbstractConfiguration conf;
	
	//reporting
	private OperationReporter operationReporter;
	private long writtenBytes;
	
	private VectorSortAlgorithm vectorSortAlgorithm;
	

	private String keyClass=null;
	
	private String valueClass=null;
	
	
	/**
	 * Inits this instance, initializing the actual RecordWriter
	 * used internally.
	 */
	@Override
	public PipelinedPartitionedRecordWriter<KEYOUT,VALUEOUT> init(AbstractConfiguration conf, OperationType ot) throws FlameMRException {
		this.conf=conf;
		this.vectorSortAlgorithm=new VectorSortAlgorithm(conf);
		nPartitions=conf.getNumberOfPartitions();
		this.outputPairs=(new LinkedList[nPartitions]);
		this.outputSize=new int[nPartitions];
		this.totalSize=0;
		float sizePercentage=(float) conf.getDouble("PartitionedRecordWriter.out.limit", DEFAULTSIZEPERCENTAGE);
		// Computed in float, then truncated. For example, 0.2 of 1000000000 worker bytes over 4
		// threads gives about 50000000 bytes.
		this.sizeLimit=(long) (sizePercentage*conf.getWorkerMemoryBytes()/conf.getNumberOfThreads());
		this.dataPool=conf.getDataChunkPool();
		this.dataBufferFactory=conf.getDataBufferFactory();
		this.recordWriter=(RecordWriter<KEYOUT, VALUEOUT>) conf.getOutputFormat().getRecordWriter(conf);
		this.partitioner=conf.getPartitioner();
		
		// One partition's pending pairs are flushed before they would pass one pool buffer. A
		// single pair larger than this is still added on its own.
		sortSize=dataPool.getBufferSize();
		operationType=ot;
		this.operationReporter=OperationReporter.newOperationReporter(conf);
		return this;
	}

	
	
	/**
	 * Opens this RecordWriter, reserving the needed capacity in the data pool
	 * and allocating the per-partition state used to group the pairs to sort.
	 */
	@Override
	public void open() throws FlameMRException{
		// The same sizeLimit is removed in close(), so both calls must keep using the same value
		// and operation type.
		this.dataPool.addCapacity(operationType, sizeLimit);
		writtenBytes=0L;
		for(int i=0;i<nPartitions;i++){
			this.outputPairs[i]=new LinkedList<BDType[]>();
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
			// The class names come from the first pair only and are used for the chunks of every
			// partition.
			keyClass=key.getClass().getName();
		}
		if(valueClass==null){
			valueClass=value.getClass().getName();
		}
		
		
		int partition=partitioner.getPartition(key, value, nPartitions);
		
		int additionalSize=this.bytesToWrite(key, value);

		// Only the partition receiving the pair is flushed, even when the total limit is what was
		// passed. If that partition is empty, the flush returns at once and the pair is still
		// added, so totalSize can go past sizeLimit.
		if(outputSize[partition]+additionalSize>sortSize
				|| totalSize+additionalSize>sizeLimit){
			writeOutputChunk(partition);
		}
		BDType[] pair={BDType.copyOf(key),BDType.copyOf(value)};
		outputPairs[partition].add(pair);
		outputSize[partition]+=additionalSize;
		totalSize+=additionalSize;
		
	}
	
	/**
	 * Gets the partition with max size.
	 * @return the index of the partition with max size.
	 */
	@SuppressWarnings("unused")
	private int getMaxPartition(){
		// Ties keep the lowest index.
		int iMax=0;
		int max=outputSize[0];
		for(int i=1;i<nPartitions;i++){
			if(outputSize[i]>max){
				iMax=i;
				max=outputSize[i];
			}
		}
		return iMax;
	}

	
	/**
	 * Writes the pending pairs of every partition to the output and releases
	 * the reserved capacity.
	 * @return an empty list (the chunks are added to the output DataStructure)
	 */
	@Override
	public List<DataChunk> close() throws FlameMRException {
		for(int i=0;i<nPartitions;i++){
			writeOutputChunk(i);
		}
		this.dataPool.removeCapacity(operationType, sizeLimit);
		return Collections.emptyList();
	}

	
	/**
	 * Sorts the pending pairs of the given partition and writes them to a new
	 * DataChunk, which is added to the output. Nothing is done if the partition
	 * has no pending pairs.
	 */
	private void writeOutputChunk(int partition) throws FlameMRException{
		
		
		// Timing starts before the empty check, but an empty partition records nothing.
		OperationInfo sortOp=new OperationInfo(OperationType.SORT);
		sortOp.started();
		

		int size=outputSize[partition];
		if(size==0){
			//If size is 0, do not create an empty chunk
			return;
		}
		List<BDType[]> iPairs=outputPairs[partition];
		
		DataChunk chunk=dataPool.newDataChunk(operationType,keyClass,valueClass,partition,conf.getRelativePartition(partition),dataBufferFactory,size,0L);
				

		// The buffer stays held while pairs are written and is released before the chunk reaches
		// the output.
		chunk.getCurrentData().hold();
		

		
		//Sort this.outputPairs
		List<BDType[]> result=vectorSortAlgorithm.sort(iPairs);
		
		//Write sorted pairs (now in result) to the chunk
		@SuppressWarnings("unchecked")
		KEYOUT key;
		@SuppressWarnings("unchecked")
		VALUEOUT value;
		for(BDType[] pair:result){
			key=(KEYOUT) pair[0];
			value=(VALUEOUT) pair[1];
			this.write(chunk, key, value);
		}
		
		chunk.getCurrentData().release();
		addChunkToOutput(chunk);
		
		// Counts the bytes in the chunk, not the estimated sizes used for the limits.
		this.writtenBytes +=chunk.getTotalLen();
		
		//Reset internal structures
		outputSize[partition]=0;
		// Only this partition's share is subtracted, so totalSize stays equal to the sum of
		// outputSize.
		this.totalSize-=size;
		iPairs.clear();
		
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
		return writtenBytes;
	}


}
