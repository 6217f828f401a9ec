package com.ca.apm.agent.extension.camel;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.ca.apm.agent.extension.camel.example.CamelExample;
import com.wily.introscope.agent.Agent;
import com.wily.introscope.agent.stat.DataAccumulator;
import java.util.Map;
import java.util.Properties;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.impl.DefaultCamelContext;

/** Starts the agent as the example does, and reads what the extension reported to it. */
public final class TestAgent {

    private TestAgent() {
    }

    /** The stand-in agent with these "name=value" agent properties, the extension's directives and its probes. */
    public static Agent start(String... properties) throws Exception {
        Properties values = new Properties();
        for (String property : properties) {
            // Splits at the first '=', so a value may itself contain '='. An argument without '='
            // throws StringIndexOutOfBoundsException.
            values.setProperty(property.substring(0, property.indexOf('=')), property.substring(property.indexOf('=') + 1));
        }
        return CamelExample.start(values);
    }

    public static DefaultCamelContext context(String name, RouteBuilder routes) throws Exception {
        DefaultCamelContext context = new DefaultCamelContext();
        context.setName(name);
        context.addRoutes(routes);
        context.start();
        return context;
    }

    /** Reports a traced method's entry and exit to the agent, as the agent's instrumentation does. */
    public static void call(Agent agent, Class<?> type, String method, String descriptor, Object self, Object... arguments) {
        // exit receives whatever enter returned, with a null result.
        agent.exit(agent.enter(type, method, descriptor, self, arguments), null);
    }

    /** The metric, once a thread of the route has reported it. */
    public static long awaitMetric(Agent agent, String name) throws InterruptedException {
        // Polls every 100 ms for about 10 s at most; if the metric is still absent, metric fails
        // and lists the names that are present.
        for (int i = 0; i < 100 && !agent.IAgent_getDataAccumulatorFactory().getMetrics().containsKey(name); i++) {
            Thread.sleep(100);
        }
        return metric(agent, name);
    }

    public static long metric(Agent agent, String name) {
        Map<String, DataAccumulator> metrics = agent.IAgent_getDataAccumulatorFactory().getMetrics();
        assertNotNull(metrics.get(name), name + " is not among " + metrics.keySet());
        return metrics.get(name).getValue();
    }
}
