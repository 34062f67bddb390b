/*
 * Runs a NetworkService as the application master in its own thread, sends one Counters object to
 * it twice with sendCounters, and checks that the counters in conf hold twice each sent value. The
 * sent counters cover two user enum values, set with both findCounter and incrCounter, and a
 * network counter. The test polls until RECORDS reaches 6 or ten seconds pass, then waits longer
 * to catch any extra send before stopping the service.
 */
package org.apache.hadoop.mapreduce;

import static org.junit.Assert.assertEquals;

import es.udc.gac.flamemr.core.conf.Configuration;
import es.udc.gac.flamemr.io.net.NetworkManager.NetworkCounters;
import es.udc.gac.flamemr.io.net.NetworkService;
import es.udc.gac.flamemr.util.WorkerProxy;

import java.net.ServerSocket;
import java.util.Collections;

import org.junit.Test;

/**
 * Workers send their counters to the application master, which sums them.
 */
public class CountersTest {

	enum User {
		RECORDS, LINES
	}

	@Test
	public void theApplicationMasterSumsTheCountersEachSendCarries() throws Exception {
		WorkerProxy worker = proxy(0);
		WorkerProxy appMaster = proxy(-1);
		Configuration conf = new Configuration(new org.apache.hadoop.conf.Configuration());
		conf.setWorkerProxies(Collections.singletonList(worker), appMaster);
		Counters received = conf.getCounters();
		NetworkService service = new NetworkService(conf, null, appMaster, false);
		Thread thread = new Thread(service, "AppMasterService");
		thread.start();

		Counters sent = new Counters();
		sent.findCounter(User.RECORDS).increment(3);
		// 1L << 40 does not fit an int, so the expected sum 2L << 40 needs values carried as
		// longs.
		sent.incrCounter(User.LINES, 1L << 40);
		sent.incrCounter(NetworkCounters.NETWORK_SENT_DATA, 7);
		sent.sendCounters(appMaster);
		sent.sendCounters(appMaster);

		long deadline = System.currentTimeMillis() + 10000;
		while (received.findCounter(User.RECORDS).getValue() < 6
				&& System.currentTimeMillis() < deadline)
			Thread.sleep(20);
		// Polling stops at 6, so this pause lets a third, unexpected send show up as a wrong
		// total.
		Thread.sleep(200); // nothing more may arrive
		service.stop();
		thread.join(10000);
		assertEquals(6, received.findCounter(User.RECORDS).getValue());
		assertEquals(2L << 40, received.findCounter(User.LINES).getValue());
		assertEquals(14, received.findCounter(NetworkCounters.NETWORK_SENT_DATA).getValue());
	}

	private static WorkerProxy proxy(int id) throws Exception {
		WorkerProxy proxy = new WorkerProxy("w" + id, id);
		proxy.setHost("127.0.0.1");
		// Port 0 makes the system choose a free port; the socket closes at once so the service can
		// bind that port itself.
		try (ServerSocket socket = new ServerSocket(0)) {
			proxy.setPort(socket.getLocalPort());
		}
		return proxy;
	}
}
