/*
 * Hadoop WritableFactory that supplies empty WorkerProxy objects for readFields to fill.
 * getWorkerProxyFactory creates one shared factory on its first call and does not read its
 * configuration argument.
 */
package es.udc.gac.flamemr.util;

import es.udc.gac.flamemr.core.conf.AbstractConfiguration;

import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableFactory;

public class WorkerProxyFactory implements WritableFactory {
    private static WorkerProxyFactory instance;

    @Override
    public Writable newInstance() {
        return new WorkerProxy();
    }

    public static WritableFactory getWorkerProxyFactory(
            AbstractConfiguration conf) {
        if (instance == null)
            instance = new WorkerProxyFactory();
        return instance;
    }
}
