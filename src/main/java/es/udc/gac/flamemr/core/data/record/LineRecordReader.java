package es.udc.gac.flamemr.core.data.record;

import es.udc.gac.flamemr.core.conf.AbstractConfiguration;
import es.udc.gac.flamemr.core.data.chunk.DataBuffer;
import es.udc.gac.flamemr.core.data.chunk.DataChunk;
import es.udc.gac.flamemr.sort.BDComparator;
import es.udc.gac.flamemr.util.FlameMRException;

import java.util.Iterator;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;

/**
 * Reads lines terminated by LF, CR or CRLF.
 */
public class LineRecordReader extends RecordReader<LongWritable, Text> {

    private static final byte CR = 0x0D;

    private static final byte LF = 0x0A;

    private Iterator<? extends DataBuffer> data;

    private boolean dataLeft;

    private int curPos;

    private DataBuffer curData;

    private LongWritable key;

    private Text value;

    private int curLen;

    private int pairPos;

    private int endPos;

    private BDComparator<LongWritable> comparator;

    private long start;


    /**
     * Keys are byte offsets counted from the chunk's start. The first buffer is held until it is
     * used up.
     */
    public LineRecordReader(DataChunk chunk, AbstractConfiguration conf) throws FlameMRException {
        start = chunk.getStart();
        comparator = conf.getComparator();
        data = chunk.readData().iterator();
        dataLeft = data.hasNext();
        curData = data.next();
        curPos = 0;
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
            endPos = -1;
            // Moves to the next buffer once this one is used up. A line never spans buffers, so a
            // line cut at a buffer boundary comes back as two lines.
            if (curPos >= curData.getLen()) {
                curData.release();
                dataLeft = data.hasNext();
                if (!dataLeft) {
                    return false;
                }
                start += curLen;
                curData = data.next();
                curData.hold();
                curData.flip();
                curPos = 0;
                curLen = curData.getLen();
            }
            // Store pairPos
            pairPos = curPos;
            for (int i = curPos; i < curLen; i++) {
                if ((curData.getArray()[i] == LF) || (curData.getArray()[i] == CR)) {
                    endPos = i;
                    break;
                }
            }
            if (endPos == -1) {
                // No line terminator found: the line ends at the last byte of the buffer, so endPos
                // stands one past it, where a terminator would be
                endPos = curLen;
            }
            // pairPos is relative to the current buffer and start moves on past each buffer used
            // up, so keys from later buffers also count from the chunk start.
            key = new LongWritable(pairPos + start);
            value = new Text();
            // The value leaves out the terminator. copyPair includes it, if there is one.
            value.set(curData.getArray(), pairPos, endPos - pairPos);
            // Steps over the terminator, both bytes of a CRLF.
            curPos = endPos + 1;
            if (curPos < curLen && curData.getArray()[endPos] == CR && curData.getArray()[curPos] == LF) {
                curPos++;
            }
            return true;
        } else {
            return false;
        }
    }


    @Override
    public void copyPair(DataChunk outputChunk) {
        outputChunk.append(curData.getArray(), pairPos, Math.min(endPos + 1, curLen) - pairPos);
    }


    @Override
    public LongWritable getCurrentKey() {
        return key;
    }


    @Override
    public Text getCurrentValue() {
        return value;
    }


    @Override
    public int compareTo(RecordReader<LongWritable, Text> rr) {
        LineRecordReader r = (LineRecordReader) rr;
        // Compares line contents, not the offset keys.
        return comparator.compareBytes(curData.getArray(), pairPos, endPos - pairPos,
                r.curData.getArray(), r.pairPos, r.endPos - r.pairPos);
    }


    @Override
    public Class<LongWritable> getKeyClass() {
        return LongWritable.class;
    }


    @Override
    public Class<Text> getValueClass() {
        return Text.class;
    }
}
