/*
 * Writes each added chunk straight to output instead of storing it. addChunk asks the output
 * localizer where the chunk goes and writes it there with the split writer. It then records the
 * write as an OUTPUT operation with the chunk length and the written byte count, and frees the
 * chunk. get is refused, removal always reports failure, and close closes the writer.
 */
package es.udc.gac.flamemr.core.data.structure;

import es.udc.gac.flamemr.core.conf.AbstractConfiguration;
import es.udc.gac.flamemr.core.data.chunk.DataChunk;
import es.udc.gac.flamemr.core.task.OperationReporter;
import es.udc.gac.flamemr.core.task.operation.OperationInfo;
import es.udc.gac.flamemr.core.task.operation.OperationType;
import es.udc.gac.flamemr.io.FlameMRIOException;
import es.udc.gac.flamemr.io.output.OutputLocalizer;
import es.udc.gac.flamemr.io.output.OutputLocation;
import es.udc.gac.flamemr.io.output.SplitWriter;
import es.udc.gac.flamemr.util.FlameMRException;
import es.udc.gac.flamemr.util.InstanceCreationException;

import java.util.Collection;

public class OutputDataStructure extends DataStructure {

    private OutputLocalizer outputLocalizer;
    private SplitWriter outputWriter;
    private OperationReporter operationReporter;

    @Override
    public DataStructure init(AbstractConfiguration conf) throws InstanceCreationException {
        this.outputLocalizer = conf.getOutputLocalizer();
        this.outputWriter = conf.getOutputFormat().getSplitWriter(conf);
        this.operationReporter = OperationReporter.newOperationReporter(conf);
        return this;
    }

    @Override
    protected boolean addChunk(DataChunk chunk) throws FlameMRException {
        OutputLocation outputLocation = outputLocalizer.localizeOutput(chunk);

        OperationInfo outputOp = new OperationInfo(OperationType.OUTPUT);
        outputOp.started();
        int writtenBytes = outputWriter.write(chunk, outputLocation);
        outputOp.finished();

        outputOp.setInputBytes(chunk.getTotalLen());
        outputOp.setOutputBytes(writtenBytes);

        // Balances the reference taken by add, since get never holds or returns the chunk.
        chunk.free();

        operationReporter.record(outputOp);

        return true;
    }

    @Override
    public DataChunk get() throws FlameMRIOException {
        throw new FlameMRIOException("Can not get chunk from "+this);
    }

    @Override
    protected boolean removeChunk(DataChunk chunk) {
        // Nothing is kept after addChunk, so processed and processedAll always return false and
        // free nothing.
        return false;
    }

    @Override
    protected boolean removeChunks(Collection<DataChunk> chunks) {
        return false;
    }

    @Override
    public void close() throws FlameMRIOException {
        this.outputWriter.close();
    }

    @Override
    public int remaining() {
        return 0;
    }

    @Override
    public int processing() {
        return 0;
    }

    @Override
    public String toString() {
        return "OutputDataStructure("+this.outputLocalizer+")";
    }
}
