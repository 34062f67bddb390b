package es.udc.gac.flamemr.partition;

import es.udc.gac.flamemr.core.conf.AbstractConfiguration;
import es.udc.gac.flamemr.io.BDType;

/**
 * A class that inserts the mapper keys in disjoint total ordered partitions.
 * It only works with implementations of {@link BDType}
 *
 */
public class TotalOrderPartitioner<K extends BDType, V> implements Partitioner<K, V> {

	/**
	 * Delegates to Hadoop's TotalOrderPartitioner, which assigns keys by comparing them with split
	 * points.
	 */
	private org.apache.hadoop.mapreduce.lib.partition.TotalOrderPartitioner<K, V> partitioner;
	
	@Override
	public Partitioner<K, V> init(AbstractConfiguration conf) {
		partitioner = new org.apache.hadoop.mapreduce.lib.partition.TotalOrderPartitioner<K, V>();
		// setConf loads the split points from the Hadoop configuration, so init must run before
		// getPartition.
		partitioner.setConf(conf.getConfiguration());
		return this;
	}

	@Override
	public int getPartition(K key, V value, int numPartitions) {
		return partitioner.getPartition(key, value, numPartitions);
	}

}
