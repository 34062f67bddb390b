/*
 * Holds one running total that Counters creates by name, adds to from many threads and reads back
 * when reporting.
 */
package org.apache.hadoop.mapreduce;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A named long counter; increments are thread-safe.
 */
public class Counter {

	private final String name;

	private final AtomicLong value = new AtomicLong();

	public Counter(String name) {
		this.name = name;
	}

	public void increment(long incr) {
		// addAndGet wraps on overflow, and a negative incr lowers the total.
		value.addAndGet(incr);
	}

	public long getValue() {
		return value.get();
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name + "=" + getValue();
	}

}
