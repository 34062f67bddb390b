/*
 * Moves data between workers over TCP with Java NIO. Each worker opens a listening socket, keeps
 * several outgoing blocking connections to every peer, and runs one selector loop that accepts
 * peers and hands each readable connection to a thread pool. Every message starts with an int
 * holding its ConnectionType ordinal: DATA messages carry chunk pieces that ChunkReceiver
 * reassembles, BARRIER messages raise a counter that barrier() waits on under the shared lock, and
 * COUNTER messages merge serialized counters into the configuration. The expected order is init,
 * initService, createService, then launchService on its own thread alongside initConnections and
 * the send calls, and finally stopService, which waits for the loop to close everything. Atomic
 * byte counters are updated by senders and pool threads and are added to the job counters when the
 * loop ends.
 */
package es.udc.gac.flamemr.io.net;

import es.udc.gac.flamemr.core.conf.AbstractConfiguration;
import es.udc.gac.flamemr.core.data.chunk.DataBuffer;
import es.udc.gac.flamemr.core.data.chunk.DataChunk;
import es.udc.gac.flamemr.core.data.structure.DataStructure;
import es.udc.gac.flamemr.util.FailedTaskException;
import es.udc.gac.flamemr.util.FlameMRException;
import es.udc.gac.flamemr.util.SimpleProxy;
import es.udc.gac.flamemr.util.WorkerProxy;
import es.udc.gac.flamemr.util.buffer.ByteBufferPool;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.mapreduce.Counters;

/**
 * Implementation of NetworkManager using Nio.
 */
public class NIONetworkManager extends NetworkManager {

  /** Logger. */
  private static final Log LOG = LogFactory.getLog(NIONetworkManager.class);

  /** Integer bytes. */
  private static final int BYTES_INTEGER = 4;

  /** Maximum number of tries during connections. */
  private static final int MAX_TRIES = 20;

  /** Default parallel connections per worker. */
  private static final int DEFAULTCONNECTIONSPERWORKER = 4;

  /** Default parallel copies for data reception. */
  private static final int DEFAULT_PARALLEL_COPIES = 5;

  /** Configuration instance. */
  @SuppressWarnings("rawtypes")
  private AbstractConfiguration conf;

  /** Debug flag. */
  private boolean debug;

  /** ByteBuffer Pool. */
  private ByteBufferPool byteBufferPool;

  /** Selector. */
  private Selector selector;

  /** Barrier. */
  private int barrierCounter;
  /** Limit for the barrier. */
  private int barrierLimit;

  /** Map of connections and destinations. */
  private Map<NetworkDestination, List<SocketChannel>> openConnections;

  /** Synchronization lock. */
  private Lock lock;

  /** Condition variable for the barrier. */
  private Condition barrierNotReached;
  /** Condition variable for the incoming streams. */
  private Condition notStopped;

  /** Indicates that we are stopping the manager. */
  private boolean stop;

  /** Indicates that the service use has finished. */
  private boolean finished;

  /** Counter for sent bytes. */
  private AtomicLong sentDataCounter;

  /** Counter for written bytes. */
  private AtomicLong writtenBytesCounter;

  /** Counter for received bytes. */
  private AtomicLong receivedDataCounter;

  /** Counter for read bytes. */
  private AtomicLong readedBytesCounter;

  /** Size of the send buffer. */
  private int sendBufferSize;

  /** Size of the receive buffer. */
  private int receiveBufferSize;

  /** TCP_NO_DELAY option. */
  private boolean tcpNoDelay;

  /** The size of the packet we read from the SocketChannel. */
  private int packetSize;

  /** Indicates if the Chunks have to be splitted in multiple reads. */
  private boolean splitChunks;

  /** ChunkReceiver instance. */
  private ChunkReceiver chunkReceiver;

  /** Atomic integers for round-robin socket selection. */
  private AtomicInteger socketCounter;

  /** ServicePool instance. */
  private ServicePool servicePool;

  /** Verbose flag. */
  private boolean verbose;

  /** Number of connections opened to each worker. */
  private int numOpenConnections;

  /** Return value for the KeyProcessor. */
  private static final Integer SUCCESS = 1;
  /**
   * Returned by KeyProcessor when the peer has closed its end; the key is then cancelled instead
   * of being armed for reading again.
   */
  private static final Integer CLOSED_CHANNEL = 2;

  /**
   * This class consumes the information available on a key and marks it so it is no longer selected
   * while we process it.
   *
   */
  public class KeyProcessor implements Callable<Integer> {

    /**
     * The selector loop removes OP_READ from this key before submitting the task, so only this
     * task reads from its channel until the interest is restored.
     */
    private SelectionKey key;

    public KeyProcessor(SelectionKey key) {
      this.key = key;
    }

