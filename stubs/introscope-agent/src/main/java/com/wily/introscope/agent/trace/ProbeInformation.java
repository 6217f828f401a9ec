/* Stand-in of the Introscope agent API, written for building and running this extension here; not the real agent. */
package com.wily.introscope.agent.trace;

import com.wily.introscope.agent.IAgent;

public class ProbeInformation {
    private final ProbeIdentification probeIdentification;
    private final IAgent agent;

    public ProbeInformation(ProbeIdentification probeIdentification, IAgent agent) {
        this.probeIdentification = probeIdentification;
        this.agent = agent;
    }

    public ProbeIdentification getProbeIdentification() {
        return probeIdentification;
    }

    public IAgent getAgent() {
        return agent;
    }
}
