/*
 * Runs real Camel 2 routes, in one started context named "routes2", through an agent whose
 * processors are filtered by name and by function. The tests then check the metrics, events and
 * cross-process data the extension records. The agent, context and template are built once and
 * shared, so most tests use their own route; the sink route is shared, which is why its endpoint
 * count is checked with at least one. Seda and file consumers report on other threads, so those
 * tests wait with awaitMetric.
 */
package com.ca.apm.agent.extension.camel.tracer;

import static com.ca.apm.agent.extension.camel.TestAgent.awaitMetric;
import static com.ca.apm.agent.extension.camel.TestAgent.context;
import static com.ca.apm.agent.extension.camel.TestAgent.metric;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ca.apm.agent.extension.camel.TestAgent;
import com.ca.apm.agent.extension.camel.example.CamelExample.Check;
import com.ca.apm.agent.extension.camel.example.CamelExample.Stamp;
import com.ca.apm.agent.extension.camel.formatter.CamelNameFormatter;
import com.ca.apm.agent.extension.camel.util.CamelUtils;
import com.ca.apm.agent.extension.camel.util.RouteInfo;
import com.ca.apm.agent.extension.camel.util.RouteNodeLinkedList;
import com.wily.introscope.agent.Agent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.hc2.ErrorSnapshot;
import com.wily.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.wily.introscope.spec.server.transactiontrace.TransactionComponentData;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.apache.camel.CamelExecutionException;
import org.apache.camel.Exchange;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.builder.RouteBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The Camel 2 jobs, on real Camel 2.25 routes traced through camel.pbd. */
class Camel2RoutesTest {

