/*
 * Runs three Camel routes in one context under a shared test agent with Camel 3 trace support,
 * sends bodies through a producer template, and checks the metrics and transaction events the
 * agent collected. The agent, context and template are created once in start and shared by every
 * test. Metrics and events therefore build up across tests, so exact counts are used only where
 * one test alone drives a route, and lower bounds are used elsewhere.
 */
package com.ca.apm.agent.extension.camel.tracer;

import static com.ca.apm.agent.extension.camel.TestAgent.context;
import static com.ca.apm.agent.extension.camel.TestAgent.metric;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ca.apm.agent.extension.camel.TestAgent;
import com.ca.apm.agent.extension.camel.example.CamelExample.Check;
import com.ca.apm.agent.extension.camel.example.CamelExample.Stamp;
import com.ca.apm.agent.extension.camel.util.CamelUtils;
import com.wily.introscope.agent.Agent;
import com.wily.introscope.spec.server.transactiontrace.TransactionComponentData;
import java.util.Map;
import org.apache.camel.CamelContext;
import org.apache.camel.CamelExecutionException;
import org.apache.camel.Exchange;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.builder.RouteBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The Camel 3 jobs, on real Camel 3.14 routes traced through camel.pbd. */
class RoutesCamel3Test {

    private static final String PARENT = "Camel|Context|routes3|Route|parent3";
    private static final String CHILD = "Camel|Context|routes3|Route|child3";
    private static Agent agent;
    private static CamelContext context;
    private static ProducerTemplate template;

    @BeforeAll
    static void start() throws Exception {
        // The property string goes to TestAgent.start and switches on the Camel 3 tracing that
        // every test here relies on.
        agent = TestAgent.start("introscope.agent.camel.3.x.trace.support=true");
        context = context("routes3", new RouteBuilder() {
            @Override
            public void configure() {
                // parent3 passes each exchange on to child3 over direct:child, so one send to
                // direct:start runs both routes, with child3 nested inside parent3.
                from("direct:start").routeId("parent3").process(new Stamp()).to("direct:child");
                from("direct:child").routeId("child3").process(new Check());
                from("direct:single").routeId("single3").process(new Stamp());
            }
        });
        // One template serves all tests, so its producer metric counts sends from every test in
        // the class.
        template = context.createProducerTemplate();
    }

    @Test
    void versionThreeFromTheCamelPomProperties() {
        assertEquals(3, CamelUtils.getVersion());
        assertEquals("3", agent.IAgent_getIndexedProperties().getProperty("introscope.agent.camel.version"));
    }

    @Test
    void nestedRoutesReportAsChildRoutesWithTransactionEvents() {
        template.sendBody("direct:start", "hello");
        // The test expects the body fail to make child3 throw, and the failure reaches the caller
        // wrapped in CamelExecutionException.
        assertThrows(CamelExecutionException.class, () -> template.sendBody("direct:start", "fail"));

        // Zero means every started invocation of parent3 was closed again, including the failed
        // one.
        assertEquals(0, metric(agent, PARENT + ":Concurrent Invocations"));
        // Both sends count as responses of child3, the failed one too, while only the fail body
        // counts as an error.
        assertEquals(2, metric(agent, CHILD + ":Responses Per Interval"));
        assertEquals(1, metric(agent, CHILD + ":Errors Per Interval"));
        // The same counts appear again under parent3, where child3 is reported as a nested route.
        assertEquals(2, metric(agent, PARENT + "|Child Routes|child3:Responses Per Interval"));
        assertEquals(1, metric(agent, PARENT + "|Child Routes|child3:Errors Per Interval"));
        assertEquals(0, metric(agent, PARENT + "|Child Routes|child3:Concurrent Invocations"));
        assertTrue(metric(agent, CHILD + ":Average Response Time (ms)") >= 0);
        assertFalse(agent.IAgent_getDataAccumulatorFactory().getMetrics().keySet().stream().anyMatch(name -> name.contains("|ChildRoutes|")),
                "the Camel 2 pipeline and channel tracers stay out on Camel 3");

        // Events from all tests share one list, so the search keeps only child3 components that
        // carry an Error Message and takes the first one. If there is none, the assertion message
        // includes the whole event list.
        Map<String, String> failed = agent.getEvents().stream().filter(event -> event instanceof TransactionComponentData)
                .map(event -> (TransactionComponentData) event).filter(component -> component.getComponentName().equals(CHILD))
                .map(TransactionComponentData::getParameters).filter(parameters -> parameters.containsKey("Error Message"))
                .findFirst().orElseThrow(() -> new AssertionError("no transaction component of child3 in " + agent.getEvents()));
        assertEquals("Cannot process fail", failed.get("Error Message"));
        assertNotNull(failed.get("TxnTraceId"));
        assertNotNull(failed.get("CallerTxnTraceId"));
        // Distinct ids show that child3 is recorded with its own trace id, linked to a separate
        // caller rather than being the caller itself.
        assertNotEquals(failed.get("TxnTraceId"), failed.get("CallerTxnTraceId"));
    }

    @Test
    void producerTemplateReportsUnderCamelProducer() {
        template.sendBody("direct:single", "hello");

        // The check is at least one, not exactly one, because the template also sends in other
        // tests and the metric is never reset.
        assertTrue(metric(agent, "Camel|Producer|DefaultProducerTemplate:Responses Per Interval") >= 1);
        assertEquals(0, metric(agent, "Camel|Context|routes3|Route|single3:Errors Per Interval"));
    }

    @Test
    void exchangeSentAgainAfterItsRoutesEnded() {
        // One exchange object is sent twice, so the second send starts from an exchange whose
        // earlier route run has already completed.
        Exchange exchange = context.getEndpoint("direct:single").createExchange();
        exchange.getIn().setBody("hello");
        template.send("direct:single", exchange);
        template.send("direct:single", exchange);

        // No metric name may begin with null, which is the text Java gives when a null name is
        // concatenated at the front.
        assertFalse(agent.IAgent_getDataAccumulatorFactory().getMetrics().keySet().stream().anyMatch(name -> name.startsWith("null")));
        // The test expects the direct producer call of the resent exchange to be reported under
        // the route name undefined.
        assertTrue(metric(agent, "Camel|Context|routes3|Route|undefined|Processors|org.apache.camel.component.direct.DirectProducer:Responses Per Interval") >= 1);
    }
}
