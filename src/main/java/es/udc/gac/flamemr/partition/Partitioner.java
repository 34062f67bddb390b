package es.udc.gac.flamemr.partition;

import es.udc.gac.flamemr.core.conf.AbstractConfiguration;

/**
 * A class that splits the intermediary keys of the mappers into partitions.
 */
public interface Partitioner<KEY, VALUE> {
	
	/**
	 * @param conf The configuration of this FlameMR worker.
	 */
	public Partitioner<KEY, VALUE> init(AbstractConfiguration conf);
	
	/**
	 * Get the partition number for a given key.
	 *
	 * @param key the key to be partitioned.
	 * @param value the value of the key.
	 * @param numPartitions the total number of partitions.
	 *
	 * @return the partition number that the key must be send to.
	 */
	public int getPartition(KEY key, VALUE value, int numPartitions);
	
}
