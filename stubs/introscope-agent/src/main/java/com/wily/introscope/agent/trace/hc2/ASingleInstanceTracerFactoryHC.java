/* Stand-in of the Introscope agent API, written for building and running this extension here; not the real agent. */
package com.wily.introscope.agent.trace.hc2;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.util.properties.AttributeListing;

public abstract class ASingleInstanceTracerFactoryHC extends ASingleInstanceTracerFactory {
    public ASingleInstanceTracerFactoryHC(IAgent agent, AttributeListing parameters, ProbeIdentification probeIdentification,
            Object sampleTracedObject) {
        super(agent, parameters, probeIdentification, sampleTracedObject);
    }

    protected abstract void doOnAbortedTransactionEndTrace(int index, IStackElement stackElement);
}
