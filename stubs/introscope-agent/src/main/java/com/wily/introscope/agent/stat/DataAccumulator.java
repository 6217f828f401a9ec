/* Stand-in of the Introscope agent API, written for building and running this extension here; not the real agent. */
package com.wily.introscope.agent.stat;

/** A metric kept in memory: a counter, or an average of the data points recorded. */
public class DataAccumulator {
    private final boolean average;
    private long total;
    private long count;

    DataAccumulator(boolean average) {
        this.average = average;
    }

    public synchronized void ILongAggregatingDataAccumulator_recordDataPoint(long value) {
        total += value;
        count++;
    }

    public void IIntegerAggregatingDataAccumulator_recordDataPoint(int value) {
        ILongAggregatingDataAccumulator_recordDataPoint(value);
    }

    public void ILongIntervalCounterDataAccumulator_addSingleIncident() {
        ILongAggregatingDataAccumulator_recordDataPoint(1);
    }

    public void IIntegerFluctuatingCounterDataAccumulator_increment() {
        ILongAggregatingDataAccumulator_recordDataPoint(1);
    }

    public void IIntegerFluctuatingCounterDataAccumulator_decrement() {
        ILongAggregatingDataAccumulator_recordDataPoint(-1);
    }

    /** The average of the data points, or the count. */
    public synchronized long getValue() {
        return average ? (count == 0 ? 0 : total / count) : total;
    }

    public synchronized long getCount() {
        return count;
    }
}
