/*
 * Describes one worker by numeric id, container, host, port and affinity, and travels between
 * processes as a Hadoop Writable. Identity rests on the numeric id alone: equals, hashCode and
 * compareTo all use it, so two proxies with the same id but different hosts are equal and sort
 * together. The name is not serialized, so a proxy rebuilt by readFields keeps the default name
 * "worker".
 */
package es.udc.gac.flamemr.util;

import es.udc.gac.flamemr.io.net.NetworkDestination;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;

public class WorkerProxy implements Writable, NetworkDestination,
        Comparable<WorkerProxy> {
    private int numId;
    private String containerId;
    private String host;
    private int port;
    /**
     * Stays -1 until an affinity is assigned, for example by AffinityAllocator, which uses values
     * from 0 to one less than the configured maximum.
     */
    private int affinity = -1;
    private String name = "worker";

    public WorkerProxy() {
    }

    public WorkerProxy(int num_id) {
        this("worker", num_id);
    }

    public WorkerProxy(String name, int num_id) {
        this.name = name;
        this.numId = num_id;
    }

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public int getPort() {
        return port;
    }

    public String getContainerId() {
        return containerId;
    }

    public String getWorkerName() {
        return this.name + "_" + getIdString();
    }

    public Integer getId() {
        return numId;
    }

    public String getIdString() {
        // Zero-pads to five digits, so id 42 gives "00042" and getWorkerName returns
        // "worker_00042"; ids above 99999 simply print more digits.
        return String.format("%05d", numId);
    }

    @Override
    public String toString() {
        return "Worker(" + getWorkerName() + ", affinity " + affinity
                + ", contained by " + containerId + " in " + host + ":" + port
                + ")";
    }

    public void setContainerId(String containerId) {
        this.containerId = containerId;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    @Override
    public void readFields(DataInput in) throws IOException {
        // Fields must be read in exactly the order write emits them, so adding a field means
        // changing both methods together.
        this.numId = in.readInt();
        this.containerId = Text.readString(in);
        this.host = Text.readString(in);
        this.port = in.readInt();
        this.affinity = in.readInt();
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(numId);
        Text.writeString(out, containerId);
        Text.writeString(out, host);
        out.writeInt(port);
        out.writeInt(affinity);
    }

    @Override
    public int compareTo(WorkerProxy o) {
        return this.getId().compareTo(o.getId());
    }

    @Override
    public int hashCode() {
        return numId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof WorkerProxy))
            return false;
        return this.numId == ((WorkerProxy) o).numId;
    }

    public void setAffinity(int affinity) {
        this.affinity = affinity;
    }

    public int getAffinity() {
        return affinity;
    }

}
