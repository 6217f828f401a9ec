/*
 * Checks that starting the service reads the processor exclude lists and the three name clamps
 * from the agent's properties into CamelAgentService's static getters. It also checks that
 * starting twice on the same agent leaves the configuration registrations at five.
 */
package com.ca.apm.agent.extension.camel.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wily.introscope.agent.Agent;
import java.util.Collections;
import java.util.Properties;
import org.junit.jupiter.api.Test;

class CamelAgentServiceTest {

    @Test
    void startServiceAppliesTheAgentPropertiesOnce() throws Exception {
        Properties properties = new Properties();
        // A comma-separated list with a space after the comma. The assertion below expects the
        // entries "SendProcessor.*" and "Pipeline.*" separately.
        properties.setProperty("introscope.agent.camel.processor.name.exclude.list", "SendProcessor.*, Pipeline.*");
        properties.setProperty("introscope.agent.camel.processor.function.exclude.list", "ChoiceProcessor.*");
        properties.setProperty("introscope.agent.apachecamel.route.clamp", "3");
        properties.setProperty("introscope.agent.apachecamel.context.clamp", "4");
        properties.setProperty("introscope.agent.apachecamel.processlabel.clamp", "5");
        Agent agent = new Agent(properties);

        new CamelAgentService().IAgentService_startService(agent, Collections.emptyMap());
        new CamelAgentService().IAgentService_startService(agent, Collections.emptyMap());

        // "CamelInternalProcessor.*" is expected even though no property names it, so the service
        // adds it to the configured entries.
        assertTrue(CamelAgentService.getExcludedProcessorList().containsAll(java.util.Arrays.asList("SendProcessor.*", "Pipeline.*", "CamelInternalProcessor.*")));
        assertTrue(CamelAgentService.getExcludedProcessorFunctionList().contains("ChoiceProcessor.*"));
        assertEquals(3, CamelAgentService.getCamelRouteNamesClamp());
        assertEquals(4, CamelAgentService.getCamelContextNamesClamp());
        assertEquals(5, CamelAgentService.getCamelProcessNamesClamp());
        // Two starts leave 5 registrations, the same number as the properties set above.
        assertEquals(5, agent.IAgent_getConfigurationManager().getRegistered().size());
    }
}