    /**
     * Reads the type int without blocking and dispatches it: DATA goes to receiveData with the
     * sender's worker id, BARRIER raises the barrier counter, and COUNTER goes to receiveCounters.
     * If no byte is available, readInt returns null with flag 0 and the key is simply re-armed. A
     * negative flag means end of stream, so the channel is closed and the key cancelled. Re-arming
     * is followed by a selector wakeup, because a changed interest set only takes effect on the
     * next select call.
     */
    @Override
    public Integer call() throws IOException, InterruptedException {

      try {

        ByteBuffer tmpBuf = byteBufferPool.getSmallBuffer(BYTES_INTEGER);
        int[] tmpFlag = new int[1];
        SocketChannel socketChannel = (SocketChannel) this.key.channel();
        NetworkDestination remoteDirection = (NetworkDestination) this.key.attachment();
        // Non-blocking only for the first byte: once any byte has arrived, readInt keeps reading
        // until all 4 bytes are in.
        Integer dataOrdinal = readInt(socketChannel, tmpBuf, tmpFlag, false);
        if (dataOrdinal == null) {
          if (tmpFlag[0] < 0) {
            // The other part has closed the description
            // Shall we do something here?
            this.key.channel().close();
            this.key.cancel();
            byteBufferPool.putSmallBuffer(tmpBuf);
            return CLOSED_CHANNEL;
          }
        } else if (dataOrdinal == ConnectionType.DATA.ordinal()) {

          // The cast relies on the accept handshake having attached a WorkerProxy, which happens
          // when the id sent by the peer matches a known worker.
          Integer workerId = ((WorkerProxy) remoteDirection).getId();
          receiveData(workerId, socketChannel);

        } else if (dataOrdinal == ConnectionType.BARRIER.ordinal()) {

          incrementBarrierCounter();

          if (debug) {
            LOG.info("Received barrier message from " + remoteDirection);
          }

        } else if (dataOrdinal == ConnectionType.COUNTER.ordinal()) {

          receiveCounters(socketChannel);

          if (debug) {
            LOG.info("Received counter message from " + remoteDirection);
          }

        } else {
          throw new NetworkException(
              "Unknown message type from " + remoteDirection + ":" + dataOrdinal);
        }
        byteBufferPool.putSmallBuffer(tmpBuf);
        // Enable the operation again
        this.key.interestOps(this.key.interestOps() | SelectionKey.OP_READ);
        // Wake up to process the new interestOps
        this.key.selector().wakeup();
        return SUCCESS;
      } catch (Throwable e) {
        LOG.error("Error processing key " + key + ": " + key.channel());
        e.printStackTrace();
        throw new RuntimeException(e);
      }
    }

  }

  /**
   * Copies settings into fields. A value of -1 for the buffer sizes keeps the socket defaults, and
   * for the packet size it sends each chunk in one piece. Must run before initService, which uses
   * the lock and the connections-per-worker count set here.
   */
  @Override
  public NIONetworkManager init(AbstractConfiguration conf, boolean verbose)
      throws FlameMRException {
    this.verbose = verbose;
    this.conf = conf;
    this.byteBufferPool = conf.getByteBufferPool();
    this.debug = conf.debug();
    this.openConnections = new HashMap<>();
    this.sentDataCounter = new AtomicLong();
    this.writtenBytesCounter = new AtomicLong();
    this.receivedDataCounter = new AtomicLong();
    this.readedBytesCounter = new AtomicLong();
    this.lock = new ReentrantLock();
    this.socketCounter = new AtomicInteger();
    this.sendBufferSize = conf.getInt("NetworkManager.send.buffer.size", -1);
    this.receiveBufferSize = conf.getInt("NetworkManager.receive.buffer.size", -1);
    this.packetSize = conf.getInt("NetworkManager.packet.size", -1);
    // Sender and receiver both cut chunks by packetSize, so all workers must use the same value.
    this.splitChunks = packetSize != -1;
    if (verbose) {
      LOG.info("Configured NIONetworkManager with packet size " + packetSize);
    }
    tcpNoDelay = conf.getBoolean("NetworkManager.no.delay", true);
    numOpenConnections = conf.getInt("NetworkManager.connections_per_worker",
        DEFAULTCONNECTIONSPERWORKER);
    return this;
  }

  /**
   * Sets up the receiving side: the pool that runs KeyProcessors, the selector and the stop
   * condition. The barrier state and ChunkReceiver are created only when an input structure is
   * given, so barrier() and DATA reception depend on a non-null inputDataStructure.
   */
  @Override
  public NIONetworkManager initService(DataStructure inputDataStructure,
      AbstractConfiguration conf) throws FlameMRException {
    this.conf = conf;
    // Create the ServicePool
    int servicePoolSize = conf.getInt("NetworkManager.parallel_copies", DEFAULT_PARALLEL_COPIES);
    this.servicePool = new ServicePool(servicePoolSize);

    if (inputDataStructure != null) {
      // Every worker sends one barrier message on each of its connections to each worker in the
      // list, so 3 workers with 4 connections each give a limit of 12.
      this.barrierLimit = conf.getWorkerProxies().size() * numOpenConnections;
      this.barrierNotReached = lock.newCondition();
      this.barrierCounter = 0;
      this.chunkReceiver = new ChunkReceiver(conf, inputDataStructure);
    }
    try {
      this.selector = Selector.open();
    } catch (IOException e) {
      throw new NetworkException("Exception while opening Selector", e);
    }
    this.stop = false;
    this.finished = false;
    this.notStopped = lock.newCondition();

    return this;
  }

