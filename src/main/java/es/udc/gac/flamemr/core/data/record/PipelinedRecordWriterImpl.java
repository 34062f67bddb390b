package es.udc.gac.flamemr.core.data.record;

import es.udc.gac.flamemr.core.conf.AbstractConfiguration;
import es.udc.gac.flamemr.core.data.chunk.DataBufferFactory;
import es.udc.gac.flamemr.core.data.chunk.DataChunk;
import es.udc.gac.flamemr.core.data.spill.DataPool;
import es.udc.gac.flamemr.core.task.operation.OperationType;
import es.udc.gac.flamemr.util.FlameMRException;

import java.util.Collections;
import java.util.List;

/**
 * A RecordWriter that tracks sizes when writing, and adds the
 * current DataChunk to the output when the limit size is reached,
 * continuing on a new DataChunk.
 * @param <K> Output Key type
 * @param <V> Output Value type
 */
public class PipelinedRecordWriterImpl<K,V> extends PipelinedRecordWriter<K,V>{
	
	//delegate
	private RecordWriter<K,V> recordWriter;
	private DataPool dataPool;
	private DataBufferFactory dataBufferFactory;
	
	private DataChunk outputChunk;
	
	
	
	//configuration properties
	private OperationType operationType;
	private int sizeLimit;
	
	//reported
	private long writtenBytes;
	
	private int absolutePartition;
	private int relativePartition;
	

	/**
	 * Inits this instance, initializing the actual RecordWriter
	 * used internally.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public PipelinedRecordWriterImpl<K, V> init(AbstractConfiguration conf,
			OperationType ot) throws FlameMRException {
		this.operationType=ot;
		this.dataPool=conf.getDataChunkPool();
		this.dataBufferFactory=conf.getDataBufferFactory();
		this.recordWriter=(RecordWriter<K, V>) conf.getOutputFormat().getRecordWriter(conf);
	
		// The limit defaults to "dfs.blocksize", else the pool buffer size.
		// "PipelinedRecordWriter.size.limit" overrides both, and -1 turns off splitting.
		int defaultSize=conf.getInt("dfs.blocksize", dataPool.getBufferSize());
		sizeLimit=conf.getInt("PipelinedRecordWriter.size.limit", defaultSize);
		
		System.err.println("Initialized PipelinedRecordWriter with sizeLimit="+sizeLimit);
		
		this.writtenBytes=0L;
		return this;
	}

	
	/**
	 * Opens the internal RecordWriter when it is a {@link StatefulRecordWriter}.
	 */
	@Override
	public void open() throws FlameMRException {
		if(this.recordWriter instanceof StatefulRecordWriter){
			((StatefulRecordWriter<K, V>) this.recordWriter).open();
		}
	}
	
	private void createOutputChunk(int absolutePartition,int relativePartition,String keyClass, String valueClass) throws FlameMRException{
		// No final size is known here, so 0 is passed where the partitioned writers pass their
		// pending size.
		outputChunk=dataPool.newDataChunk(operationType,keyClass,valueClass,absolutePartition,relativePartition,dataBufferFactory, 0L);
		outputChunk.getCurrentData().hold();
	}
	
	
	
	/**
	 * Writes to a DataChunk, and if needed, creates a new DataChunk
	 */
	@Override
	public void write(K keyOut, V valueOut) throws FlameMRException {
		// The chunk is created lazily so the key and value classes can be taken from the first
		// pair. setPartition must therefore be called before the first write.
		if(outputChunk==null){
			//We get the key and value class
			String keyClass=keyOut.getClass().getName();
			String valueClass=valueOut.getClass().getName();
			this.createOutputChunk(absolutePartition, relativePartition, keyClass, valueClass);
		}
		
		int additionalSize=this.bytesToWrite(keyOut, valueOut);
		
		// The check runs before writing: a full chunk is released and handed to the output, and
		// writing continues in a fresh one.
		if(this.sizeLimit!=-1 && outputChunk.getTotalLen()+additionalSize>this.sizeLimit){
			outputChunk.getCurrentData().release();
			this.addChunkToOutput(outputChunk);
			// The new chunk keeps the partition and classes of the one just handed over.
			this.createOutputChunk(outputChunk.getAbsolutePartition(),outputChunk.getRelativePartition(),outputChunk.getKeyClass(),outputChunk.getValueClass());
		}
		
		this.write(outputChunk, keyOut, valueOut);
		// Adds the estimate from bytesToWrite, not the value returned by write.
		this.writtenBytes+=additionalSize;

	}


	@Override
	public int write(DataChunk outputChunk, K keyOut, V valueOut)
			throws FlameMRException {
		return this.recordWriter.write(outputChunk, keyOut, valueOut);
	}


	@Override
	public int bytesToWrite(K keyOut, V valueOut) {
		return this.recordWriter.bytesToWrite(keyOut, valueOut);
	}
	
	
	/**
	 * Closes the internal RecordWriter when it is stateful and releases
	 * the current DataChunk.
	 * @return a list containing the current DataChunk, empty when nothing was written
	 */
	@Override
	public List<DataChunk> close() throws FlameMRException {
		if(this.recordWriter instanceof StatefulRecordWriter)
			((StatefulRecordWriter<K, V>) this.recordWriter).close();
		if(this.outputChunk==null)
			return Collections.emptyList();
		// The last chunk is returned to the caller instead of being added to the output structure.
		this.outputChunk.getCurrentData().release();
		return Collections.singletonList(outputChunk);
	}
	
	@Override
	public long getWrittenBytes() {
		return this.writtenBytes;
	}


	@Override
	public void setPartition(int absolutePartition, int relativePartition)
			throws FlameMRException {
		this.absolutePartition=absolutePartition;
		this.relativePartition=relativePartition;
		
	}

}
