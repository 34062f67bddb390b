/*
 * Gives each worker an affinity index that counts up per host and wraps at the "max.affinity"
 * setting, so with a limit of 2, three workers on one host get 0, 1 and 0. Workers are handled in
 * list order, and if the setting is missing or below 1 nothing is changed.
 */
package es.udc.gac.flamemr.util;

import es.udc.gac.flamemr.core.conf.AbstractConfiguration;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AffinityAllocator {

    public static void allocateAffinity(AbstractConfiguration conf, List<WorkerProxy> workers) {
        Map<String, Integer> affinityCounters = new HashMap<String, Integer>();
        int maxAffinity = conf.getInt("max.affinity", -1);
        if (maxAffinity < 1)
            return;
        for (WorkerProxy worker: workers) {
            String host = worker.getHost();
            int affinity;
            if (affinityCounters.containsKey(host))
                affinity = affinityCounters.get(host);
            else
                affinity = 0;
            worker.setAffinity(affinity);
            System.err.println("AffinityCounters: " + affinityCounters);
            System.err.println("Set affinity " + affinity + " to " + worker);
            int nextAffinity = (affinity + 1) % maxAffinity;
            affinityCounters.put(host, nextAffinity);
        }
    }
}
