/*
 * Writes a key/value pair into a data chunk as one text line: key bytes, a single separator byte,
 * value bytes and a line feed. `bytesToWrite` gives the exact size of that line. `write` reserves
 * that many bytes in the chunk before appending and returns the same count.
 */
package es.udc.gac.flamemr.core.data.record;

import es.udc.gac.flamemr.core.conf.AbstractConfiguration;
import es.udc.gac.flamemr.core.data.chunk.DataChunk;
import es.udc.gac.flamemr.io.BDType;
import es.udc.gac.flamemr.util.FlameMRException;

import org.apache.hadoop.io.Text;

public class TextRecordWriter implements RecordWriter<BDType, BDType> {

	private byte separator;
	private static final byte LF = 10;

	public TextRecordWriter(AbstractConfiguration conf) {
		String sepStr = conf.get("key.value.separator", "\t");
		// Only the first character of the configured separator is used, narrowed to one byte. The
		// default is a tab.
		separator = (byte) sepStr.charAt(0);
	}

	@Override
	public int write(DataChunk outputChunk, BDType keyOut, BDType valueOut)
			throws FlameMRException {
		int bytesToWrite = bytesToWrite(keyOut, valueOut);
		// Room for the whole line is reserved before any append, so the four appends below fit in
		// the chunk.
		outputChunk.ensureAvailable(bytesToWrite);
		if (keyOut instanceof Text) {
			keyOut.write(outputChunk);
		} else {
			// Non-Text values are written as their `toString` bytes in the default charset.
			// `bytesToWrite` measures them the same way, so the reserved size and the written size
			// agree.
			byte[] keyBytes = keyOut.toString().getBytes();
			outputChunk.append(keyBytes, 0, keyBytes.length);
		}
		outputChunk.append(separator);
		if (valueOut instanceof Text) {
			valueOut.write(outputChunk);
		} else {
			byte[] valueBytes = valueOut.toString().getBytes();
			outputChunk.append(valueBytes, 0, valueBytes.length);
		}
		outputChunk.append(LF);

		return bytesToWrite;
	}

	@Override
	public int bytesToWrite(BDType keyOut, BDType valueOut) {
		int keyLen;
		if (keyOut instanceof Text) {
			keyLen = keyOut.getLength();
		} else {
			keyLen = keyOut.toString().getBytes().length;
		}
		int valueLen;
		if (valueOut instanceof Text) {
			valueLen = valueOut.getLength();
		} else {
			valueLen = valueOut.toString().getBytes().length;
		}
		// Example: a Text key "ab" (2 bytes) and a value whose `toString` is "123" (3 bytes) give
		// 2 + 3 + 2 = 7 bytes.
		return keyLen + valueLen + 2; // (separator + LF).length() = 2;
	}
}
