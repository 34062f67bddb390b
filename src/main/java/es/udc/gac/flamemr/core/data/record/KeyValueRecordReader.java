package es.udc.gac.flamemr.core.data.record;

import es.udc.gac.flamemr.core.conf.AbstractConfiguration;
import es.udc.gac.flamemr.core.data.chunk.DataBuffer;
import es.udc.gac.flamemr.core.data.chunk.DataChunk;
import es.udc.gac.flamemr.sort.BDComparator;
import es.udc.gac.flamemr.util.FlameMRException;

import java.util.Iterator;

import org.apache.hadoop.io.Text;

/**
 * A RecordReader that reads data from a {@link DataChunk} in a key-value format, extending {@link RecordReader}.
 * <br>
 * Each line is composed of a key and a value separated with a given character <code>c</code>, given in the <code>key.value.separator</code> property in the {@link AbstractConfiguration}.
 */
public class KeyValueRecordReader extends RecordReader<Text, Text> {
	private static final byte CR = 13;
	private static final byte LF = 10;

	private byte separator;
	private Iterator<? extends DataBuffer> data;
	private boolean dataLeft;
	private int curPos;
	private DataBuffer curData;
	private Text key;
	private Text value;
	private int curLen;
	private int pairPos;
	private int separatorPos;
	private int endPos;
	private BDComparator<Text> comparator;

	public KeyValueRecordReader(DataChunk chunk, AbstractConfiguration conf) throws FlameMRException {
		this.comparator = conf.getComparator();
		String sepStr = conf.get("key.value.separator", "\t");
		// Only the first character of the property is used, narrowed to a byte.
		separator = (byte) sepStr.charAt(0);
		data = chunk.readData().iterator();
		dataLeft = data.hasNext();
		// next() is called before dataLeft is checked, so the chunk must hold at least one buffer.
		curData = data.next();
		curPos = 0;
		// The buffer is held and flipped before reading; curLen is read after the flip.
		curData.hold();
		curData.flip();
		curLen = curData.getLen();
		key = null;
		value = null;
	}

	@Override
	public boolean nextKeyValue() throws FlameMRException {
		if (dataLeft) {
			pairPos = -1;
			separatorPos = -1;
			endPos = -1;
			// if at the end of current data
			if (curPos >= curData.getLen()) {
				// Pairs never span buffers: at the end of one buffer it is released and scanning
				// restarts at 0 in the next.
				key = null;
				value = null;
				curData.release();
				dataLeft = data.hasNext();
				if (dataLeft) {
					curData = data.next();
					curData.hold();
					curData.flip();
					curPos = 0;
					curLen = curData.getLen();
					// curPos = 0 is the start of the new pair
				}
				else
					return false;
			}
			// search from the current position to the end of the line (\n or \r) and, if there is a separator, record the position it occurs the first time
			pairPos = curPos;
			// The scan stops at the first CR or LF. Only the first separator splits the line, so
			// later separators stay in the value.
			for (int i = curPos; i < curLen; i++) {
				if (curData.getArray()[i] == separator) {
					if (separatorPos == -1)
						separatorPos = i;
				}
				else if (curData.getArray()[i] == LF || curData.getArray()[i] == CR) {
					endPos = i;
					break;
				}
			}
			// the last line may end without \n or \r; then it ends at the last byte of the data,
			// and endPos stands one past it, where a terminator would be
			if (endPos == -1) {
				endPos = curLen;
			}
			if (separatorPos == -1) {
				// Text.set copies the bytes, and a new Text is made per pair, so keys and values
				// returned earlier are not overwritten by later reads.
				key = new Text();
				key.set(curData.getArray(), pairPos, endPos - pairPos);	
			}
			else {
				key = new Text();
				key.set(curData.getArray(), pairPos, separatorPos - pairPos);	
			}
			if (separatorPos == -1) {
				value = new Text();				
			}
			else {
				value = new Text();
				value.set(curData.getArray(), separatorPos+1, endPos - separatorPos - 1);
			}
			curPos = endPos + 1;
			// a CR followed by an LF ends a single line
			if (curPos < curLen && curData.getArray()[endPos] == CR && curData.getArray()[curPos] == LF)
				curPos++;

			return true;
		}
		else
			return false;
	}

	@Override
	public void copyPair(DataChunk outputChunk) {
		// Copies the whole line including its terminating byte, if it has one.
		outputChunk.append(curData.getArray(), pairPos, Math.min(endPos + 1, curLen) - pairPos);
	}

	@Override
	public Text getCurrentKey() {
		return key;
	}

	@Override
	public Text getCurrentValue() {
		return value;
	}

	@Override
	public int compareTo(RecordReader<Text, Text> o) {
		KeyValueRecordReader r = (KeyValueRecordReader) o;
		// Only the key bytes of the two current pairs are compared, with the job comparator; a line
		// without a separator is all key.
		return comparator.compareBytes(
				curData.getArray(), pairPos, (separatorPos == -1 ? endPos : separatorPos) - pairPos, 
				r.curData.getArray(), r.pairPos, (r.separatorPos == -1 ? r.endPos : r.separatorPos) - r.pairPos);

	}

	@Override
	public Class<Text> getKeyClass() {
		return Text.class;
	}

	@Override
	public Class<Text> getValueClass() {
		return Text.class;
	}

}