  /**
   * Binds a non-blocking listening socket at the destination's host and port and registers it for
   * accepts, so initService must have opened the selector first. The receive buffer size is set on
   * the server socket before binding, so sockets it accepts start with that size.
   */
  @Override
  public void createService(NetworkDestination networkDestination) throws FlameMRException {

    try {

      ServerSocketChannel serverSocketChannel = ServerSocketChannel.open();
      if (receiveBufferSize != -1) {
        serverSocketChannel.setOption(StandardSocketOptions.SO_RCVBUF, receiveBufferSize);
      }
      serverSocketChannel.socket().setReuseAddress(true);
      InetSocketAddress address = new InetSocketAddress(networkDestination.getHost(),
          networkDestination.getPort());
      serverSocketChannel.socket().bind(address);
      serverSocketChannel.configureBlocking(false);
      serverSocketChannel.register(selector, SelectionKey.OP_ACCEPT);

      if (verbose) {
        LOG.info("Created service in " + networkDestination);
      }
    } catch (IOException e) {
      throw new NetworkException("Exception while creating service in " + networkDestination, e);
    }
  }

  /**
   * Creates a new SocketChannel to a destination and returns it.
   *
   * @param destination The destination worker
   * @return The SocketChannel with the connection
   * @throws FlameMRException
   */
  private SocketChannel createConnection(NetworkDestination destination) throws FlameMRException {

    // Each IOException closes the half-opened channel and counts as a try. Retries are one second
    // apart, and the 21st failure ends the attempts with a NetworkException.
    int tries = 0;
    while (true) {
      SocketChannel socketChannel = null;
      try {
        socketChannel = SocketChannel.open();
        if (sendBufferSize != -1) {
          socketChannel.setOption(StandardSocketOptions.SO_SNDBUF, sendBufferSize);
        }
        socketChannel.socket().setTcpNoDelay(tcpNoDelay);
        // A freshly opened channel is in blocking mode, so connect either completes or throws.
        boolean connected =
            socketChannel.connect(new InetSocketAddress(destination.getHost(), destination.getPort()));
        if (connected == false) {
          socketChannel.close();
          throw new NetworkException("Could not create connection with " + destination);
        }
        // Handshake: the first int on every connection is this worker's id, which launchService
        // reads on accept to find the sender's proxy.
        writeInt(socketChannel, conf.thisWorker().getId());
        socketChannel.configureBlocking(true);

        if (verbose) {
          LOG.info("Created connection with " + destination);
        }

        return socketChannel;
      } catch (IOException e) {
        IOUtils.closeStream(socketChannel);
        if (++tries > MAX_TRIES) {
          throw new NetworkException("Reached maximum tries connecting with " + destination, e);
        } else {
          LOG.error("Exception " + e + " while trying to connect: " + tries + " tries");
          try {
            Thread.sleep(1000);
          } catch (InterruptedException e1) {
            throw new NetworkException("Exception ocurred connecting with " + destination, e);
          }
        }
      }
    }
  }

  /**
   * Opens numOpenConnections channels to every worker in the list, starting at this worker's own
   * index and wrapping around; with 4 workers and id 2 the order is 2, 3, 0, 1. A connection that
   * runs out of retries aborts the whole call.
   */
  @Override
  public void initConnections() throws FlameMRException {

    List<WorkerProxy> proxies = conf.getWorkerProxies();

    if (proxies != null) {
      int first = conf.getWorkerId();
      int nProxies = proxies.size();
      for (int i = first; i < nProxies; i++) {
        WorkerProxy proxy = proxies.get(i);
        List<SocketChannel> list = new ArrayList<>(this.numOpenConnections);
        for (int k = 0; k < numOpenConnections; k++) {
          SocketChannel socketChannel = createConnection(proxy);
          list.add(socketChannel);
        }
        openConnections.put(proxy, list);
      }
      for (int i = 0; i < first; i++) {
        WorkerProxy proxy = proxies.get(i);
        List<SocketChannel> list = new ArrayList<>(this.numOpenConnections);
        for (int k = 0; k < numOpenConnections; k++) {
          SocketChannel socketChannel = createConnection(proxy);
          list.add(socketChannel);
        }
        openConnections.put(proxy, list);
      }
    }
  }

  /**
   * Returns one of the cached channels for the destination, or opens and caches a single channel
   * when none exist. The round-robin index comes from one counter shared by all destinations: with
   * 4 channels and the counter at 1, the CAS sets it to 2 and channel 2 is used. A failed CAS
   * means another sender moved the counter first, so the step is recomputed.
   */
  private SocketChannel getConnection(NetworkDestination destination) throws FlameMRException {

    List<SocketChannel> list = openConnections.get(destination);

    if (list == null) {
      list = new ArrayList<>(1);
      SocketChannel socketChannel = createConnection(destination);
      list.add(socketChannel);
      openConnections.put(destination, list);
      return socketChannel;
    }

    int value;
    int nSockets = list.size();
    int iSocket;
    do {

      value = socketCounter.get();
      iSocket = (value + 1) % nSockets;
    } while (!socketCounter.compareAndSet(value, iSocket));

    return list.get(iSocket);
  }

