/*
 * Gives executors threads numbered per factory instance, so two factories built with the same name
 * hand out the same thread names.
 */
package es.udc.gac.flamemr.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates threads named after the factory: name-1, name-2, ...
 */
public class UtilThreadFactory implements ThreadFactory {

	private final String name;

	private final AtomicInteger count = new AtomicInteger();

	public UtilThreadFactory(String name) {
		this.name = name;
	}

	@Override
	public Thread newThread(Runnable r) {
		// incrementAndGet keeps numbers unique across concurrent calls.
		return new Thread(r, name + "-" + count.incrementAndGet());
	}

}
