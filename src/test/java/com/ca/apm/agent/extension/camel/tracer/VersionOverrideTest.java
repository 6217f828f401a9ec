/*
 * Starts a test agent with introscope.agent.camel.version=3, then starts a bare
 * DefaultCamelContext, and expects CamelUtils to report version 3 after that start.
 */
package com.ca.apm.agent.extension.camel.tracer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ca.apm.agent.extension.camel.TestAgent;
import com.ca.apm.agent.extension.camel.util.CamelUtils;
import org.apache.camel.impl.DefaultCamelContext;
import org.junit.jupiter.api.Test;

class VersionOverrideTest {

    @Test
    void agentPropertyOverridesTheDetectedVersionWhenTheContextStarts() throws Exception {
        TestAgent.start("introscope.agent.camel.version=3");

        new DefaultCamelContext().start();

        assertEquals(3, CamelUtils.getVersion());
    }
}
