/*
 * Checks that name clamps cap how many distinct context, route and processor names get their own
 * metrics. With every clamp at 1, the first context sets up and runs one route and keeps its own
 * names. The second context's names go under DefaultContext, DefaultRoute and DefaultProcess.
 */
package com.ca.apm.agent.extension.camel.formatter;

import static com.ca.apm.agent.extension.camel.TestAgent.context;
import static com.ca.apm.agent.extension.camel.TestAgent.metric;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ca.apm.agent.extension.camel.TestAgent;
import com.ca.apm.agent.extension.camel.example.CamelExample.Stamp;
import com.wily.introscope.agent.Agent;
import java.util.Set;
import org.apache.camel.builder.RouteBuilder;
import org.junit.jupiter.api.Test;

class NameClampTest {

    @Test
    void namesPastTheClampReportUnderDefaults() throws Exception {
        // A clamp of 1 leaves room for one context name, one route name and one process label.
        Agent agent = TestAgent.start("introscope.agent.apachecamel.route.clamp=1", "introscope.agent.apachecamel.context.clamp=1",
                "introscope.agent.apachecamel.processlabel.clamp=1");
        // The order matters: "first" is created and sent through before "second", so "first" takes
        // the single slot of each clamp.
        for (String name : new String[] {"first", "second"}) {
            context(name, new RouteBuilder() {
                @Override
                public void configure() {
                    from("direct:" + name).routeId(name).process(new Stamp());
                }
            }).createProducerTemplate().sendBody("direct:" + name, "hello");
        }

        Set<String> names = agent.IAgent_getDataAccumulatorFactory().getMetrics().keySet();
        // Every assertion passes the full set of metric names as its failure message.
        assertTrue(metric(agent, "Camel|Context|first|Route|first:Responses Per Interval") >= 1, names.toString());
        assertTrue(names.stream().anyMatch(name -> name.startsWith("Camel|Context|DefaultContext|")), names.toString());
        assertTrue(names.stream().anyMatch(name -> name.contains("|Route|DefaultRoute")), names.toString());
        assertTrue(names.stream().anyMatch(name -> name.contains("|Processors|DefaultProcess")), names.toString());
    }
}
