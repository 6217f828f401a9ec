/* Stand-in of the Introscope agent API, written for building and running this extension here; not the real agent. */
package com.wily.introscope.agent.trace.hc2;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.stat.DataAccumulatorFactory;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.util.properties.AttributeListing;

/** Records concurrent invocations, average response time and responses per interval under the probe's metric name. */
public class BlamePointTracer extends ASingleInstanceTracerFactoryHC {
    public BlamePointTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probeIdentification,
            Object sampleTracedObject) {
        super(agent, parameters, probeIdentification, sampleTracedObject);
    }

    protected ReentrancyLevel calculateReentrancyLevel(ReentrancyLevel level) {
        return level;
    }

    @Override
    public void ITracer_startTrace(int index, InvocationData data) {
        getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(formatParameterizedName(data) + ":Concurrent Invocations")
                .IIntegerFluctuatingCounterDataAccumulator_increment();
    }

    @Override
    public void ITracer_finishTrace(int index, InvocationData data) {
        String name = formatParameterizedName(data);
        DataAccumulatorFactory factory = getDataAccumulatorFactory();
        factory.safeGetIntegerFluctuatingCounterDataAccumulator(name + ":Concurrent Invocations").IIntegerFluctuatingCounterDataAccumulator_decrement();
        factory.safeGetIntegerAverageDataAccumulator(name + ":Average Response Time (ms)")
                .IIntegerAggregatingDataAccumulator_recordDataPoint((int) data.getWallClockElapsedTime());
        factory.safeGetLongIntervalCounterDataAccumulator(name + ":Responses Per Interval").ILongIntervalCounterDataAccumulator_addSingleIncident();
    }

    @Override
    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return ReentrancyLevel.kNone;
    }

    @Override
    public boolean ITracerFactory_isShutoff() {
        return false;
    }

    @Override
    protected void doOnAbortedTransactionEndTrace(int index, IStackElement stackElement) {
    }
}
