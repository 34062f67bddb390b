package es.udc.gac.flamemr.partition;

import es.udc.gac.flamemr.core.conf.AbstractConfiguration;

/**
 * A class that splits the intermediary keys of the mappers into partitions.
 *
 */
public class HashPartitioner<K, V> implements Partitioner<K, V> {

	@Override
	public Partitioner<K, V> init(AbstractConfiguration conf) {
		return this;
	}

	/**
	 * Implements a partition formula by hashing the intermediary key.
	 *
	 * @return the partition number that the key must be send to.
	 */
	@Override
	public int getPartition(K key, V value, int numPartitions) {
		// Masking clears the sign bit so negative hash codes still map into 0..numPartitions-1;
		// e.g. hash -7 becomes 2147483641, and 2147483641 % 4 = 1.
		return (key.hashCode() & Integer.MAX_VALUE) % numPartitions;
	}
	
}
