package es.udc.gac.flamemr.util;

import es.udc.gac.flamemr.io.net.NetworkDestination;

/**
 * A network peer given only by host and port, e.g. one that is not a known worker.
 */
public class SimpleProxy implements NetworkDestination {

	private final String host;

	private final int port;

	public SimpleProxy(String host, int port) {
		this.host = host;
		this.port = port;
	}

	@Override
	public String getHost() {
		return host;
	}

	@Override
	public int getPort() {
		return port;
	}

	@Override
	public String toString() {
		return "SimpleProxy(" + host + ":" + port + ")";
	}

}
