/* Stand-in of the Introscope agent API, written for building and running this extension here; not the real agent. */
package com.wily.introscope.agent;

/** Hands out the agent that the host started. */
public final class AgentShim {
    private static volatile IAgent agent;

    private AgentShim() {
    }

    public static void setAgent(IAgent started) {
        agent = started;
    }

    public static IAgent getAgent() throws AgentNotAvailableException {
        if (agent == null) {
            throw new AgentNotAvailableException("no agent started");
        }
        return agent;
    }
}
