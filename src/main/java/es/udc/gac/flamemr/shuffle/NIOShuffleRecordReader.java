/*
 * Reads length-prefixed key/value records out of a data chunk's buffers, one buffer at a time.
 * Each record's key and value bytes are copied into fresh arrays, so they stay valid after the
 * buffer is released. init must run first: it opens the first buffer, and nextKeyValue then walks
 * the records and moves on when a buffer runs out. compareTo orders readers by raw key bytes, and
 * copyPair writes the current record back out in the layout it was read from.
 */
package es.udc.gac.flamemr.shuffle;

import es.udc.gac.flamemr.core.conf.AbstractConfiguration;
import es.udc.gac.flamemr.core.data.chunk.DataBuffer;
import es.udc.gac.flamemr.core.data.chunk.DataChunk;
import es.udc.gac.flamemr.core.data.record.RecordReader;
import es.udc.gac.flamemr.io.BDType;
import es.udc.gac.flamemr.sort.BDComparator;
import es.udc.gac.flamemr.util.ClassLoaderUtils;
import es.udc.gac.flamemr.util.FlameMRException;

import java.util.Iterator;

/**
 * This class is used to read the stored records from a data chunk used in 
 * the shuffle phase.
 * 
 *
 */
public class NIOShuffleRecordReader<KEY extends BDType, VALUE extends BDType> extends RecordReader<KEY, VALUE>{
	
	/** Iterator for the data **/
	private Iterator<? extends DataBuffer> data;
	
	/** Flag to know if there are data left to process **/
	private boolean dataLeft;
	
	/** Information regarding the buffer containing the current record **/
	private DataBuffer curData;
	
	private KEY key;
	
	private VALUE value;
	
	private int pairLen;
	
	private int keyLen;
	
	private byte[] keyBuf;
	
	private byte[] valBuf;
	
	private BDComparator<KEY> comparator;
	
	/**
	 * Holds and flips the chunk's first buffer for reading, and builds one reusable key and one
	 * value instance that every record is decoded into.
	 */
	public NIOShuffleRecordReader<KEY, VALUE> init(DataChunk chunk,
			Class<KEY> keyClass, Class<VALUE> valueClass, AbstractConfiguration conf)
					 throws FlameMRException {
		this.comparator = conf.getComparator();
		this.data = chunk.readData().iterator();
		this.dataLeft = data.hasNext();
		this.curData = data.next();
		this.curData.hold();
		this.curData.flip();
		
		this.key = ClassLoaderUtils.newInstanceByClass(keyClass);
		this.value = ClassLoaderUtils.newInstanceByClass(valueClass);
		
		return this;
	}

	@Override
	public boolean nextKeyValue() throws FlameMRException {
		if(this.dataLeft) {
			// Buffers are switched only before a header is read, so each record must lie wholly
			// within one buffer; the used-up buffer is released before the next is held.
			if (this.curData.remaining() <= 0) {
				this.curData.release();
				this.dataLeft = this.data.hasNext();
				if (this.dataLeft) {
					this.curData = this.data.next();
					this.curData.hold();
					this.curData.flip();
				} else {
					return false;
				}
			}
			
			// A record is pairLen (key plus value bytes), keyLen, then the key and value bytes;
			// e.g. pairLen 8 and keyLen 3 mean a 3-byte key and a 5-byte value.
			this.pairLen = curData.getInt();
			this.keyLen = curData.getInt();
			
			this.keyBuf = new byte[keyLen];
			this.curData.get(keyBuf, keyLen);
			
			int valLen = pairLen - keyLen;
			this.valBuf = new byte[valLen];
			this.curData.get(valBuf, valLen);
			
			if(this.keyLen == 0) {
				this.key.init();
			} else {
				this.key.set(keyBuf);
			}
			
			if(this.pairLen == this.keyLen) {
				this.value.init();
			} else {
				this.value.set(valBuf);
			}
			return true;
		}
	    return false;
	}

	@Override
	public KEY getCurrentKey() {
		return this.key;
	}

	@Override
	public VALUE getCurrentValue() {
		return this.value;
	}

	@Override
	public int compareTo(RecordReader<KEY, VALUE> o) {
		NIOShuffleRecordReader<KEY, VALUE> s = (NIOShuffleRecordReader<KEY, VALUE>) o;
		// Only the raw key bytes are compared, through the configured comparator, so the other
		// reader must also be an NIOShuffleRecordReader.
		return comparator.compareBytes(keyBuf, 0, keyLen, s.keyBuf, 0, s.keyLen);
	}

	@Override
	public void copyPair(DataChunk outputChunk) throws FlameMRException {
		// Make available for append (added 4+4 for sizes)
		outputChunk.ensureAvailable(pairLen + 8);
		// Data to buffer
		outputChunk.appendInt(pairLen);
		outputChunk.appendInt(keyLen);
		outputChunk.append(keyBuf, 0, keyLen);
		outputChunk.append(valBuf, 0, pairLen - keyLen);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Class<KEY> getKeyClass() {
		return (Class<KEY>) this.key.getClass();
	}

	@SuppressWarnings("unchecked")
	@Override
	public Class<VALUE> getValueClass() {
		return (Class<VALUE>) this.value.getClass();
	}

}
