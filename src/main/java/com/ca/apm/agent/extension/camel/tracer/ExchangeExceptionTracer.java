/*
 * Copies an exception raised on a Camel exchange into the agent's CamelContext kept on that
 * exchange. All the work happens in ITracer_finishTrace. There, argument 0 is the exception and
 * the invocation object is the exchange. The exception is stored only when CamelUtils reports
 * major version 3 and the exchange already carries a CamelContext property. The start and
 * stack-element hooks do nothing.
 */
package com.ca.apm.agent.extension.camel.tracer;

import com.ca.apm.agent.extension.camel.util.CamelContext;
import com.ca.apm.agent.extension.camel.util.CamelUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.wily.util.properties.AttributeListing;

public class ExchangeExceptionTracer extends ASingleInstanceTracerFactoryHC {
    public ExchangeExceptionTracer(IAgent agent, AttributeListing attributeListing, ProbeIdentification probeIdentification, Object sampleTracedObject) {
        super(agent, attributeListing, probeIdentification, sampleTracedObject);
    }

    @Override
    protected void doOnAbortedTransactionEndTrace(int traceObjectId, IStackElement stackElement) {

    }

    @Override
    public void doOnStartTrace(int traceObjectId, IStackElement stackElement, ITransactionElement transactionElement) {

    }

    @Override
    public void doOnEndTrace(int traceObjectId, IStackElement stackElement, ITransactionElement transactionElement) {

    }

    @Override
    public void ITracer_startTrace(final int traceObjectId, final InvocationData invocationData) {

    }

    public void ITracer_finishTrace(int traceObjectId, InvocationData invocationData) {
        Object exception = invocationData.getInvocationParameterAsObject(0);
        if (exception == null) {
            return;
        }
        int majorVersion = CamelUtils.getVersion();
        // Other Camel major versions are ignored, so no exception is recorded for them.
        if (majorVersion == 3) {
            Object exchange = invocationData.getInvocationObject();

            CamelContext camelContext = ExchangeHelper.getCamelContext(exchange);
            // Null when the exchange carries no agent CamelContext, which only
            // ExchangeHelper.insertRouteIntoContext creates, or when the property read failed.
            if (camelContext != null) {
                camelContext.setException(invocationData.getInvocationParameterAsObject(0));
            }
        }
    }

    /**
     * Instance-level reentrancy, fixed here rather than computed like the level in
     * DefaultChannelTracer.
     */
    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return ReentrancyLevel.kInstance;
    }

    public boolean ITracerFactory_isShutoff() {
        return false;
    }
}
