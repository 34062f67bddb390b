/*
 * Keeps chunks in an ArrayList in insertion order and hands them out through a cursor,
 * processingIndex. Chunks below the cursor have already been returned by get, and chunks at or
 * above it are still waiting. When a chunk is reported as processed, it is removed from the front
 * part and the cursor moves back by one, so it still points at the same next waiting chunk.
 * Adding, getting and removing are synchronized on the instance.
 */
package es.udc.gac.flamemr.core.data.structure;

import es.udc.gac.flamemr.core.conf.AbstractConfiguration;
import es.udc.gac.flamemr.core.data.chunk.DataChunk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ArrayListDataStructure extends DataStructure {

    /**
     * A chunk stays in this list from addChunk until it is removed as processed; get only advances
     * the cursor and does not remove it.
     */
    private List<DataChunk> dataChunks;
    private int processingIndex;

    public ArrayListDataStructure() {
        this.dataChunks = new ArrayList<>();
        this.processingIndex = 0;
    }

    @Override
    public DataStructure init(AbstractConfiguration conf) {
        return this;
    }

    @Override
    public synchronized boolean addChunk(DataChunk chunk) {
        if (chunk == null) {
            throw new NullPointerException();
        }
        return dataChunks.add(chunk);
    }

    @Override
    public synchronized DataChunk get() {
        // With nothing waiting, processingIndex equals the list size and null is returned.
        if (processingIndex >= dataChunks.size()) {
            return null;
        }
        DataChunk chunk = dataChunks.get(processingIndex);
        processingIndex++;
        return chunk;
    }

    @Override
    protected synchronized boolean removeChunk(DataChunk chunk) {
        int chunkIndex = dataChunks.indexOf(chunk);
        // Only chunks that get has already handed out can be removed. For example, with [a,b,c]
        // and index 2, removing a leaves [b,c] and index 1, so the next get still returns c.
        if (chunkIndex > -1 && chunkIndex < processingIndex) {
            processingIndex--;
            return dataChunks.remove(chunk);
        }else {
            return false;
        }
    }

    @Override
    protected synchronized boolean removeChunks(Collection<DataChunk> chunks) {
        // Stops at the first chunk not yet handed out and returns false; chunks removed earlier in
        // the loop stay removed and the cursor stays moved back for them.
        for (DataChunk chunk : chunks) {
            int chunkIndex = dataChunks.indexOf(chunk);
            if (chunkIndex > -1 && chunkIndex < processingIndex) {
                processingIndex--;
                if (!dataChunks.remove(chunk)) return false;
            }else {
                return false;
            }
        }
        return true;
    }

    @Override
    public int remaining() {
        return dataChunks.size()-processingIndex;
    }

    @Override
    public int processing() {
        return processingIndex;
    }

    @Override
    public String toString() {
        return "ArrayListDataStructure("+dataChunks.size()+" chunks)";
    }

    public String oldToString() {
        String out = "[";
        int n = dataChunks.size();
        for (int i = 0; i < n; i++) {
            DataChunk dataChunk = dataChunks.get(i);
            out += dataChunk;
            if (i<n-1) {
                out += "; ";
            }
        }
        out += "]";
        return out;
    }
}