    private static Agent agent;
    private static ProducerTemplate template;
    /**
     * Filled by the seda consumer thread. Only one test sends to seda, so its value is at index 0.
     */
    private static final List<Object> sedaCorIds = new ArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        // By name, ".*Stamp" drops every Stamp processor's metrics. By function, ".*Check" keeps
        // Check's metric under its class name but leaves the {processFunction} part of a name
        // empty. "NoSuchProcessor.*" matches nothing.
        agent = TestAgent.start("introscope.agent.camel.processor.name.exclude.list=.*Stamp",
                "introscope.agent.camel.processor.function.exclude.list=NoSuchProcessor.*,.*Check");
        template = context("routes2", new RouteBuilder() {
            @Override
            public void configure() {
                from("direct:start").routeId("parent").process(new Stamp()).to("direct:child");
                from("direct:child").routeId("child").process(new Check());
                // With waitForTaskToComplete=Always, the sender waits for the seda consumer. The
                // seda child's route metric is still awaited, because it is reported from the
                // consumer's thread.
                from("direct:async").routeId("asyncParent").to("seda:async?waitForTaskToComplete=Always");
                from("seda:async").routeId("sedaChild").process(exchange -> sedaCorIds.add(exchange.getProperty("CorID")));
                // Runs Stamp (excluded by name), then Check (excluded by function), then sends to
                // the sink route.
                from("direct:procs").routeId("procs").process(new Stamp()).process(new Check()).to("direct:sink");
                from("direct:sink").routeId("sink").process(new Stamp());
                from("direct:failing").routeId("failing").process(new Check());
                // Polls target/camel-files. With noop=true the file is left in place, so this
                // route is fed the file placed by fileConsumersReportUnderTheirPath.
                from("file:target/camel-files?noop=true").routeId("files").to("direct:sink");
            }
        }).createProducerTemplate();
    }

    @Test
    void versionTwoWithoutCamel3PomProperties() {
        // No Camel 3 is detected, so the version is 2. It is also published to the agent as the
        // property "introscope.agent.camel.version".
        assertEquals(2, CamelUtils.getVersion());
        assertEquals("2", agent.IAgent_getIndexedProperties().getProperty("introscope.agent.camel.version"));
    }

    @Test
    void routesReportThroughPipelineAndChannelWithTheirChildRoutes() {
        template.sendBody("direct:start", "hello");

        assertEquals(1, metric(agent, "Camel|Context|routes2|Route|parent:Responses Per Interval"));
        assertEquals(0, metric(agent, "Camel|Context|routes2|Route|parent:Concurrent Invocations"));
        assertEquals(1, metric(agent, "Camel|Context|routes2|Route|child:Responses Per Interval"));
        // The child route reached through direct:child is listed under the parent route's
        // ChildRoutes.
        String child = "Camel|Context|routes2|Route|parent|ChildRoutes|child";
        assertEquals(1, metric(agent, child + ":Route Invocation Count"));
        assertTrue(metric(agent, child + ":Route Processing Time (ms)") >= 0);
        long percentage = metric(agent, child + ":Route Net Processing Time %");
        assertTrue(percentage >= 0 && percentage <= 100, "percentage " + percentage);
        // At least one transaction component must carry parent as its start route and end in
        // "Pipeline.process".
        assertTrue(agent.getEvents().stream().anyMatch(event -> event instanceof TransactionComponentData
                && "parent".equals(((TransactionComponentData) event).getParameters().get("ATTR_Start RouteId"))
                && ((TransactionComponentData) event).getComponentName().endsWith("Pipeline.process")));
    }

    @Test
    void processorsReportUnderLabelAndFunctionUnlessExcluded() {
        template.sendBody("direct:procs", "hello");

        String processors = "Camel|Context|routes2|Route|procs|Processors|";
        // The send processor is named with its endpoint URI, whose colon is replaced by an
        // underscore.
        assertEquals(1, metric(agent, processors + "SendProcessor|direct_//sink:Responses Per Interval"));
        assertEquals(1, metric(agent, processors + Check.class.getName() + ":Responses Per Interval"));
        // At least one, because the file route also sends to direct:sink.
        assertTrue(metric(agent, "Camel|Context|routes2|Endpoints|direct_//sink:Responses Per Interval") >= 1);
        // Stamp was excluded by name and must leave no metric. No metric name may start with
        // "null".
        assertFalse(agent.IAgent_getDataAccumulatorFactory().getMetrics().keySet().stream()
                .anyMatch(name -> name.contains("Stamp") || name.startsWith("null")));
        // With Check excluded by function, {processFunction} formats to nothing and its separator
        // goes with it. For example, "Processors|{processFunction}|Calls" becomes
        // "Processors|Calls".
        assertEquals("Processors|Calls", new CamelNameFormatter(agent)
                .INameFormatter_format("Processors|{processFunction}|Calls", new InvocationData(null, new Check(), new Object[0])));
    }

    @Test
    void routeGraphTailFollowsRoutesAddedAfterItWasRead() {
        RouteNodeLinkedList routes = new RouteNodeLinkedList();
        RouteInfo parent = new RouteInfo();
        routes.addNode(parent);
        routes.push(parent);
        // Right after push, the tail is the pushed parent.
        assertSame(parent, routes.getTail());
        RouteInfo child = new RouteInfo();
        routes.addNode(child);

        // The child added after the tail was read becomes the tail, so the tail follows the list
        // rather than the last push.
        assertSame(child, routes.getTail());
    }

    @Test
    void failingRouteReportsErrorsAndSnapshots() {
        // A body without "fail" passes Check, so no error metric may exist yet.
        template.sendBody("direct:failing", "hello");
        assertFalse(agent.IAgent_getDataAccumulatorFactory().getMetrics().containsKey("Camel|Context|routes2|Route|failing:Errors Per Interval"));
        // The body "fail" makes Check throw, and the template wraps the exception.
        assertThrows(CamelExecutionException.class, () -> template.sendBody("direct:failing", "fail"));

        // Exactly one error and one route-level snapshot, from the single failing send.
        assertEquals(1, metric(agent, "Camel|Context|routes2|Route|failing:Errors Per Interval"));
        assertEquals(1, agent.getEvents().stream()
                .filter(event -> event.toString().startsWith("Error snapshot Camel|Context|routes2|Route|failing:")).count());
        ErrorSnapshot routeError = snapshot("Camel|Context|routes2|Route|failing");
        assertEquals("java.lang.IllegalArgumentException: Cannot process fail", routeError.getMessage());
        assertEquals("failing", routeError.getParameters().get("RouteId"));
        // The processor gets its own snapshot, named under the route's Processors, with the
        // processor's class name as ProcessName.
        ErrorSnapshot processorError = snapshot("Camel|Context|routes2|Route|failing|Processors|" + Check.class.getName());
        assertEquals(Check.class.getName(), processorError.getParameters().get("ProcessName"));
    }

    @Test
    void exchangeWithoutCorIdGetsOneAndTheStartRouteGoesOut() {
        // This exchange has no CorID, so the extension puts one on it. That same ID becomes the
        // thread's correlation ID, and the start route and application key go into the outgoing
        // parameters.
        Exchange exchange = template.send("direct:sink", e -> e.getIn().setBody("hello"));

        String corId = (String) exchange.getProperty("CorID");
        assertNotNull(corId);
        assertEquals(corId, SharedCrossProcessData.current().getCorrelationID());
        Map<String, String> out = SharedCrossProcessData.current().getParamsOut();
        assertEquals("sink", out.get("CamelParentRouteId"));
        assertEquals("Default", out.get("applicationKey"));
    }

    @Test
    void exchangeWithCorIdAdoptsItAndSedaConsumersGetItRestamped() throws Exception {
        template.send("direct:async", e -> {
            e.getIn().setBody("hello");
            // Only the part before the comma, "upstream-id", is adopted as the correlation ID.
            e.setProperty("CorID", "upstream-id,hop=1");
        });

        assertEquals("upstream-id", SharedCrossProcessData.current().getCorrelationID());
        // The seda consumer sees the CorID property as "upstream-id", without the ",hop=1" part.
        assertEquals("upstream-id", sedaCorIds.get(0));
        String sedaChild = "Camel|Context|routes2|Route|asyncParent|ChildRoutes|sedaChild";
        assertEquals(1, awaitMetric(agent, sedaChild + ":Route Invocation Count"));
    }

    @Test
    void fileConsumersReportUnderTheirPath() throws Exception {
        Files.createDirectories(Paths.get("target/camel-files"));
        // The file route picks this up on its next poll. awaitMetric waits up to 100 polls of 100
        // ms for the metric to appear.
        Files.write(Paths.get("target/camel-files/order.txt"), "hello".getBytes());

        // The metric is named by the directory path under "Camel|File Consumers|FileCosnumer".
        assertEquals(1, awaitMetric(agent, "Camel|File Consumers|FileCosnumer|target/camel-files:Responses Per Interval"));
        assertTrue(agent.getEvents().stream().anyMatch(event -> event instanceof TransactionComponentData
                && "files".equals(((TransactionComponentData) event).getParameters().get("ATTR_Start RouteId"))
                && "FileCosnumer".equals(((TransactionComponentData) event).getParameters().get("applicationKey"))), agent.getEvents().toString());
    }

    /**
     * Finds the first error snapshot whose text starts with "Error snapshot ", the component and a
     * colon. The colon keeps the route name from also matching the processor's longer name under
     * it. If none is found, it fails and lists all events.
     */
    private static ErrorSnapshot snapshot(String component) {
        return (ErrorSnapshot) agent.getEvents().stream()
                .filter(event -> event instanceof ErrorSnapshot && event.toString().startsWith("Error snapshot " + component + ":"))
                .findFirst().orElseThrow(() -> new AssertionError("no error snapshot of " + component + " in " + agent.getEvents()));
    }
}