  /**
   * Performs one pass of gathering writes. Unsplit, the non-null headers and parts go out in a
   * single call. Split, the data is cut into packets of at most packetSize bytes, each preceded
   * again by the packet header. The message header travels only with the first packet, because
   * after that write its position sits at its limit.
   */
  private long writeToSocket(SocketChannel socketChannel, ByteBuffer packetHeader,
      ByteBuffer messageHeader, ByteBuffer[] parts, int nParts, boolean splittable)
          throws IOException {

    long writtenBytes = 0;

    if (!splittable) {
      // We can transfer the whole message at once
      int totalNParts = nParts + 2;
      ByteBuffer[] totalParts = new ByteBuffer[totalNParts];
      int i = 0;
      if (packetHeader != null) {
        totalParts[i] = packetHeader;
        i++;
      }
      if (messageHeader != null) {
        totalParts[i] = messageHeader;
        i++;
      }
      if (parts != null) {
        for (int j = 0; j < nParts; j++) {
          totalParts[i] = parts[j];
          i++;
        }
      }

      writtenBytes += socketChannel.write(totalParts, 0, i);
    } else {
      // We have to split the element in packets of packetSize bytes (the last one, the rest), as
      // the receiver reads them: a packet may take the bytes of several parts
      ByteBuffer[] packetParts = new ByteBuffer[nParts + 2]; // Maximum size
      packetParts[0] = packetHeader;
      packetParts[1] = messageHeader;
      int[] partLimits = new int[nParts];
      for (int i = 0; i < nParts; i++) {
        partLimits[i] = parts[i].limit();
      }
      int first = 0;
      while (first < nParts) {
        int n = 2;
        int packetBytes = 0;
        for (int i = first; i < nParts && packetBytes < packetSize; i++) {
          ByteBuffer thisPart = parts[i];
          // Narrows the part's limit so this packet takes no more than packetSize data bytes. With
          // packetSize 100 and parts of 150 and 80 bytes, packet one takes part0[0,100), packet
          // two takes part0[100,150) and part1[0,50), and packet three takes part1[50,80).
          thisPart.limit(Math.min(partLimits[i], thisPart.position() + packetSize - packetBytes));
          packetBytes += thisPart.remaining();
          packetParts[n++] = thisPart;
        }
        writtenBytes += socketChannel.write(packetParts, 0, n);
        // The same packet header buffer opens every packet, so it is rewound after each write.
        packetHeader.rewind();
        // A part is done once its position reaches its original limit, which the last packet
        // touching it has restored; the next packet starts at the first part not yet done.
        while (first < nParts && parts[first].position() == partLimits[first]) {
          first++;
        }
      }
    }

    return writtenBytes;
  }

  /**
   * Repeats writeToSocket until at least expectedBytes have been written and returns the total,
   * which includes header bytes. Callers pass only the data length (plus 8 for chunks), and a
   * barrier passes 0, so the do-while writes exactly once. An IOException resets the count and
   * retries after one second, up to 20 retries.
   */
  private long send(SocketChannel socketChannel, ByteBuffer packetHeader, ByteBuffer messageHeader,
      ByteBuffer[] parts, int nParts, long expectedBytes, boolean splittable)
          throws NetworkException {

    boolean sended = false;
    int tries = 0;
    long writtenBytes = 0;

    while (!sended) {
      try {
        if (socketChannel == null) {
          continue;
        }
        writtenBytes = 0;
        do {
          writtenBytes +=
              writeToSocket(socketChannel, packetHeader, messageHeader, parts, nParts, splittable);
        } while (writtenBytes < expectedBytes);
        sended = true;
      } catch (IOException e) {
        if (++tries > MAX_TRIES) {
          throw new NetworkException("Reached maximum tries sending message to " + socketChannel, e);
        } else {
          LOG.error("Exception " + e + " while trying to send message: " + tries + " tries");
          try {
            Thread.sleep(1000);
          } catch (InterruptedException e1) {
            throw new NetworkException("Exception ocurred sending message to " + socketChannel, e);
          }
        }
      }
    }
    return writtenBytes;
  }

  /**
   * Sends the whole message on one channel chosen by getConnection.
   */
  private long send(NetworkDestination destination, ByteBuffer packetHeader, ByteBuffer messageHeader,
      ByteBuffer[] parts, int nParts, long expectedBytes, boolean splittable)
          throws FlameMRException {

    SocketChannel socketChannel = getConnection(destination);
    return send(socketChannel, packetHeader, messageHeader, parts, nParts, expectedBytes,
        splittable);
  }

  /**
   * Sends the same message on each channel of the list and sums the bytes written. Headers and
   * parts are rewound before each channel, because the previous write left their positions at
   * their limits.
   */
  private long send(List<SocketChannel> destinations, ByteBuffer packetHeader,
      ByteBuffer messageHeader, ByteBuffer[] parts, int nParts, int expectedBytes, boolean splittable)
          throws NetworkException {

    long writtenBytes = 0;
    for (SocketChannel socketChannel : destinations) {

      if (packetHeader != null) {
        packetHeader.rewind();
      }
      if (messageHeader != null) {
        messageHeader.rewind();
      }
      for (int i = 0; i < nParts; i++) {
        parts[i].rewind();
      }

      writtenBytes +=
          send(socketChannel, packetHeader, messageHeader, parts, nParts, expectedBytes, splittable);
    }

    return writtenBytes;
  }

  /**
   * Prefixes the buffer with the type ordinal and sends it unsplit on a round-robin channel. For
   * COUNTER, receiveCounters reads a length int and then that many bytes, so the buffer must start
   * with that length.
   */
  @Override
  public void sendBuffer(ConnectionType type, NetworkDestination destination, ByteBuffer buf)
      throws FlameMRException {

    ByteBuffer[] parts = new ByteBuffer[1];

    ByteBuffer tmpPacketHeader = byteBufferPool.getSmallBuffer(BYTES_INTEGER);
    // The pooled buffer is rewound so the ordinal lands at index 0, then flipped to expose exactly
    // those 4 bytes.
    tmpPacketHeader.rewind();
    tmpPacketHeader.putInt(type.ordinal());
    tmpPacketHeader.flip();

    parts[0] = buf;

    long expectedBytes = buf.limit();
    send(destination, tmpPacketHeader, null, parts, 1, expectedBytes, false);

    byteBufferPool.putSmallBuffer(tmpPacketHeader);
  }

