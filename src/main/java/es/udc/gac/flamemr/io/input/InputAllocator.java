package es.udc.gac.flamemr.io.input;

import es.udc.gac.flamemr.util.WorkerProxy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Allocates a set of InputSplits across different workers. The assignation algorithm tries
 * to fulfill 2 rules:
 * <ol>
 * <li> Assigns the most possible of InputSplits in memory to its respective Worker</li>
 * <li> Assigns the minimum number of InputSplits to each worker, so every Worker will have a
 * similar number InputSplits</li>
 * </ol>
 * Assignments will be calculated in order of workers and cant be obtained randomly.
 */
public class InputAllocator {
    private List<InputSplit> inputLocations;

    /**
     * The min number of locations that must be allocated to each Worker
     */
    private int minLocationsToAllocate;
    /**
     * The max number of locations that must be allocated to each Worker
     */
    private int maxLocationsToAllocate;

    /**
     * The list of InputLocations assigned to each Worker (key value is Worker name)
     */
    private Map<String, List<InputSplit>> allocatedInputs;


    /**
     * min = floor(n / workers) and max = ceil(n / workers). For 10 splits and 4 workers, 2.5 gives
     * min 2 and max 3. For 8 splits and 4 workers, both are 2.
     */
    public InputAllocator(List<InputSplit> inputLocations, int nWorkers) {
        this.inputLocations = inputLocations;

        // minimum and maximum number of locations that must be allocated to every Worker
        double locationQuotient = ((double)inputLocations.size()) / nWorkers;
        maxLocationsToAllocate = (int) Math.ceil(locationQuotient);
        minLocationsToAllocate = (int) locationQuotient;
    }

    /**
     * Allocates inputs between different Workers. Allocation algorithm tries to allocate most possible
     * inputs in memory but without getting imbalances. At the end, the result is stored into a Map.
     * @param workers Worker list to distribute between inputs
     * @throws IOException due to an error obtaining InputLocationInfo
     */
    public synchronized void allocateInputs(List<WorkerProxy> workers) throws IOException {
        // Every worker gets an entry, even with no splits, so known workers get an empty list
        // rather than null.
        allocatedInputs = new HashMap<>();
        for(WorkerProxy worker : workers) {
            allocatedInputs.put(worker.getWorkerName(), new ArrayList<InputSplit>());
        }

        // for every input locations search a worker to be allocated
        for (InputSplit location: this.inputLocations) {
            WorkerProxy workerToAllocate = null;

            // first tries to allocate location where the min is not satisfied and is in memory
            for (WorkerProxy worker : workers) {
                if (location.isInMemory(worker.getHost()) &&
                        allocatedInputs.get(worker.getWorkerName()).size() < minLocationsToAllocate) {
                    workerToAllocate = worker;
                    break;
                }
            }

            if (workerToAllocate == null) {
                // second tries to allocate location where min is not satisfied but it is not in memory
                for (WorkerProxy worker : workers) {
                    if (location.isIn(worker.getHost()) &&
                            allocatedInputs.get(worker.getWorkerName()).size() < minLocationsToAllocate) {
                        workerToAllocate = worker;
                        break;
                    }
                }

                if (workerToAllocate == null) {
                    // third tries to allocate location in a non filled worker where it is in memory
                    for (WorkerProxy worker : workers) {
                        if (location.isInMemory(worker.getHost()) &&
                                allocatedInputs.get(worker.getWorkerName()).size() < maxLocationsToAllocate) {
                            workerToAllocate = worker;
                            break;
                        }
                    }

                    if (workerToAllocate == null) {
                        // forth tries to allocate location in a non filled worker where it is not in memory
                        for (WorkerProxy worker : workers) {
                            if (location.isIn(worker.getHost()) &&
                                    allocatedInputs.get(worker.getWorkerName()).size() < maxLocationsToAllocate) {
                                workerToAllocate = worker;
                                break;
                            }
                        }

                        if (workerToAllocate == null) {
                            // last try is trivial allocate in a non filled Worker
                            for (WorkerProxy worker : workers) {
                                if (allocatedInputs.get(worker.getWorkerName()).size() < maxLocationsToAllocate) {
                                    workerToAllocate = worker;
                                    break;
                                }
                            }

                            if (workerToAllocate == null) {
                                throw new NullPointerException("InputLocation must be allocated");
                            }
                        }
                    }
                }
            }

            // move the chosen worker to the end of the list to maintain the round-robin
            workers.remove(workerToAllocate);
            allocatedInputs.get(workerToAllocate.getWorkerName()).add(location);
            workers.add(workerToAllocate);
        }
    }

    /**
     * Get the InputSplits matched to the specified worker name
     * @param workerName Worker name to get the inputs
     * @return List of InputSplit assigned to this Worker
     * @throws IOException due to an error obtaining Input Split locations
     * @throws InterruptedException due to an interrupted thread during Input Split locations obtaining
     */
    public List<InputSplit> getInputLocations(String workerName) throws IOException, InterruptedException {
        // Must be called after allocateInputs; an unknown worker name returns null.
        return this.allocatedInputs.get(workerName);
    }

    @Override
    public String toString() {
        String out = "InputAllocater(";
        out += "size=" + this.inputLocations.size() + ",";
        out += "min=" + this.minLocationsToAllocate + ",";
        out += "max=" + this.maxLocationsToAllocate + ",";

        if (allocatedInputs != null) {
            out += "allocatedInputs=[";
            boolean first = true;
            // HashMap iteration order, so workers appear in no fixed order.
            for (String key : allocatedInputs.keySet()) {
                if (!first) { out += ", "; } else { first = false; }
                out += key + ":" + allocatedInputs.get(key).size() + " inputs";
            }
            out += "])";
        } else {
            out += "inputs not allocated yet)";
        }
        return out;
    }
}
