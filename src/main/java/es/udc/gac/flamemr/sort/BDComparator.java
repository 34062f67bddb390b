/*
 * Comparator that can also compare two serialized byte ranges, each given by offset and length.
 */
package es.udc.gac.flamemr.sort;

import java.util.Comparator;

public interface  BDComparator<T> extends Comparator<T> {
	
	int compareBytes(byte[] b1, int s1, int l1,	byte[] b2, int s2, int l2);

}
