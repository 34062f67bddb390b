/*
 * Forwards every configuration call to a held AbstractConfiguration, so a subclass can override
 * only the calls it wants to change and inherit the rest unchanged. The class is abstract and adds
 * no state of its own beyond the wrapped instance. Reads return what the wrapped object returns,
 * and setters change the wrapped object, so anyone else holding that object sees the change.
 * Wrappers can be stacked, each forwarding to the next, until an instance that is not a wrapper
 * answers.
 */
package es.udc.gac.flamemr.core.conf;

import es.udc.gac.flamemr.core.data.chunk.DataBufferFactory;
import es.udc.gac.flamemr.core.data.chunk.DataChunk;
import es.udc.gac.flamemr.core.data.spill.DataPool;
import es.udc.gac.flamemr.core.data.structure.DataStructureFactory;
import es.udc.gac.flamemr.io.FlameMRIOException;
import es.udc.gac.flamemr.io.input.InputSplit;
import es.udc.gac.flamemr.io.net.NetworkDestination;
import es.udc.gac.flamemr.partition.Partitioner;
import es.udc.gac.flamemr.util.InstanceCreationException;
import es.udc.gac.flamemr.util.WorkerProxy;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.Counters;

/**
 * Defines a wrapper for the
 * {@link es.udc.gac.flamemr.core.conf.AbstractConfiguration
 * AbstractConfiguration} class. Used for Wrapper Design Pattern.
 * 
 */
public abstract class WrappedConfiguration extends AbstractConfiguration {

    /**
     * The object every overridden call is forwarded to; it is protected so that subclasses can
     * reach it directly from their own overrides.
     */
    protected AbstractConfiguration wrappedConf;

    /**
     * Stores conf as given, with no null check, so a null conf makes the first forwarded call
     * throw NullPointerException. Several wrappers may share one wrapped instance and see each
     * other's writes.
     */
    public WrappedConfiguration(AbstractConfiguration conf) {
        wrappedConf = conf;
    }

    @Override
    public void loadProperties(String configurationFile) {
        // Properties are loaded into the wrapped object, so they stay visible through it even if
        // this wrapper is dropped.
        wrappedConf.loadProperties(configurationFile);
    }

    @Override
    public Configuration getConfiguration() {
        return wrappedConf.getConfiguration();
    }

    @Override
    public boolean debug() {
        return wrappedConf.debug();
    }

    @Override
    public void setDebug(boolean debug) {
        wrappedConf.setDebug(debug);
    }

    @Override
    public String get(String name) {
        return wrappedConf.get(name);
    }

    @Override
    public String get(String name, String defaultValue) {
        return wrappedConf.get(name, defaultValue);
    }

    @Override
    public boolean getBoolean(String name, boolean defaultValue) {
        return wrappedConf.getBoolean(name, defaultValue);
    }

    @Override
    public int getInt(String name, int defaultValue) {
        return wrappedConf.getInt(name, defaultValue);
    }

    @Override
    public long getLong(String name, long defaultValue) {
        return wrappedConf.getLong(name, defaultValue);
    }

    @Override
    public double getDouble(String name, double defaultValue) {
        return wrappedConf.getDouble(name, defaultValue);
    }

    @Override
    public String[] getStrings(String name, String... defaultValues) {
        return wrappedConf.getStrings(name, defaultValues);
    }

    @Override
    public void set(String name, String value) {
        // Writes go to the wrapped object, so a later get on this wrapper reads the same value
        // back because both calls reach the same instance.
        wrappedConf.set(name, value);
    }

    @Override
    public String getOutputDir() {
        return wrappedConf.getOutputDir();
    }

    @Override
    public void setOutputDir(String output) {
        wrappedConf.setOutputDir(output);
    }

    @Override
    public String getInputDir() {
        return wrappedConf.getInputDir();
    }

    @Override
    public void setInputDir(String input) {
        wrappedConf.setInputDir(input);
    }

