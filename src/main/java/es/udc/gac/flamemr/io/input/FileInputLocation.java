/*
 * Describes one input split as a file path, a start offset and a byte length, plus the hosts that
 * store it, each flagged for whether it holds the data in memory. Instances are either built from
 * those values or created empty and then filled by readFields. readFields reads the fields back in
 * the order write emits them: path string, start, length, host count, then each host record. isIn
 * and isInMemory answer by a linear scan of those records.
 */
package es.udc.gac.flamemr.io.input;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;

/**
 * InputSplit describing a byte range of a file and the hosts that store it.
 */
public class FileInputLocation extends InputSplit {

	private Path file;
	private long start;
	private long length;
	private SplitLocationInfo[] hostInfos;
	
	public FileInputLocation(Path file, long start, long length) {
		this.file = file;
		this.start = start;
		this.length = length;
		// An empty host array lets the host checks return false and toString print [] rather than
		// fail on null.
		this.hostInfos = new SplitLocationInfo[0];
	}
	
	public FileInputLocation(Path file, long start, long length, String[] hosts, String[] inMemoryHosts) {
		this(file, start, length);
		hostInfos = new SplitLocationInfo[hosts.length];
		for (int i = 0; i < hosts.length; i++) {
			boolean inMemory = false;
			// A host is flagged in memory only if it also appears in inMemoryHosts. For example,
			// hosts {a, b} with inMemoryHosts {b} gives a not in memory and b in memory. Names
			// found only in inMemoryHosts get no record.
			for (String inMemoryHost : inMemoryHosts) {
				if (inMemoryHost.equals(hosts[i])) {
					inMemory = true;
					break;
				}
			}
			hostInfos[i] = new SplitLocationInfo(hosts[i], inMemory);
		}
	}
	
	/**
	 * Leaves every field unset so that readFields can fill it.
	 */
	public FileInputLocation() {
		
	}
	
	@Override
	public Path getPath() {
		return file;
	}

	@Override
	public long getStart() {
		return start;
	}

	@Override
	public long getLength() {
		return length;
	}

	/* ***************** Comunication *************************/

	@Override
	public void write(DataOutput out) throws IOException {
		Text.writeString(out, file.toString());
		out.writeLong(start);
		out.writeLong(length);

		// The count goes before the records so that readFields can size its array before reading
		// them.
		out.writeInt(hostInfos.length);
		for (SplitLocationInfo s : hostInfos) {
			s.write(out);
		}
	}

	@Override
	public void readFields(DataInput in) throws IOException {
		file = new Path(Text.readString(in));
		start = in.readLong();
		length = in.readLong();
		
		int numLocationInfos = in.readInt();
		hostInfos = new SplitLocationInfo[numLocationInfos];
		for (int i = 0; i < numLocationInfos; ++i) {
			hostInfos[i] = new SplitLocationInfo();
			hostInfos[i].readFields(in);
		}
	}

	@Override
	public SplitLocationInfo[] getLocationInfo() throws IOException {
		return hostInfos;
	}

	@Override
	public boolean isIn(String host) throws IOException {
		for (SplitLocationInfo locationInfo : getLocationInfo()) {
			if (host.equals(locationInfo.getLocation())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isInMemory(String host) throws IOException {
		for (SplitLocationInfo locationInfo : getLocationInfo()) {
			// The host and the in-memory flag must both match on the same record.
			if (host.equals(locationInfo.getLocation()) && locationInfo.isInMemory()) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public String toString() {
		String locationsString = null;
		boolean first = true;
		try {
			String locationsSubString = "";
			for (SplitLocationInfo location : this.getLocationInfo()) {
				if (!first) {
					locationsSubString += ",";
				} else {
					first = false;
				}
				locationsSubString += location;
			}
			locationsString = "[" + locationsSubString + "]";
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (locationsString == null) {
			locationsString = "?";
		}
		// For example, a split at offset 0 with 128 bytes prints as path:0+128 located in [...],
		// with the host records between the brackets.
		return file + ":" + start + "+" + length + " located in " +  locationsString;
	}
}
