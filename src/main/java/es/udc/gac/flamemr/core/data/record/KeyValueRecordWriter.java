/*
 * Serializes each key-value pair as one text line in a data chunk: the key's bytes, a one-byte
 * separator, the value's bytes, then LF. bytesToWrite returns that exact length, so write can
 * reserve the room before appending and report the same count it reserved.
 */
package es.udc.gac.flamemr.core.data.record;

import es.udc.gac.flamemr.core.conf.AbstractConfiguration;
import es.udc.gac.flamemr.core.data.chunk.DataChunk;
import es.udc.gac.flamemr.io.BDType;
import es.udc.gac.flamemr.util.FlameMRException;

public class KeyValueRecordWriter implements RecordWriter<BDType, BDType> {

	private byte separator;

	private static final byte LF = 0x0A;

	public KeyValueRecordWriter(AbstractConfiguration conf) {
		String sepStr = conf.get("key.value.separator", "\t");
		// Only the first character of the setting is used, narrowed to a byte, so a
		// multi-character separator is cut to its first char.
		separator = (byte) sepStr.charAt(0);
	}

	@Override
	public int write(DataChunk outputChunk, BDType keyOut, BDType valueOut)
			throws FlameMRException {
		int bytesToWrite = bytesToWrite(keyOut, valueOut);
		// The four appends below assume this reservation already covers all of them.
		outputChunk.ensureAvailable(bytesToWrite);
		keyOut.write(outputChunk);
		outputChunk.append(separator);
		valueOut.write(outputChunk);
		outputChunk.append(LF);
		return bytesToWrite;
	}

	@Override
	public int bytesToWrite(BDType keyOut, BDType valueOut) {
		int keyLen = keyOut.getLength();
		int valueLen = valueOut.getLength();
		// + 2 = separator + LF
		return keyLen + valueLen + 2;
	}
}
