/*
 * Base class for chunk containers that wraps the subclass hooks with reference counting and
 * observer notification. add and addAll call reference on each chunk before storing it through
 * addChunk, then notify observers with the number of chunks added. processed and processedAll
 * remove chunks through removeChunk or removeChunks and call free on them only when removal
 * succeeds. Subclasses supply get, remaining and processing.
 */
package es.udc.gac.flamemr.core.data.structure;

import es.udc.gac.flamemr.core.conf.AbstractConfiguration;
import es.udc.gac.flamemr.core.data.chunk.DataChunk;
import es.udc.gac.flamemr.core.task.operation.OperationFactory;
import es.udc.gac.flamemr.util.FailedTaskException;
import es.udc.gac.flamemr.util.FlameMRException;

import java.util.Collection;
import java.util.Observable;

public abstract class DataStructure extends Observable {

    private OperationFactory operationFactory;

    public abstract DataStructure init(AbstractConfiguration conf) throws FlameMRException;

    protected abstract boolean addChunk(DataChunk chunk) throws FlameMRException;

    public abstract DataChunk get() throws FlameMRException;

    protected abstract boolean removeChunk(DataChunk chunk);

    protected abstract boolean removeChunks(Collection<DataChunk> chunks);

    public void close() throws FlameMRException {
        // Refuses to close while chunks are still waiting, naming the structure through its
        // toString.
        if (remaining() > 0) {
            throw new FailedTaskException("DataStructure "+this+" is not empty");
        }
    }

    public abstract int remaining();

    public abstract int processing();

    protected synchronized void notifyNewChunks(DataChunk chunk) {
        setChanged();
        // Observers receive a chunk count, not the chunk; this overload always sends 1.
        notifyObservers(1);
    }

    protected synchronized void notifyNewChunks(Collection<DataChunk> chunks) {
        setChanged();
        notifyObservers(chunks.size());
    }

    public final boolean add(DataChunk chunk) throws FlameMRException {
        chunk.reference();
        boolean result = addChunk(chunk);
        if (result) notifyNewChunks(chunk);
        return result;
    }

    public final boolean addAll(Collection<DataChunk> chunks) throws FlameMRException {
        for (DataChunk chunk:chunks) {
            chunk.reference();
            boolean result = addChunk(chunk);
            // On the first rejected chunk, returns false without notifying observers; chunks
            // stored before it stay stored and referenced.
            if (!result) return false;
        }
        notifyNewChunks(chunks);
        return true;
    }

    public final boolean processed(DataChunk chunk) throws FlameMRException {
        boolean result = removeChunk(chunk);
        if (result) chunk.free();
        return result;
    }

    public final boolean processedAll(Collection<DataChunk> chunks) throws FlameMRException {
        boolean result = removeChunks(chunks);
        if (result) {
            for (DataChunk chunk : chunks) {
                chunk.free();
            }
        }
        return result;
    }

    public OperationFactory getOperationFactory() {
        return operationFactory;
    }

    public void setOperationFactory(OperationFactory operationFactory) {
        this.operationFactory = operationFactory;
    }
}
