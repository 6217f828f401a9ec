/* Stand-in of the Introscope agent API, written for building and running this extension here; not the real agent. */
package com.wily.introscope.agent.trace.hc2;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.util.properties.AttributeListing;

/** The tracer of a request entering the application; it reports as a blame point does. */
public class FrontendTracer extends BlamePointTracer {
    public FrontendTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probeIdentification,
            Object sampleTracedObject) {
        super(agent, parameters, probeIdentification, sampleTracedObject);
    }
}
