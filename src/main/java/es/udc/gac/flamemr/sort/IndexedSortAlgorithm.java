/*
 * Sorts a list of positions so that reading keys at those positions gives ascending key order,
 * leaving the keys list itself untouched.
 */
package es.udc.gac.flamemr.sort;

import es.udc.gac.flamemr.io.BDType;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class IndexedSortAlgorithm {
	
	private static class CopySorterComparator<KEY extends BDType> implements Comparator<Integer> {

		private List<KEY> keys;
		
		public CopySorterComparator(List<KEY> keys) {
			this.keys = keys;
		}
		
		@Override
		public	int compare(Integer o1, Integer o2) {
			return keys.get(o1).compareTo(keys.get(o2));
		}
		
	}
		
	/**
	 * indexes must hold valid positions into keys. Collections.sort is stable, so equal keys keep
	 * their input order.
	 */
	@SuppressWarnings("rawtypes")
	public static <KEY extends BDType, VALUE> void sort(List<Integer> indexes, List<KEY> keys) {
		
		// Sort entire chunk
		Collections.sort(indexes, new CopySorterComparator(keys));
	}

}