  /**
   * Sends a bare BARRIER int on every open channel to the destination rather than on one, because
   * barrierLimit counts one message per connection.
   */
  private void sendBarrier(NetworkDestination destination) throws FlameMRException {

    ByteBuffer tmpPacketHeader = byteBufferPool.getSmallBuffer(BYTES_INTEGER);
    tmpPacketHeader.rewind();
    tmpPacketHeader.putInt(ConnectionType.BARRIER.ordinal());
    tmpPacketHeader.flip();

    List<SocketChannel> destinations = openConnections.get(destination);
    send(destinations, tmpPacketHeader, null, null, 0, 0, false);
    if (verbose) {
      LOG.info("Sent barrier message to " + destination + " through " + destinations);
    }

    byteBufferPool.putSmallBuffer(tmpPacketHeader);
  }

  /**
   * Wire layout: a packet header [DATA ordinal, chunk id], then a message header [partition, total
   * length, key class length and bytes, value class length and bytes], then the chunk's data
   * buffers, in the order receiveData reads them. All pieces of a chunk go through the same
   * channel, so the receiver sees them in order.
   */
  @Override
  public long sendChunk(DataChunk chunk, NetworkDestination destination) throws FlameMRException {

    int partition = chunk.getAbsolutePartition();
    int totalLen = chunk.getTotalLen();
    byte[] keyClassName = chunk.getKeyClass().getBytes();
    byte[] valueClassName = chunk.getValueClass().getBytes();
    Iterable<? extends DataBuffer> datas = chunk.readData();
    int nDatas = chunk.getNumberOfDatas();

    // The data length plus the 8 bytes of the packet header.
    int expectedBytes = totalLen + 8;

    ByteBuffer[] messageData = new ByteBuffer[nDatas];

    // When splitting, this header is repeated on every packet so the receiver can match each piece
    // to its chunk by chunk id and sending worker.
    ByteBuffer packetHeader = byteBufferPool.getSmallBuffer(2 * BYTES_INTEGER);
    packetHeader.putInt(ConnectionType.DATA.ordinal());
    packetHeader.putInt(chunk.getID());
    packetHeader.flip();

    int messageHeaderSize = 4 + keyClassName.length + valueClassName.length;
    ByteBuffer messageHeader = byteBufferPool.getSmallBuffer(BYTES_INTEGER * messageHeaderSize);
    messageHeader.putInt(partition);
    messageHeader.putInt(totalLen);
    messageHeader.putInt(keyClassName.length);
    messageHeader.put(keyClassName);
    messageHeader.putInt(valueClassName.length);
    messageHeader.put(valueClassName);
    messageHeader.flip();
    // Mark the DataBuffers so they can be used and read
    int i = 0;
    for (DataBuffer data : datas) {
      data.flip();
      // FIXME: Is this call necessary?
      data.hold();
      messageData[i] = data.getByteBufferToRead();
      i++;
    }

    SocketChannel socketChannel = getConnection(destination);

    // Sending the chunk
    long writtenBytes =
        send(socketChannel, packetHeader, messageHeader, messageData, nDatas, expectedBytes, splitChunks);

    // Unmark the DataBuffers to allow them to be used again
    for (DataBuffer data : datas) {
      data.release();
    }

    byteBufferPool.putSmallBuffer(packetHeader);
    byteBufferPool.putSmallBuffer(messageHeader);

    // Sent data counts only the payload, while written bytes count everything the channel
    // reported, headers included.
    sentDataCounter.addAndGet(totalLen);
    writtenBytesCounter.addAndGet(writtenBytes);

    return writtenBytes;
  }

