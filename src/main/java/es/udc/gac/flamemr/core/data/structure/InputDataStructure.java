/*
 * Serves chunks read from the job's input splits instead of holding chunks that were added. init
 * takes the split list and a split reader from the configuration. Each get claims the next split
 * under a lock on the shared iterator and reads it into a chunk outside the lock. It then records
 * the read as an INPUT operation and references the chunk. Adding is refused, and removal always
 * reports success, so processed frees every chunk that get returned.
 */
package es.udc.gac.flamemr.core.data.structure;

import es.udc.gac.flamemr.core.conf.AbstractConfiguration;
import es.udc.gac.flamemr.core.data.chunk.DataChunk;
import es.udc.gac.flamemr.core.task.OperationReporter;
import es.udc.gac.flamemr.core.task.operation.OperationInfo;
import es.udc.gac.flamemr.core.task.operation.OperationType;
import es.udc.gac.flamemr.io.FlameMRIOException;
import es.udc.gac.flamemr.io.input.InputSplit;
import es.udc.gac.flamemr.io.input.SplitReader;
import es.udc.gac.flamemr.util.FlameMRException;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class InputDataStructure extends DataStructure {

    private List<InputSplit> inputLocations;
    private Iterator<InputSplit> inputLocationsIterator;
    private SplitReader inputReader;
    /**
     * Number of splits claimed by get so far; it is counted when the split is claimed, before it
     * is read.
     */
    private int readed;
    private OperationReporter operationReporter;

    @Override
    public DataStructure init(AbstractConfiguration conf) throws FlameMRException {
        this.inputLocations = conf.getInputLocations();
        this.inputLocationsIterator = this.inputLocations.iterator();
        this.inputReader = conf.getInputFormat().getSplitReader(conf);
        this.readed = 0;
        this.operationReporter = OperationReporter.newOperationReporter(conf);
        return this;
    }

    @Override
    protected boolean addChunk(DataChunk chunk) throws FlameMRIOException {
        throw new FlameMRIOException("Can not add chunk to "+this);
    }

    @Override
    public DataChunk get() throws FlameMRException {
        InputSplit nextLocation;
        // Only claiming and counting the split is locked, so several threads can read different
        // splits at the same time.
        synchronized (inputLocationsIterator) {
            if (!inputLocationsIterator.hasNext()) return null;
            nextLocation = inputLocationsIterator.next();
            readed++;
        }

        OperationInfo inputOp = new OperationInfo(OperationType.INPUT);

        inputOp.started();
        DataChunk chunk = inputReader.read(nextLocation);
        inputOp.finished();

        inputOp.setOutputBytes(chunk.getTotalLen());

        operationReporter.record(inputOp);

        // The chunk never passed through add, so it is referenced here to pair with the free done
        // by processed.
        chunk.reference();

        return chunk;
    }

    @Override
    protected boolean removeChunk(DataChunk chunk) {
        return true;
    }

    @Override
    protected boolean removeChunks(Collection<DataChunk> chunks) {
        return true;
    }

    @Override
    public int remaining() {
        // For example, 5 splits with 2 claimed gives 3 remaining.
        return inputLocations.size()-readed;
    }

    @Override
    public int processing() {
        return readed;
    }

    @Override
    public String toString() {
        return "InputDataStructure("+remaining()+" chunks, " + readed + " readed)";
    }

    public String oldToString() {
        String out = "InputStruct[";
        int n = inputLocations.size();
        for (int i = 0; i < n; i++) {
            InputSplit location = inputLocations.get(i);
            out += location;
            if (i<n-1) {
                out += "; ";
            }
        }
        out += "]";
        return out;
    }
}
