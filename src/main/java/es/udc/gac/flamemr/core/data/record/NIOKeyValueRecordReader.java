/*
 * Parses key-separator-value lines from a chunk's buffers, one pair per nextKeyValue, into new
 * instances of the given key and value classes. Each pair's bytes are copied into the arrays
 * keyBuf and valBuf, which stay in place until the next call, so compareTo and copyPair work on
 * the current pair. init must run first; a buffer is held while it is read and released once its
 * bytes are used up.
 */
package es.udc.gac.flamemr.core.data.record;

import es.udc.gac.flamemr.core.conf.AbstractConfiguration;
import es.udc.gac.flamemr.core.data.chunk.DataBuffer;
import es.udc.gac.flamemr.core.data.chunk.DataChunk;
import es.udc.gac.flamemr.io.BDType;
import es.udc.gac.flamemr.sort.BDComparator;
import es.udc.gac.flamemr.util.ClassLoaderUtils;
import es.udc.gac.flamemr.util.FlameMRException;

import java.util.Iterator;

public class NIOKeyValueRecordReader<KEY extends BDType, VALUE extends BDType> extends
        RecordReader<KEY, VALUE> {

    private static final int DEFAULT_TMP_BUF_SIZE = 2048;

    private static final byte CR = 0x0D;

    private static final byte LF = 0x0A;

    private byte separator;

    private Iterator<? extends DataBuffer> data;

    private boolean dataLeft;

    private int tmpBufSize;

    private int curPos;

    private DataBuffer curData;

    private KEY key;

    private VALUE value;

    private Class<KEY> keyClass;

    private Class<VALUE> valueClass;

    private int keyLen;

    private int valLen;

    private byte[] keyBuf;

    private byte[] valBuf;

    private BDComparator<KEY> comparator;


    /**
     * Expects the chunk to yield at least one buffer, since next is called whatever hasNext
     * returns.
     */
    public NIOKeyValueRecordReader<KEY, VALUE> init(DataChunk chunk, Class<KEY> keyClass,
            Class<VALUE> valueClass, AbstractConfiguration conf) throws FlameMRException {
        comparator = conf.getComparator();
        this.keyClass = keyClass;
        this.valueClass = valueClass;
        String sepStr = conf.get("key.value.separator", "\t");
        // Reads the same setting and default as KeyValueRecordWriter, so lines it wrote split at
        // the same byte.
        separator = (byte) sepStr.charAt(0);
        data = chunk.readData().iterator();
        dataLeft = data.hasNext();
        curData = data.next();
        // Initial size of the per-pair arrays, and the step each one grows by.
        tmpBufSize = conf.getInt("record.reader.buf.size", DEFAULT_TMP_BUF_SIZE);
        curPos = 0;
        curData.hold();
        curData.flip();
        return this;
    }


    @Override
    public boolean nextKeyValue() throws FlameMRException {
        int separatorPos = -1;
        int endPos = -1;
        if (dataLeft) {
            // Read next key-value pair
            if (curPos >= curData.getLen()) {
                curData.release();
                dataLeft = data.hasNext();
                if (!dataLeft) {
                    return false;
                }
                curData = data.next();
                curData.hold();
                curData.flip();
                curPos = 0;
            }

            // get advances the buffer's own read position, and pos follows it so curPos can resume
            // there next call.
            int pos = curPos;
            int curDataLen = curData.getLen();
            // TODO PERFORMANCE do an initial pass searching for the separator and the end of the line to prevent
            // costly reallocations
            keyLen = 0;
            valLen = 0;
            keyBuf = new byte[tmpBufSize];
            valBuf = new byte[tmpBufSize];
            // The key ends at the first separator or terminator; both positions are stored one
            // past that byte and are only compared with -1. A line with no separator yields an
            // empty value.
            while (pos < curDataLen) {
                byte v = curData.get();
                pos++;
                if (v == separator) {
                    separatorPos = pos;
                    break;
                } else if ((v == LF) || (v == CR)) {
                    endPos = pos;
                    break;
                }
                // Grows in steps of tmpBufSize: with the default of 2048, a 5000-byte key goes
                // from 2048 to 4096 to 6144 bytes.
                if (keyLen >= keyBuf.length) {
                    byte[] tmpBuf = new byte[keyBuf.length + tmpBufSize];
                    System.arraycopy(keyBuf, 0, tmpBuf, 0, keyBuf.length);
                    keyBuf = tmpBuf;
                }
                keyBuf[keyLen] = v;
                keyLen++;
            }

            // The value is read only after a separator; later separator bytes become part of the
            // value.
            if ((separatorPos != -1) && (endPos == -1)) {
                while (pos < curDataLen) {
                    byte v = curData.get();
                    pos++;
                    if ((v == LF) || (v == CR)) {
                        endPos = pos;
                        break;
                    }
                    if (valLen >= valBuf.length) {
                        byte[] tmpBuf = new byte[valBuf.length + tmpBufSize];
                        System.arraycopy(valBuf, 0, tmpBuf, 0, valBuf.length);
                        valBuf = tmpBuf;
                    }
                    valBuf[valLen] = v;
                    valLen++;
                }
            }

            // An empty key or value gets a fresh instance with nothing set on it.
            if (keyLen == 0) {
                key = ClassLoaderUtils.newInstanceByClass(keyClass);
            } else {
                key = ClassLoaderUtils.newInstanceByClass(keyClass).set(keyBuf, 0, keyLen);
            }
            if (valLen == 0) {
                value = ClassLoaderUtils.newInstanceByClass(valueClass);
            } else {
                value = ClassLoaderUtils.newInstanceByClass(valueClass).set(valBuf, 0, valLen);
            }
            curPos = pos;
            return true;
        } else {
            return false;
        }
    }


    @Override
    public KEY getCurrentKey() {
        return key;
    }


    @Override
    public VALUE getCurrentValue() {
        return value;
    }


    @Override
    public int compareTo(RecordReader<KEY, VALUE> r1) {
        @SuppressWarnings("unchecked")
        NIOKeyValueRecordReader<KEY, VALUE> r = (NIOKeyValueRecordReader<KEY, VALUE>) r1;
        return comparator.compareBytes(keyBuf, 0, keyLen, r.keyBuf, 0, r.keyLen);
    }


    @Override
    public void copyPair(DataChunk outputChunk) throws FlameMRException {
        outputChunk.ensureAvailable(keyLen + valLen + 2);
        outputChunk.append(keyBuf, 0, keyLen);
        outputChunk.append(separator);
        outputChunk.append(valBuf, 0, valLen);
        outputChunk.append(LF);
    }


    @Override
    public Class<KEY> getKeyClass() {
        return keyClass;
    }


    @Override
    public Class<VALUE> getValueClass() {
        return valueClass;
    }
}