  /**
   * Handles one DATA piece after its type int has been read. It reads the chunk id and, for a
   * chunk that ChunkReceiver does not yet know, the metadata as well. It then reads one packet of
   * payload into the chunk's current buffer. Receptions are keyed by sending worker id and chunk
   * id, so pieces of chunks sent over different connections can be processed interleaved.
   */
  private void receiveData(int workerId, ReadableByteChannel socketChannel)
      throws FlameMRException, ClassNotFoundException {

    ByteBuffer tmpBuf = byteBufferPool.getSmallBuffer(BYTES_INTEGER);
    int[] tmpFlag = new int[1];
    Integer chunkId = readInt(socketChannel, tmpBuf, tmpFlag, true);
    if (chunkId == null) {
      throw new NetworkException("Could not read chunk id :" + tmpFlag[0]);
    }
    Integer totalLen;

    ChunkReceiver.ChunkReception chunkReception;

    if (!chunkReceiver.hasChunk(workerId, chunkId)) {

      // This is an incoming Chunk, so we have to read the metadata
      Integer partition = readInt(socketChannel, tmpBuf, tmpFlag, true);

      if (partition == null) {
        throw new NetworkException("Could not read chunk partition:" + tmpFlag[0]);
      }

      totalLen = readInt(socketChannel, tmpBuf, tmpFlag, true);
      if (totalLen == null) {
        throw new NetworkException("Could not read chunk length:" + tmpFlag[0]);
      }
      if (totalLen < 0) {
        throw new NetworkException("Invalid chunk length:" + totalLen);
      }
      String keyClassName = readString(socketChannel, tmpBuf, tmpFlag, true);
      if (keyClassName == null) {
        throw new NetworkException("Could not key class name:" + tmpFlag[0]);
      }
      String valueClassName = readString(socketChannel, tmpBuf, tmpFlag, true);
      if (valueClassName == null) {
        throw new NetworkException("Could not value class name:" + tmpFlag[0]);
      }

      chunkReception = chunkReceiver.createReception(workerId, chunkId, keyClassName, valueClassName,
          partition, totalLen);

      int newBytes = 8;
      readedBytesCounter.addAndGet(newBytes);

    } else {

      // This is a continuation of the incoming Chunk
      chunkReception = chunkReceiver.getReception(workerId, chunkId);
      totalLen = chunkReception.getTotalLen();
    }

    byteBufferPool.putSmallBuffer(tmpBuf);

    DataChunk dataChunk = chunkReception.getChunk();
    DataBuffer dataBuffer = dataChunk.getCurrentData();
    // Taken before getByteBufferToWrite, which may reset the length and position of the buffer
    int curLen = dataBuffer.getLen();
    ByteBuffer buf = dataBuffer.getByteBufferToWrite();

    int bytesToRead;
    int nextLen;
    boolean endOfChunk;

    if (splitChunks) {
      // We will split the chunk into multiple packets

      nextLen = curLen + packetSize;
      // With packetSize 100 and totalLen 230, successive pieces read 100, 100 and 30 bytes; the
      // third ends the chunk because 200 + 100 reaches 230.
      if (nextLen >= totalLen) {
        endOfChunk = true;
        nextLen = totalLen;
        bytesToRead = totalLen - curLen;
      } else {
        endOfChunk = false;
        bytesToRead = packetSize;
      }
    } else {
      // The whole message will be readed at once
      endOfChunk = true;
      nextLen = totalLen;
      bytesToRead = totalLen;
    }

    // Limit and position bound the read to exactly bytesToRead bytes, starting at the current fill
    // level.
    buf.limit(nextLen);
    buf.position(curLen);
    int readedBytes = readSocket(socketChannel, buf, bytesToRead);
    // Each piece adds its payload plus 8 for the packet header.
    readedBytesCounter.addAndGet(readedBytes + 8);
    receivedDataCounter.addAndGet(readedBytes);

    // Records nextLen as the filled length. A finished chunk is handed to ChunkReceiver; an
    // unfinished one keeps its position at nextLen so the next piece continues from there.
    dataBuffer.flip(nextLen);

    if (endOfChunk) {
      chunkReceiver.closeReception(workerId, chunkId, chunkReception);
    } else {
      dataBuffer.pos(nextLen);
    }
  }

  /**
   * Reads until no room is left between the buffer's position and limit, then checks the total
   * against len. End of stream or an I/O error becomes a NetworkException.
   */
  private int readSocket(ReadableByteChannel socketChannel, ByteBuffer buf, int len)
      throws NetworkException {

    int readedBytes = 0;
    int tmp = 0;

    while (buf.hasRemaining()) {
      try {
        if ((tmp = socketChannel.read(buf)) == -1) {
          throw new NetworkException("Channel is closed");
        }
      } catch (IOException e) {
        throw new NetworkException(e);
      }
      readedBytes += tmp;
    }

    if (readedBytes != len) {
      throw new NetworkException("Wrong number of bytes readed from channel: Expected " + len
          + " Readed " + readedBytes);
    }

    return readedBytes;

  }

  /**
   * Reads a length int and then that many bytes, and merges them into the configuration's
   * counters.
   */
  private void receiveCounters(SocketChannel socketChannel) throws FlameMRException {

    ByteBuffer tmpBuf = byteBufferPool.getSmallBuffer(BYTES_INTEGER);
    int[] tmpFlag = new int[1];
    Integer size = readInt(socketChannel, tmpBuf, tmpFlag, true);
    if (size == null || size < 0) {
      throw new NetworkException("Invalid counters size:" + size);
    }

    byteBufferPool.putSmallBuffer(tmpBuf);

    ByteBuffer buf = byteBufferPool.getSmallBuffer(size);

    readSocket(socketChannel, buf, size);

    buf.flip();

    conf.getCounters().updateCounters(buf);

    byteBufferPool.putSmallBuffer(buf);

  }

