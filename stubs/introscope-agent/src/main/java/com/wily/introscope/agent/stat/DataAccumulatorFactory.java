/* Stand-in of the Introscope agent API, written for building and running this extension here; not the real agent. */
package com.wily.introscope.agent.stat;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/** Keeps each metric it is handed, by name. */
public class DataAccumulatorFactory {
    private final ConcurrentMap<String, DataAccumulator> metrics = new ConcurrentHashMap<String, DataAccumulator>();

    private DataAccumulator get(String name, boolean average) {
        DataAccumulator created = new DataAccumulator(average);
        DataAccumulator existing = metrics.putIfAbsent(name, created);
        return existing == null ? created : existing;
    }

    public DataAccumulator safeGetLongAverageDataAccumulator(String name) {
        return get(name, true);
    }

    public DataAccumulator safeGetIntegerAverageDataAccumulator(String name) {
        return get(name, true);
    }

    public DataAccumulator safeGetIntegerPercentageDataAccumulator(String name) {
        return get(name, true);
    }

    public DataAccumulator safeGetIntegerFluctuatingCounterDataAccumulator(String name) {
        return get(name, false);
    }

    public DataAccumulator safeGetLongIntervalCounterDataAccumulator(String name) {
        return get(name, false);
    }

    public Map<String, DataAccumulator> getMetrics() {
        return new TreeMap<String, DataAccumulator>(metrics);
    }
}
