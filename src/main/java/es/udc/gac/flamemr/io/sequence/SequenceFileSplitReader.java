package es.udc.gac.flamemr.io.sequence;

import es.udc.gac.flamemr.core.conf.AbstractConfiguration;
import es.udc.gac.flamemr.core.data.chunk.DataBufferFactory;
import es.udc.gac.flamemr.core.data.chunk.DataChunk;
import es.udc.gac.flamemr.core.data.spill.DataPool;
import es.udc.gac.flamemr.core.task.operation.OperationType;
import es.udc.gac.flamemr.io.BDType;
import es.udc.gac.flamemr.io.FlameMRIOException;
import es.udc.gac.flamemr.io.input.InputSplit;
import es.udc.gac.flamemr.io.input.SplitReader;
import es.udc.gac.flamemr.util.FlameMRException;

import java.io.IOException;

import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.util.ReflectionUtils;

/**
 * Reads the records of a Hadoop sequence file split into a chunk in the shuffle layout (int pair
 * length, int key length, key raw bytes, value raw bytes), to be read by ShuffleRecordReader. As
 * in Hadoop, a split holds the records from the first sync mark at or after its start up to the
 * first sync mark at or after its end. Keys and values must be BDType types.
 * @param <K> the key class
 * @param <V> the value class
 */
public class SequenceFileSplitReader<K, V> implements SplitReader {

	private AbstractConfiguration conf;
	private DataPool dataChunkPool;
	private DataBufferFactory dataBufferFactory;

	@Override
	public SequenceFileSplitReader<K, V> init(AbstractConfiguration conf) throws FlameMRException {
		this.conf = conf;
		this.dataChunkPool = conf.getDataChunkPool();
		this.dataBufferFactory = conf.getDataBufferFactory();
		return this;
	}

	/**
	 * Thread-safe: every call uses its own file reader.
	 */
	@Override
	public DataChunk read(InputSplit split) throws FlameMRException {
		long start = split.getStart();
		long end = start + split.getLength();
		SequenceFile.Reader reader = null;
		try {
			reader = new SequenceFile.Reader(conf.getConfiguration(),
					SequenceFile.Reader.file(split.getPath()));
			BDType key = (BDType) ReflectionUtils.newInstance(reader.getKeyClass(),
					conf.getConfiguration());
			BDType value = (BDType) ReflectionUtils.newInstance(reader.getValueClass(),
					conf.getConfiguration());
			DataChunk chunk = dataChunkPool.newDataChunk(OperationType.INPUT,
					reader.getKeyClassName(), reader.getValueClassName(), dataBufferFactory,
					(int) split.getLength(), start);
			if (start > reader.getPosition())
				reader.sync(start);
			chunk.getCurrentData().hold();
			while (true) {
				long pos = reader.getPosition();
				if (!reader.next(key, value) || (pos >= end && reader.syncSeen()))
					break;
				int keyLen = key.getLength();
				int pairLen = keyLen + value.getLength();
				chunk.ensureAvailable(pairLen + 8);
				chunk.appendInt(pairLen);
				chunk.appendInt(keyLen);
				key.write(chunk);
				value.write(chunk);
			}
			chunk.getCurrentData().release();
			return chunk;
		} catch (IOException e) {
			throw new FlameMRIOException(e);
		} finally {
			IOUtils.closeStream(reader);
		}
	}

}