  /**
   * Runs the selector loop on the calling thread until stopService sets stop. For each accepted
   * connection, the worker id is read while the channel is still in its initial blocking mode; the
   * channel is then switched to non-blocking and registered with the sender's proxy attached.
   * Readable keys are handed to the pool, so the loop never reads message data itself. On exit,
   * normal or not, the counters are published, everything is closed and stopService is released
   * before any failure is rethrown.
   */
  @Override
  public void launchService() throws FlameMRException {

    int readyChannels = 0;
    ByteBuffer tmpBuf = byteBufferPool.getSmallBuffer(BYTES_INTEGER);
    int[] tmpFlag = new int[1];
    // A failure of the loop is thrown once the manager is closed and stopService is released
    FlameMRException failure = null;

    try {
      // select never returns a negative count, so the loop ends only on stop or an exception; the
      // one-second timeout means the stop flag is checked at least once a second.
      while (!stop && (readyChannels = selector.select(1000)) > -1) {

        if (readyChannels == 0) {
          continue;
        }

        Set<SelectionKey> selectedKeys = selector.selectedKeys();
        Iterator<SelectionKey> keyIterator = selectedKeys.iterator();

        while (keyIterator.hasNext()) {
          SelectionKey key = keyIterator.next();
          // Selected keys are removed by hand; otherwise they would remain in the set after the
          // next select.
          keyIterator.remove();

          if (key.isValid() && key.isAcceptable()) {

            NetworkDestination remoteDirection = null;
            ServerSocketChannel serverSocketChannel = (ServerSocketChannel) key.channel();
            SocketChannel socketChannel = serverSocketChannel.accept();
            if (socketChannel != null) {

              socketChannel.socket().setTcpNoDelay(tcpNoDelay);
              if (receiveBufferSize != -1) {
                socketChannel.setOption(StandardSocketOptions.SO_RCVBUF, receiveBufferSize);
              }

              // Read the worker id
              Integer workerId = readInt(socketChannel, tmpBuf, tmpFlag, true);
              remoteDirection = conf.getWorkerProxy(workerId);
              // An id with no matching worker falls back to a proxy built from the remote address.
              if (remoteDirection == null) {
                InetSocketAddress socketAddress = (InetSocketAddress) socketChannel.getRemoteAddress();
                String hostname = socketAddress.getHostName();
                int port = socketAddress.getPort();
                remoteDirection = new SimpleProxy(hostname, port);
              }

              if (verbose) {
                LOG.info("Accepted connection with " + remoteDirection + " through " + socketChannel);
              }

              socketChannel.configureBlocking(false);
              socketChannel.register(selector, SelectionKey.OP_READ, remoteDirection);

            } else {
              throw new NetworkException(
                  "ServerSocketChannel did not accept the request from " + serverSocketChannel);
            }
          } else if (key.isValid() && key.isReadable()) {

            // We deregister the key
            key.interestOps(key.interestOps() & ~SelectionKey.OP_READ);
            // Clearing OP_READ before submitting keeps the selector from handing the same key to a
            // second task while the first is still reading.
            KeyProcessor keyProc = new KeyProcessor(key);
            servicePool.submit(keyProc);
          }
        }
      }
    } catch (IOException e) {
      failure = new NetworkException("Exception while receiving data", e);
    } catch (FlameMRException e) {
      failure = e;
    }

    byteBufferPool.putSmallBuffer(tmpBuf);

    // Done under the same lock that stopService holds while waiting, so the signal reaches a
    // thread already inside await.
    lock.lock();
    try {
      if (verbose) {
        LOG.info("Closing NetworkManager");
      }

      Counters counters = conf.getCounters();
      counters.incrCounter(NetworkCounters.NETWORK_RECEIVED_DATA, receivedDataCounter.get());
      counters.incrCounter(NetworkCounters.NETWORK_READED_BYTES, readedBytesCounter.get());
      counters.incrCounter(NetworkCounters.NETWORK_SENT_DATA, sentDataCounter.get());
      counters.incrCounter(NetworkCounters.NETWORK_WRITTEN_BYTES, writtenBytesCounter.get());
      close();
      finished = true;
      notStopped.signalAll();
    } finally {
      lock.unlock();
    }
    if (failure != null) {
      throw failure;
    }
  }

  /**
   * Reads exactly 4 bytes into the scratch buffer and returns them as an int, using tmpFlag as a
   * side channel. The flag is 1 on success and the negative read result on end of stream, which
   * returns null. When blocking is false and nothing is available yet, it returns null with flag
   * 0. In blocking mode on a non-blocking channel, the loop spins until the bytes arrive.
   */
  private Integer readInt(ReadableByteChannel socketChannel, ByteBuffer tmpbufIntRead, int[] tmpFlag,
      boolean blocking) throws FlameMRException {

    int readedBytes = 0;
    int tmp = 0;

    tmpbufIntRead.clear();

    do {
      try {
        if ((tmp = socketChannel.read(tmpbufIntRead)) < 0) {
          tmpFlag[0] = tmp;
          return null;
        }
      } catch (IOException e) {
        throw new NetworkException(e);
      }
      readedBytes += tmp;
      if (!blocking && readedBytes == 0) {
        tmpFlag[0] = 0;
        return null;
      }
    } while (tmpbufIntRead.hasRemaining());

    if (readedBytes != BYTES_INTEGER) {
      throw new NetworkException(
          "Not enough bytes readed from channel: Expected " + BYTES_INTEGER + " Readed " + readedBytes);
    }

    tmpbufIntRead.flip();

    int result = tmpbufIntRead.getInt();
    tmpFlag[0] = 1;

    return result;
  }

  /**
   * Length-prefixed string: an int length, then that many bytes decoded with the platform default
   * charset, the same charset that getBytes uses in sendChunk. On success tmpFlag holds the byte
   * count.
   */
  private String readString(ReadableByteChannel socketChannel, ByteBuffer tmpbufIntRead, int[] tmpFlag,
      boolean blocking) throws FlameMRException {

    Integer sLength = readInt(socketChannel, tmpbufIntRead, tmpFlag, blocking);
    if (sLength == null) {
      throw new NetworkException("Could not read chunk partition:" + tmpFlag[0]);
    }
    if (sLength < 0) {
      throw new NetworkException("Invalid string length:" + sLength);
    }

    ByteBuffer buf = byteBufferPool.getSmallBuffer(sLength);
    tmpFlag[0] = readSocket(socketChannel, buf, sLength);

    return new String(buf.array());
  }