    @Override
    public int getNumberOfThreads() {
        return wrappedConf.getNumberOfThreads();
    }

    @Override
    public void updateNumberOfThreads() {
        // Whatever thread count the wrapped object recomputes is what getNumberOfThreads then
        // returns through this wrapper.
        wrappedConf.updateNumberOfThreads();
    }

    @Override
    public int getNumberOfPartitions() {
        return wrappedConf.getNumberOfPartitions();
    }

    @Override
    public int getNumberOfPartitionsPerWorker() {
        return wrappedConf.getNumberOfPartitionsPerWorker();
    }

    @Override
    public NetworkDestination getDestination(DataChunk chunk) {
        // The destination of a chunk is decided entirely by the wrapped object; a subclass can
        // override only this to reroute chunks while partition counts still come from the wrapped
        // object.
        return wrappedConf.getDestination(chunk);
    }

    @Override
    public int getRelativePartition(int partition) {
        return wrappedConf.getRelativePartition(partition);
    }

    @Override
    public void setSplitsFile(String splitsFile)
            throws FlameMRIOException, InstanceCreationException {
        wrappedConf.setSplitsFile(splitsFile);
    }

    @Override
    public List<InputSplit> getInputLocations() {
        return wrappedConf.getInputLocations();
    }

    @Override
    public void setWorkersFile(String workersFile) throws FlameMRIOException {
        wrappedConf.setWorkersFile(workersFile);
    }

    @Override
    public void setWorkerId(int workerId) {
        wrappedConf.setWorkerId(workerId);
    }

    @Override
    public int getWorkerId() {
        return wrappedConf.getWorkerId();
    }

    @Override
    public WorkerProxy thisWorker() {
        return wrappedConf.thisWorker();
    }

    @Override
    public void setWorkerProxies(List<WorkerProxy> workerProxies,
            WorkerProxy thisWorker) {
        wrappedConf.setWorkerProxies(workerProxies, thisWorker);
    }

    @Override
    public List<WorkerProxy> getWorkerProxies() {
        return wrappedConf.getWorkerProxies();
    }

    @Override
    public WorkerProxy getWorkerProxy(int workerId) {
        return wrappedConf.getWorkerProxy(workerId);
    }

    @Override
    public DataPool getDataChunkPool()
            throws InstanceCreationException, FlameMRIOException {
        return wrappedConf.getDataChunkPool();
    }

    @Override
    protected DataStructureFactory newDataStructureFactory()
            throws InstanceCreationException {
        // Calling a protected method on another instance compiles because AbstractConfiguration is
        // in this same package; the factory comes from the wrapped object's own choice, not from
        // anything this wrapper overrides.
        return wrappedConf.newDataStructureFactory();
    }

    @Override
    protected DataBufferFactory newDataBufferFactory()
            throws InstanceCreationException {
        return wrappedConf.newDataBufferFactory();
    }

    @Override
    public <KEYOUT, VALUEOUT> Partitioner<KEYOUT, VALUEOUT> getPartitioner()
            throws InstanceCreationException {
        // The type arguments are inferred from the caller and reused for the wrapped call; nothing
        // here checks them against the partitioner actually returned.
        return wrappedConf.getPartitioner();
    }

    @Override
    public String getFilePrefix() {
        return wrappedConf.getFilePrefix();
    }

    @Override
    public Counters getCounters() {
        return wrappedConf.getCounters();
    }

    @Override
    public WorkerProxy getAppMasterProxy() {
        return wrappedConf.getAppMasterProxy();
    }

    @Override
    public void storeProperties(Path configurationFilePath) throws IOException {
        wrappedConf.storeProperties(configurationFilePath);
    }

    @Override
    public String toString() {
        // Nests the wrapped object's text, so two stacked wrappers print as
        // WrappedConfiguration(WrappedConfiguration(...)).
        return "WrappedConfiguration(" + wrappedConf + ")";
    }

}
