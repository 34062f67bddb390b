package org.apache.hadoop.mapreduce;

import es.udc.gac.flamemr.io.FlameMRIOException;
import es.udc.gac.flamemr.io.net.NetworkManager.ConnectionType;
import es.udc.gac.flamemr.io.net.NetworkManagerFactory;
import es.udc.gac.flamemr.util.FlameMRException;
import es.udc.gac.flamemr.util.WorkerProxy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Counters grouped by group name (an enum's class name) and counter name (the constant's name).
 * Counters are created on first use; all methods are thread-safe.
 */
public class Counters {

	private final ConcurrentMap<String, ConcurrentMap<String, Counter>> groups =
			new ConcurrentSkipListMap<String, ConcurrentMap<String, Counter>>();

	public Counter findCounter(Enum<?> key) {
		return findCounter(key.getDeclaringClass().getName(), key.name());
	}

	private Counter findCounter(String group, String name) {
		ConcurrentMap<String, Counter> counters = groups.get(group);
		if (counters == null) {
			groups.putIfAbsent(group, new ConcurrentSkipListMap<String, Counter>());
			counters = groups.get(group);
		}
		Counter counter = counters.get(name);
		if (counter == null) {
			counters.putIfAbsent(name, new Counter(name));
			counter = counters.get(name);
		}
		return counter;
	}

	public void incrCounter(Enum<?> key, long amount) {
		findCounter(key).increment(amount);
	}

	/**
	 * Sends every counter to the application master as an int size followed by the payload
	 * updateCounters reads: group, name and value of each counter. It uses
	 * the worker's network manager, which exists by the time the worker finishes.
	 */
	public void sendCounters(WorkerProxy appMaster) throws FlameMRException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			DataOutputStream out = new DataOutputStream(bytes);
			for (Map.Entry<String, ConcurrentMap<String, Counter>> group : groups.entrySet()) {
				for (Counter counter : group.getValue().values()) {
					out.writeUTF(group.getKey());
					out.writeUTF(counter.getName());
					out.writeLong(counter.getValue());
				}
			}
			out.flush();
		} catch (IOException e) {
			throw new FlameMRIOException(e);
		}
		ByteBuffer buf = ByteBuffer.allocate(4 + bytes.size());
		buf.putInt(bytes.size());
		buf.put(bytes.toByteArray());
		buf.flip();
		NetworkManagerFactory.newNetworkManager(null).sendBuffer(ConnectionType.COUNTER,
				appMaster, buf);
	}

	/**
	 * Adds the counters of a payload written by sendCounters into these counters.
	 */
	public void updateCounters(ByteBuffer payload) throws FlameMRException {
		byte[] bytes = new byte[payload.remaining()];
		payload.get(bytes);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
		try {
			while (in.available() > 0) {
				String group = in.readUTF();
				String name = in.readUTF();
				findCounter(group, name).increment(in.readLong());
			}
		} catch (IOException e) {
			throw new FlameMRIOException(e);
		}
	}

	/**
	 * One line per group followed by one indented line per counter.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("Counters:");
		for (Map.Entry<String, ConcurrentMap<String, Counter>> group : groups.entrySet()) {
			sb.append("\n\t").append(group.getKey());
			for (Counter counter : group.getValue().values())
				sb.append("\n\t\t").append(counter);
		}
		return sb.toString();
	}

}
