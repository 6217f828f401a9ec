package com.ca.apm.agent.extension.camel.cxf.rest;

import com.ca.apm.agent.extension.camel.tracer.ExchangeHelper;
import com.ca.apm.agent.extension.camel.util.CamelUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.trace.hc2.FrontendTracer;
import com.wily.introscope.agent.transactiontrace.CorrelationId;
import com.wily.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.wily.introscope.agent.util.ReflectionUtils;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;
import com.wily.util.properties.AttributeListing;

/**
 * This FrontendTracer class handles the tracing required for reporting rest frontend metrics (response time, concurrency, error rate)
 * and handling correlation.
 */

@SuppressWarnings("rawtypes")
public class CxfRsInvokerClassTracer extends FrontendTracer {

    protected static final Module kModule = CamelUtils.getModule();
    private static IModuleFeedbackChannel logger = CamelUtils.getLogger();

    public CxfRsInvokerClassTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }

    
    /**
     * For responses that complete immediately, finish the trace when the method that invokes the handoff/continuation has returned.
     * For responses that return via a handoff/continuation, finish the trace when execution reenters the handoff/continuation.
     */
    @Override
    public void ITracer_finishTrace(int index, InvocationData invocationData) {
        // Parameter 4 holds the continuation. The trace is finished only when it reports resumed,
        // so a handoff that is still pending leaves the trace open until execution re-enters it.
        Object continuation = invocationData.getInvocationParameterAsObject(4);
        try {
            if (ExchangeHelper.isResumed(continuation)) {
                super.ITracer_finishTrace(index, invocationData);
            }
        } catch (Exception e) {
            logger.error(kModule, "CxfRsInvokerClassTracer:Error reporting rest frontend metrics: " + e.getMessage());
            logger.debug(e);
        }
    }

    /**
     * For responses that complete immediately, start the trace when the method starts executing.
     * For responses that return a handoff/continuation, start the trace when the handoff/continuation starts executing.
     */
    @Override
    public void ITracer_startTrace(int index, InvocationData invocationData) {
        Object continuation = invocationData.getInvocationParameterAsObject(4);
        // The wall-clock start time is stored on every call, before the checks, including calls
        // that start no trace.
        invocationData.storeWallClockStartTime();
        try {
            // A null continuation takes neither branch, so no trace is started and no correlation
            // is done.
            if (continuation != null && ExchangeHelper.isNew(continuation)) {
                super.ITracer_startTrace(index, invocationData);
            } else if (continuation != null && ExchangeHelper.isResumed(continuation)) {
                // On resume the trace is not started again. Only the correlation carried on the
                // Camel exchange held by the continuation is applied to this thread.
                Object camelExchange = ReflectionUtils.invokeMethodOnObject(continuation, "getObject", new Class[] {}, new Object[] {});
                doCorrelation(camelExchange);
            }
        } catch (Exception e) {
            logger.error(kModule, "CxfRsInvokerClassTracer:Error reporting in ITracer_startTrace: " + e.getMessage());
            logger.debug(e);
        }
    }
    /**
     * Handle correlation of cdi and rest requests.
     *
     * @param exchange The CamelExchange object which contains correlation info
     */
    private void doCorrelation(Object exchange) {
        try {
            // The exchange property "CorID" carries the correlation value. Any reflection or cast
            // failure is caught here and only logged.
            Object result = ReflectionUtils.invokeMethodOnObject(exchange, "getProperty", new Class[] {String.class}, new Object[] {"CorID"});
            handleInboundCorrelation(result);
        } catch (Exception e) {
            logger.error(kModule, "CxfRsInvokerClassTracer:Error reading correlation information: " + e.getMessage());
            logger.debug(e);
        }
    }

    /**
     * Stores correlation data in the current thread.
     *
     * @param result Contains correlation data which will be inserted into the agent
     */
    private void handleInboundCorrelation(Object result) {
        if (result != null) {
            // Only the first comma-separated field is compared with the thread's current
            // correlation ID. A non-String property throws ClassCastException, which is caught in
            // doCorrelation.
            String[] resultArray = ((String) result).split(",");
            String correlationId = (resultArray.length > 0) ? resultArray[0] : null;
            if (correlationId != null) {
                SharedCrossProcessData crossProcessData = getComponentTracer().getCrossProcessDataCache();
                if (crossProcessData.getCorrelationID() == null || !crossProcessData.getCorrelationID().equals(correlationId)) {
                    // The object is built for its constructor's effect and then discarded. It gets
                    // the whole property value, not just the first field, and is only built when
                    // the ID differs, so an ID already held is not created again.
                    new CorrelationId((String) result);
                }

            }
        }
    }
    /**
     * kNone: this tracer does no reentrancy filtering.
     */
    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return ReentrancyLevel.kNone;
    }

    public boolean ITracerFactory_isShutoff() {
        return false;
    }

}
