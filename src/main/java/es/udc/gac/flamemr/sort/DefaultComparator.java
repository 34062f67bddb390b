package es.udc.gac.flamemr.sort;

import org.apache.hadoop.io.WritableComparator;

/**
 * Orders keys by their own compareTo, and serialized keys by unsigned lexicographic byte order.
 */
public class DefaultComparator<T> implements BDComparator<T> {

	@SuppressWarnings("unchecked")
	@Override
	public int compare(T o1, T o2) {
		return ((Comparable<T>) o1).compareTo(o2);
	}

	@Override
	public int compareBytes(byte[] b1, int s1, int l1, byte[] b2, int s2, int l2) {
		return WritableComparator.compareBytes(b1, s1, l1, b2, s2, l2);
	}

}
