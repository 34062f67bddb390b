package es.udc.gac.flamemr.core.data.record;

import es.udc.gac.flamemr.core.conf.AbstractConfiguration;
import es.udc.gac.flamemr.io.BDType;
import es.udc.gac.flamemr.util.ClassLoaderUtils;
import es.udc.gac.flamemr.util.FailedOperationException;
import es.udc.gac.flamemr.util.FlameMRException;

import java.util.Iterator;

/**
 * Utility class that groups the values of a RecordReader in a per-key {@link Iterator}.
 * <br>
 * <p>The IterableReader follows an alternating pattern:
 * <ol>
 * <li> A call to {@link #nextKey()} advances to the next key</li>
 * <li> Once {@link #nextKey()} returned {@code true}, {@link #getCurrentValues()} provides an {@link Iterable} over the values of the current key.</li>
 * </ol>
 * <br>
 * When there are no more keys, {@link #nextKey()} returns {@code false}. Further calls are undefined.
 * @param <KEYIN> the type of the keys of the record reader
 * @param <VALUEIN> the type of the values of the record reader
 */
public class IterableRecordReader<KEYIN, VALUEIN> {

	private RecordReader<KEYIN, VALUEIN> recordReader;
	@SuppressWarnings("rawtypes")
	private BDType currentKey;
	@SuppressWarnings("rawtypes")
	private BDType currentValue;
	@SuppressWarnings("rawtypes")
	private BDType nextKey;
	@SuppressWarnings("rawtypes")
	private BDType nextValue;
	private boolean firstKey;
	private boolean remaining;
	private boolean last;

	/**
	 * Creates an IterableRecordReader for a RecordReader.
	 * <br>
	 * The passed RecordReader must have already the input loaded.
	 * @param recordReader the RecordReader to be read
	 * @param conf the configuration
	 * @throws FlameMRException
	 */
	public IterableRecordReader(RecordReader<KEYIN, VALUEIN> recordReader, AbstractConfiguration conf) throws FlameMRException {
		last = false;
		firstKey = true;
		Class<KEYIN> keyClass = recordReader.getKeyClass();
		Class<VALUEIN> valueClass = recordReader.getValueClass();
		this.recordReader = recordReader;
		// The reader runs one record ahead: nextKey and nextValue hold the pair after the current
		// one.
		remaining = recordReader.nextKeyValue();
		nextKey = ClassLoaderUtils.newInstanceByClass(keyClass.asSubclass(BDType.class));
		nextValue = ClassLoaderUtils.newInstanceByClass(valueClass.asSubclass(BDType.class));
		currentKey = ClassLoaderUtils.newInstanceByClass(keyClass.asSubclass(BDType.class));
		currentValue = ClassLoaderUtils.newInstanceByClass(valueClass.asSubclass(BDType.class));
		// This first call copies the still-empty next pair into current and loads the first record
		// as the next pair; nextKey() skips that empty pair.
		nextKeyValue();
	}

	/**
	 * Advances the RecordReader until the next key is found.
	 * @return {@code true} if a new key was found, {@code false} otherwise
	 */
	@SuppressWarnings("unchecked")
	public boolean nextKey() throws FlameMRException { 
		if (firstKey) {
			firstKey = false;
			// skip the empty pair loaded by the constructor; false when the reader had no record
			return nextKeyValue();
		}
		else {
			do {
				// Skips the remaining values of the current key; a null nextKey means the input is
				// exhausted.
				if (!currentKey.equals(nextKey) && nextKey != null) {
					nextKeyValue();
					return true;
				}
			} while (nextKeyValue());
			return false;
		}			
	}

	private boolean nextKeyValue() throws FlameMRException {
		// Shifts next into current. The last flag delays the end by one step so the final record
		// still becomes current; the following call then nulls current as well.
		if (nextKey != null) {
			nextKey.copyTo(currentKey);
			nextValue.copyTo(currentValue);
			if(last) {
				last = false;
				nextKey = null;
				nextValue = null;
				return true;
			}
			else if (remaining) {
				((BDType) recordReader.getCurrentKey()).copyTo(nextKey);
				((BDType) recordReader.getCurrentValue()).copyTo(nextValue);
				remaining = recordReader.nextKeyValue();
				if(!remaining) {
					last = true;
				}
				return true;
			}
		}
		else {
			currentKey = null;
			currentValue = null;
		}
		return false;
	}

	/**
	 * Returns the current key
	 * @return the current key
	 */
	@SuppressWarnings("unchecked")
	public KEYIN getCurrentKey() {
		return (KEYIN) currentKey;
	}

	/**
	 * Returns an {@link Iterable} that provides an {@link Iterator} for all of the values of the current key.
	 * <br>
	 * The iterable is valid until the next call to {@link #nextKey()}.
	 * <br>
	 * The same value object is reused for every returned value; it must be copied if it has to be kept.
	 * @return an Iterable for the current record values
	 */
	public Iterable<VALUEIN> getCurrentValues() {
		// Each call returns a new Iterable, but all share this reader's position, so iterating
		// again does not restart the values.
		return new ValueIterable();
	}

	public class ValueIterable implements Iterable<VALUEIN> {

		public ValueIterable() {
		}

		@Override
		public Iterator<VALUEIN> iterator() {
			return new ValueIterator();
		}

		public class ValueIterator implements Iterator<VALUEIN> {

			private boolean first = true;

			private ValueIterator() {
			}

			@Override
			public boolean hasNext() {
				// The first value is always the current pair; more follow while the lookahead pair
				// has the same key.
				return first || currentKey.equals(nextKey);
			}

			@Override
			@SuppressWarnings("unchecked")
			public VALUEIN next() {
				// Past the last value this returns null instead of throwing
				// NoSuchElementException.
				if (!hasNext()){ return null; }
				if (!first){
					try {
						nextKeyValue();
					} catch (FlameMRException e) {
						// Iterator.next cannot throw checked exceptions, so the failure is
						// wrapped.
						throw new FailedOperationException(e);
					}
				}
				else{ first = false; }
				return (VALUEIN) currentValue;
			}

			@Override
			public void remove() {
			}
		}
	}
}
