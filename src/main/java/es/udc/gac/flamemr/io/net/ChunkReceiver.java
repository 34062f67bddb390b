package es.udc.gac.flamemr.io.net;

import es.udc.gac.flamemr.core.conf.AbstractConfiguration;
import es.udc.gac.flamemr.core.data.chunk.DataBufferFactory;
import es.udc.gac.flamemr.core.data.chunk.DataChunk;
import es.udc.gac.flamemr.core.data.spill.DataPool;
import es.udc.gac.flamemr.core.data.structure.DataStructure;
import es.udc.gac.flamemr.core.task.OperationReporter;
import es.udc.gac.flamemr.core.task.operation.OperationInfo;
import es.udc.gac.flamemr.core.task.operation.OperationType;
import es.udc.gac.flamemr.io.FlameMRIOException;
import es.udc.gac.flamemr.util.FlameMRException;
import es.udc.gac.flamemr.util.InstanceCreationException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Receive data chunks and adds them to the provided input data structure.
 * 
 * This helper class may be useful to don't create duplicate code into network
 * managers.
 */
public class ChunkReceiver {
  /**
   * Every chunk gets a buffer of at least this size; see createReception.
   */
  private int bufferSize;

  private AbstractConfiguration conf;

  private DataPool dataChunkPool;

  private DataBufferFactory dataBufferFactory;

  /**
   * Receptions in progress, keyed by sender worker id and then by chunk id. Both levels are
   * ConcurrentHashMaps, so lookups need no lock.
   */
  private Map<Integer, Map<Integer, ChunkReception>> incomingChunks;

  private DataStructure inputDataStructure;

  private OperationReporter operationReporter;

  /** Holds a chunk that is being received, into a {@link DataBuffer} list. */
  protected static class ChunkReception {
    private DataChunk dataChunk;
    /**
     * Total bytes expected for the chunk. It is reported as both input and output bytes when the
     * reception closes.
     */
    private Integer len;
    private OperationInfo receiveOp;

    /**
     * Creates a new chunk reception.
     * 
     * @param dataChunk
     * @param len
     * @param receiveOp
     */
    public ChunkReception(DataChunk dataChunk, Integer len,
        OperationInfo receiveOp) {
      this.dataChunk = dataChunk;
      this.len = len;
      this.receiveOp = receiveOp;
    }

    /** Returns the received {@link DataChunk}. */
    public DataChunk getChunk() {
      return dataChunk;
    }

    /** Returns the chunk length to be received. */
    public Integer getTotalLen() {
      return len;
    }

    @Override
    public String toString() {
      return "ChunkReception(" + dataChunk + "[" + len + "])";
    }
  }

  /**
   * Creates a new ChunkReceiver associated to the given {@link DataStructure}
   * and with the given {@link AbstractConfiguration} parameters.
   * 
   * A {@link ChunkReceiver} receive keys and values from a remote worker and
   * adds it into the {@code inputDataStructure}. Connections must be established
   * to launch {@link ChunkReception}s from a worker.
   * 
   * @param conf {@link AbstractConfiguration} parameters.
   * @param inputDataStructure Input {@link DataStructure} to be used. The same
   *          structure for all workers.
   * @throws InstanceCreationException If couldn't create internal dependencies.
   * @throws FlameMRIOException
   **/
  public ChunkReceiver(AbstractConfiguration conf,
      DataStructure inputDataStructure) throws InstanceCreationException,
      FlameMRIOException {
    this.conf = conf;
    this.bufferSize = conf.getBufferSize();
    this.dataChunkPool = conf.getDataChunkPool();
    this.dataBufferFactory = conf.getDataBufferFactory();
    this.incomingChunks = new ConcurrentHashMap<Integer, Map<Integer, ChunkReception>>();
    this.inputDataStructure = inputDataStructure;
    this.operationReporter = OperationReporter.newOperationReporter(conf);
  }

