package es.udc.gac.flamemr.shuffle;

import es.udc.gac.flamemr.core.conf.AbstractConfiguration;
import es.udc.gac.flamemr.core.data.chunk.DataBuffer;
import es.udc.gac.flamemr.core.data.chunk.DataChunk;
import es.udc.gac.flamemr.core.data.record.RecordReader;
import es.udc.gac.flamemr.io.BDType;
import es.udc.gac.flamemr.sort.BDComparator;
import es.udc.gac.flamemr.util.ClassLoaderUtils;
import es.udc.gac.flamemr.util.FailedOperationException;
import es.udc.gac.flamemr.util.FlameMRException;

import java.util.Iterator;

import org.apache.hadoop.io.IntWritable;

/**
 * Reader that keeps offsets into the current buffer instead of copying; keys and values are
 * deserialized only when requested.
 */
public class ShuffleRecordReader<KEY, VALUE> extends RecordReader<KEY, VALUE>{
	
	/** Iterator for the data **/
	private Iterator<? extends DataBuffer> data;
	
	/** Position of current buffer. */
	private int curPos;
	
	/** Flag to know if there are data left to process **/
	private boolean dataLeft;
	
	/** Information regarding the buffer containing the current record **/
	private DataBuffer curData;
	
	private BDType key;
	
	private BDType value;
	
	private int pairLen;
	
	private int keyLen;
	
	private int pairPos;
	
	private int valPos;
	
	private BDComparator<KEY> comparator;
	
	@SuppressWarnings("unchecked")
	public ShuffleRecordReader(DataChunk chunk, AbstractConfiguration conf) throws FlameMRException {
		this.comparator = conf.getComparator();
		this.data = chunk.readData().iterator();
		this.dataLeft = data.hasNext();
		// The first buffer is taken unconditionally, so the chunk must contain at least one
		// buffer.
		this.curData = data.next();
		this.curPos = 0;
		this.curData.hold();
		this.curData.flip();
		// Get key and value classes from chunk
		Class<? extends BDType> keyClass, valueClass;
		try {
			// Both class names stored in the chunk must name BDType subclasses; a class that
			// cannot be found is reported as a failed operation.
			keyClass = ClassLoaderUtils.getClassByName(chunk.getKeyClass()).
					asSubclass(BDType.class);
			valueClass = ClassLoaderUtils.getClassByName(chunk.getValueClass()).
					asSubclass(BDType.class);
		} catch (ClassNotFoundException e) {
			throw new FailedOperationException(e);
		}
		// Instance key and value
		this.key = ClassLoaderUtils.newInstanceByClass(keyClass);
		this.value = ClassLoaderUtils.newInstanceByClass(valueClass);
	}

	@Override
	public boolean nextKeyValue() throws FlameMRException {
		if(this.dataLeft) {
			// Check if needed to read from next buffer
			if (curPos >= curData.getLen()) {
				// Ensure having static key and value for next buffer
				this.key.init();
				this.value.init();
				// Release buffer
				this.curData.release();
				// Check if there is next buffer to read
				this.dataLeft = this.data.hasNext();
				if (!this.dataLeft) {
					// Once the last buffer is released, key, value and buffer are dropped, so
					// getCurrentKey, compareTo and the class getters must not be called
					// afterwards.
					this.key = null;
					this.value = null;
					this.curData = null;
					return false;
				}
				// Get next buffer and get ready to read from there
				this.curData = this.data.next();
				this.curData.hold();
				this.curData.flip();
				// Reset position
				this.curPos = 0;
			}
			
			// Header fields are read straight from the backing array at curPos: total pair length,
			// then key length.
			this.pairLen = IntWritable.toInteger(this.curData.getArray(), curPos);
			curPos += 4;
			this.keyLen = IntWritable.toInteger(this.curData.getArray(), curPos);
			curPos += 4;
			// e.g. a header at offset 0 with pairLen 10 and keyLen 3 puts the key at 8, the value
			// at 11 and the next record at 18.
			this.pairPos = curPos;
			this.valPos = curPos + keyLen;
			curPos += pairLen;
			return true;
		}
	    return false;
	}

	@SuppressWarnings("unchecked")
	@Override
	public KEY getCurrentKey() {
		// The same key instance is refilled on every call, so a returned key changes with the next
		// call.
		if(this.keyLen == 0) {
			this.key.init();
		} else {
			this.key.set(this.curData.getArray(), this.pairPos, this.keyLen);
		}
		return (KEY) this.key;
	}

	@SuppressWarnings("unchecked")
	@Override
	public VALUE getCurrentValue() {
		// Equal lengths mean an empty value, which resets the instance instead of setting empty
		// bytes.
		if(this.pairLen == this.keyLen) {
			this.value.init();
		} else {
			this.value.set(this.curData.getArray(), this.valPos, this.pairLen - this.keyLen);
		}
		return (VALUE) this.value;
	}

	@SuppressWarnings("unchecked")
	@Override
	public int compareTo(RecordReader<KEY, VALUE> o) {
		ShuffleRecordReader<KEY, VALUE> s = (ShuffleRecordReader<KEY, VALUE>) o;
		// Keys are compared in place inside both buffers; the other reader must also be a
		// ShuffleRecordReader.
		return comparator.compareBytes(this.curData.getArray(), this.pairPos, this.keyLen, 
				s.curData.getArray(), s.pairPos, s.keyLen);
	}

	@Override
	public void copyPair(DataChunk outputChunk) throws FlameMRException {
		int copyLen = pairLen + 8;
		// Make available for append
		outputChunk.ensureAvailable(copyLen);
		// Copy from input to output
		outputChunk.append(curData.getArray(), pairPos - 8, copyLen);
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