  /**
   * Writes one int, looping because a single write may take fewer bytes than offered; used for the
   * connection handshake.
   */
  private void writeInt(SocketChannel socketChannel, int intToWrite)
      throws IOException, FlameMRException {

    int writtenBytes = 0;

    ByteBuffer buf = byteBufferPool.getSmallBuffer(BYTES_INTEGER);
    buf.putInt(intToWrite);
    buf.flip();
    while (buf.hasRemaining()) {
      writtenBytes += socketChannel.write(buf);
    }
    byteBufferPool.putSmallBuffer(buf);

    if (writtenBytes != BYTES_INTEGER) {
      throw new NetworkException("Not enough bytes readed from channel: Expected " + BYTES_INTEGER
          + " Readed " + writtenBytes);
    }
  }

  /**
   * Sends barrier messages on every connection to all workers, then blocks until barrierLimit
   * messages have been counted, including this worker's own. Messages are counted by pool threads,
   * so launchService must be running for the wait to end.
   */
  @Override
  public void barrier() throws FlameMRException {

    List<WorkerProxy> workers = conf.getWorkerProxies();

    if (verbose) {
      LOG.info("Sending barrier message to " + barrierLimit + " workers");
    }
    for (NetworkDestination destination : workers) {
      sendBarrier(destination);
    }
    lock.lock();
    try {
      if (debug) {
        LOG.info("Waiting for " + barrierLimit + " workers");
        LOG.info("Current counter: " + barrierCounter);
        LOG.info("Before the barrier: " + System.currentTimeMillis());
      }
      // The loop guards against spurious wakeups. With a limit of 12 and 14 messages already
      // counted, the wait ends at once and the next barrier starts from 2.
      while (barrierCounter < barrierLimit) {
        barrierNotReached.await();
      }
      if (debug) {
        LOG.info("After the barrier: " + System.currentTimeMillis());
      }
      // Reseting the counter after the barrier, keeping the messages a faster worker has
      // already sent for the next one
      barrierCounter -= barrierLimit;
    } catch (InterruptedException e) {
      throw new NetworkException(e);
    } finally {
      lock.unlock();
    }
  }

  /**
   * Called from pool threads for each BARRIER message; wakes the waiters once the count reaches
   * the limit.
   */
  private void incrementBarrierCounter() {
    lock.lock();
    try {
      barrierCounter++;

      if (debug) {
        LOG.info("Incremented barrier counter: " + barrierCounter);
      }

      if (barrierCounter >= barrierLimit) {
        barrierNotReached.signalAll();
      }
    } finally {
      lock.unlock();
    }
  }

  /**
   * Closes the outgoing channels and empties their lists, while the map keeps the destinations.
   * Then, only while the selector is open, it shuts down the pool, waiting up to 6 seconds, and
   * closes every registered channel, both listening and accepted, and finally the selector. The
   * isOpen check keeps that second part from running again after launchService has already closed
   * everything.
   */
  @Override
  public void close() throws NetworkException, FailedTaskException {
    for (List<SocketChannel> queue : openConnections.values()) {
      for (SocketChannel socketChannel : queue) {

        try {
          socketChannel.close();
          if (verbose) {
            LOG.info("Closed connection " + socketChannel);
          }
        } catch (IOException e) {
          LOG.error("Exception while closing socket " + socketChannel, e);
        }
      }
      queue.clear();
    }

    if (selector.isOpen()) {

      servicePool.shutdown();
      try {
        if (!servicePool.awaitTermination(6, TimeUnit.SECONDS)) {
          throw new FailedTaskException("TimeoutExceeded when stopping ServicePool");
        }
      } catch (InterruptedException e) {
        throw new FailedTaskException(e);
      }

      for (SelectionKey key : selector.keys()) {
        try {
          key.channel().close();
          if (verbose) {
            LOG.info("Closed service " + key.channel());
          }
        } catch (IOException e) {
          LOG.error("Exception while closing server socket " + key.channel(), e);
        }
        key.cancel();
      }

      try {
        selector.close();
        if (verbose) {
          LOG.info("Closed selector " + selector);
        }
      } catch (IOException e) {
        LOG.error("Exception while closing selector " + selector, e);
      }
    }
  }

  /**
   * Sets stop and wakes the selector so launchService leaves its loop, then waits for its signal.
   * The second check turns a wakeup that arrives before the loop has finished into an error. If
   * the loop has already finished, the call returns at once.
   */
  @Override
  public void stopService() throws NetworkException {

    if (!finished) {
      lock.lock();
      try {
        stop = true;
        this.selector.wakeup();
        if (verbose) {
          LOG.info("Waiting to stop service");
        }
        notStopped.await();
      } catch (InterruptedException e) {
        throw new NetworkException(e);
      } finally {
        lock.unlock();
      }

      if (!finished) {
        throw new NetworkException("NetworkManager could not stop services correctly");
      }
    }

  }

  /**
   * Identifies the manager by the hash code of its configuration.
   */
  @Override
  public String toString() {
    return "NIONetworkManager(" + conf.hashCode() + ")";
  }

}
