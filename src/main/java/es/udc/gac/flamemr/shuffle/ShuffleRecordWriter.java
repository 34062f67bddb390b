/*
 * Serialises a key/value pair into a chunk as pairLen (key plus value bytes), keyLen, then the key
 * and value bytes. Both key and value are cast to BDType, so they must implement it.
 */
package es.udc.gac.flamemr.shuffle;

import es.udc.gac.flamemr.core.conf.AbstractConfiguration;
import es.udc.gac.flamemr.core.data.chunk.DataChunk;
import es.udc.gac.flamemr.core.data.record.RecordWriter;
import es.udc.gac.flamemr.io.BDType;
import es.udc.gac.flamemr.util.FlameMRException;

public class ShuffleRecordWriter<KEY, VALUE> implements RecordWriter<KEY, VALUE>{

	public ShuffleRecordWriter(AbstractConfiguration conf) {
	}

	@Override
	public int write(DataChunk outputChunk, KEY keyOut, VALUE valueOut) 
			throws FlameMRException {
		BDType bdKey = (BDType) keyOut;
		BDType bdValue = (BDType) valueOut;
		
		int keyLen = bdKey.getLength();
		int valueLen = bdValue.getLength();
		
		int totalLength = keyLen + valueLen;
		// Space for the whole record is ensured before any append; e.g. a 3-byte key and 5-byte
		// value write headers 8 and 3 and return 16.
		int bytesToWrite = this.bytesToWrite(keyOut, valueOut);
		outputChunk.ensureAvailable(bytesToWrite);
		outputChunk.appendInt(totalLength);
		outputChunk.appendInt(keyLen);
		
		bdKey.write(outputChunk);
		bdValue.write(outputChunk);

		return bytesToWrite;
	}
	
	@Override
	public int bytesToWrite(KEY keyOut, VALUE valueOut) {
		int keyLen = ((BDType)keyOut).getLength();
		int valueLen = ((BDType)valueOut).getLength();
		// Key and value plus two int length headers
		return keyLen + valueLen + 4 + 4;
	}

}
