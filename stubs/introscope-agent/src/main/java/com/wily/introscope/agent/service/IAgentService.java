/* Stand-in of the Introscope agent API, written for building and running this extension here; not the real agent. */
package com.wily.introscope.agent.service;

import com.wily.introscope.agent.IAgent;

import java.util.Map;

public interface IAgentService {
    int IAgentService_getServiceVersion();

    void IAgentService_startService(IAgent agent, Map parameters) throws Exception;
}
