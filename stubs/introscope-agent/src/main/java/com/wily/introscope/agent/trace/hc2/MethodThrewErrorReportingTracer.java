/* Stand-in of the Introscope agent API, written for building and running this extension here; not the real agent. */
package com.wily.introscope.agent.trace.hc2;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.wily.introscope.agent.trace.IInvocationDataParameterCallback;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.util.properties.AttributeListing;

import java.util.Map;
import java.util.TreeMap;

/** Reports Errors Per Interval and an error snapshot when the traced method threw. */
public class MethodThrewErrorReportingTracer extends ASingleInstanceTracerFactory {
    public MethodThrewErrorReportingTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probeIdentification,
            Object sampleTracedObject) {
        super(agent, parameters, probeIdentification, sampleTracedObject);
    }

    protected boolean qualifyingExceptionWasThrown(InvocationData data) {
        return data.getThrownException() != null;
    }

    protected String constructErrorMessage(InvocationData data) {
        Throwable thrown = (Throwable) data.getThrownException();
        return thrown == null ? null : thrown.getClass().getName() + ": " + thrown.getMessage();
    }

    protected void incrementErrorMetric(InvocationData data) {
        getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(formatParameterizedName(data) + ":Errors Per Interval")
                .ILongIntervalCounterDataAccumulator_addSingleIncident();
    }

    /** Queues the snapshot, with the parameters that this tracer adds when it is a parameter callback. */
    protected void constructAndSendErrorSnapshot(InvocationData data, String message) {
        Map<String, Object> parameters = new TreeMap<String, Object>();
        if (this instanceof IInvocationDataParameterCallback) {
            ((IInvocationDataParameterCallback) this).IInvocationDataParameterCallback_addParameters(data, parameters);
        }
        getAgent().IAgent_queueEvent(new ErrorSnapshot(formatParameterizedName(data), message, parameters));
    }

    @Override
    public void ITracer_startTrace(int index, InvocationData data) {
    }

    @Override
    public void ITracer_finishTrace(int index, InvocationData data) {
        if (qualifyingExceptionWasThrown(data)) {
            incrementErrorMetric(data);
            constructAndSendErrorSnapshot(data, constructErrorMessage(data));
        }
    }

    @Override
    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return ReentrancyLevel.kNone;
    }

    @Override
    public boolean ITracerFactory_isShutoff() {
        return false;
    }
}
