/* Stand-in of the Introscope agent API, written for building and running this extension here; not the real agent. */
package com.wily.introscope.agent.trace;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.stat.DataAccumulatorFactory;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.wily.util.properties.AttributeListing;

/** A tracer of one probe: its metric name template is formatted by the name formatter its directive names. */
public abstract class ASingleInstanceTracerFactory {
    private final IAgent agent;
    private final ProbeIdentification probeIdentification;
    private INameFormatter nameFormatter;

    public ASingleInstanceTracerFactory(IAgent agent, AttributeListing parameters, ProbeIdentification probeIdentification,
            Object sampleTracedObject) {
        this.agent = agent;
        this.probeIdentification = probeIdentification;
        String formatter = parameters.get("nameformatter");
        if (formatter != null) {
            try {
                nameFormatter = (INameFormatter) Class.forName(formatter).getConstructor(IAgent.class).newInstance(agent);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("cannot create name formatter " + formatter, e);
            }
        }
    }

    public abstract void ITracer_startTrace(int index, InvocationData data);

    public abstract void ITracer_finishTrace(int index, InvocationData data);

    public abstract ReentrancyLevel ITracerFactory_getReentrancyLevel();

    public abstract boolean ITracerFactory_isShutoff();

    public void doOnStartTrace(int index, IStackElement stackElement, ITransactionElement transactionElement) {
    }

    public void doOnEndTrace(int index, IStackElement stackElement, ITransactionElement transactionElement) {
    }

    public IAgent getAgent() {
        return agent;
    }

    public ProbeIdentification getProbeIdentification() {
        return probeIdentification;
    }

    public DataAccumulatorFactory getDataAccumulatorFactory() {
        return agent.IAgent_getDataAccumulatorFactory();
    }

    public ASingleInstanceTracerFactory getComponentTracer() {
        return this;
    }

    public SharedCrossProcessData getCrossProcessDataCache() {
        return SharedCrossProcessData.current();
    }

    /** The probe's metric name, through the name formatter when there is one. */
    public String formatParameterizedName(InvocationData data) {
        String name = probeIdentification.getMetricName();
        return nameFormatter == null ? name : nameFormatter.INameFormatter_format(name, data);
    }
}