  /** Returns if chunk represented by workerId and chunkId exists. */
  public boolean hasChunk(Integer workerId, Integer chunkId) {
    if (incomingChunks.containsKey(workerId))
      return incomingChunks.get(workerId).containsKey(chunkId);
    return false;
  }

  /**
   * Creates a new {@link ChunkReception} into {@code workerId} setting an
   * associated {@code chunkId}
   * 
   * @param workerId Worker sender identifier.
   * @param chunkId Chunk received number from that worker.
   * @param keyClassName Name of the key class of the data.
   * @param valueClassName Name of the value class of the data.
   * @param partition Global partition number for the data.
   * @param len Amount of data to be received.
   * @return The created reception.
   * @throws FlameMRException
   * @throws ClassNotFoundException
   */
  public ChunkReception createReception(Integer workerId, Integer chunkId,
      String keyClassName, String valueClassName, Integer partition,
      Integer len) throws FlameMRException, ClassNotFoundException {
    // Timing starts here, before the buffer is allocated, so allocation time counts toward the
    // receive operation.
    OperationInfo receiveOp = new OperationInfo(OperationType.COPY_RECEIVE);
    receiveOp.started();
    // The buffer grows to hold the whole chunk. With bufferSize 65536, a len of 100000 gives
    // 100000 and a len of 1000 gives 65536. len must not be null, since it is unboxed here.
    int bufSize = Math.max(bufferSize, len);
    DataChunk dataChunk = dataChunkPool.newDataChunk(OperationType.COPY_RECEIVE, keyClassName,
        valueClassName, partition, conf.getRelativePartition(partition),
        dataBufferFactory, bufSize, 0L);
    // Pinned until closeReception releases it.
    dataChunk.getCurrentData().hold();
    
    ChunkReception dataChunkReception = new ChunkReception(dataChunk, len,
        receiveOp);
    
    // The inner map is created under the lock on incomingChunks. Without the lock, two threads
    // receiving the first chunks of one worker could each install a map, and one thread's
    // reception would be lost.
    Map<Integer, ChunkReception> workerChunks = incomingChunks.get(workerId);
    while (workerChunks == null) {
      synchronized (incomingChunks) {
        if (!incomingChunks.containsKey(workerId)) {
          workerChunks = new ConcurrentHashMap<Integer, ChunkReception>();
          incomingChunks.put(workerId, workerChunks);
        } else
          workerChunks = incomingChunks.get(workerId);
      }
    }
    // A repeated chunkId replaces the earlier reception for that worker.
    workerChunks.put(chunkId, dataChunkReception);
    return dataChunkReception;
  }

  /** Returns the already created {@link ChunkReception}. */
  public ChunkReception getReception(int workerId, Integer chunkId) {
    // Returns null when either the worker or the chunk is unknown.
    if (incomingChunks.containsKey(workerId)) {
      return incomingChunks.get(workerId).get(chunkId);
    }
    return null;
  }

  /**
   * Release the resources of {@code reception}, adds to
   * {@link DataStructure} and record the relative network operation to time
   * reporting.
   * 
   * @param reception Chunk reception to be closed and its resources released.
   * @throws FlameMRException 
   */
  public void closeReception(int workerId, Integer chunkId,
      ChunkReception reception) throws FlameMRException {
    incomingChunks.get(workerId).remove(chunkId);
    DataChunk dataChunk = reception.dataChunk;
    // Balances the hold() taken in createReception, so each reception must be closed exactly once.
    dataChunk.getCurrentData().release();
    // If the structure refuses the chunk, the exception is thrown before the receive operation is
    // finished or recorded.
    if(!inputDataStructure.add(dataChunk)) {
      throw new NetworkException("Could not add chunk " + dataChunk + " to " + inputDataStructure);
    }

    OperationInfo receiveOp = reception.receiveOp;
    receiveOp.finished();
    receiveOp.setInputBytes(reception.len);
    receiveOp.setOutputBytes(reception.len);
    operationReporter.record(receiveOp);
  }
}
