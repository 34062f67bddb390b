/*
 * Sorts key/value pairs, held as two-element arrays, by key using the comparator taken from the
 * configuration.
 */
package es.udc.gac.flamemr.sort;

import es.udc.gac.flamemr.core.conf.AbstractConfiguration;
import es.udc.gac.flamemr.io.BDType;
import es.udc.gac.flamemr.util.InstanceCreationException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class VectorSortAlgorithm {

	public class VectorSortComparator implements Comparator<BDType[]> {

		@Override
		public	int compare(BDType[] o1, BDType[] o2) {
			// Compares only slot 0, the key, so values never affect the order.
			return comparator.compare(o1[0], o2[0]);
		}
		
	}

	private BDComparator<BDType> comparator;
	private final VectorSortComparator vectorSortComparator;
	
	public VectorSortAlgorithm(final AbstractConfiguration conf) throws InstanceCreationException {
		
		// Load comparator
		comparator = conf.getComparator();
		
		// Create comparator
		vectorSortComparator = new VectorSortComparator();
		
	}

	/**
	 * Pairs keys and values by position, so values needs at least as many entries as keys. The
	 * result is a new list.
	 */
	public <KEY extends BDType, VALUE extends BDType> List<BDType[]> sort(List<KEY> keys, List<VALUE> values) {
		
		int size = keys.size();
		List<BDType[]> pairs = new ArrayList<BDType[]>(size);
		for(int i = 0; i < size; i++) {
			BDType[] pair = new BDType[2];
			pair[0] = keys.get(i);
			pair[1] = values.get(i);
			pairs.add(pair);
		}
		return sort(pairs);
	}
	
	/**
	 * Sorts the given list in place and returns that same list. Collections.sort is stable, so
	 * pairs with equal keys keep their order.
	 */
	public List<BDType[]> sort(List<BDType[]> pairs) {

		Collections.sort(pairs, vectorSortComparator);
		return pairs;
	}

}
