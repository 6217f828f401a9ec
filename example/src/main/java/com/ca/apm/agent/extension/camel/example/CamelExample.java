package com.ca.apm.agent.extension.camel.example;

import com.ca.apm.agent.extension.camel.service.CamelAgentService;
import com.wily.introscope.agent.Agent;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;
import org.apache.camel.CamelExecutionException;
import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.impl.DefaultCamelContext;

/**
 * Starts the stand-in agent with the agent properties file given first, loads the extension's directives, starts
 * its service and runs a Camel context whose parent route calls a child route; each further argument is sent as
 * a message body, and a body containing "fail" makes the child route throw. Prints the metrics and events.
 */
public final class CamelExample {

    private CamelExample() {
    }

    public static void main(String[] args) throws Exception {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(args[0])) {
            properties.load(in);
        }
        Agent agent = start(properties);
        DefaultCamelContext context = new DefaultCamelContext();
        context.setName("exampleContext");
        context.addRoutes(new RouteBuilder() {
            @Override
            public void configure() {
                from("direct:start").routeId("parentRoute").process(new Stamp()).to("direct:child");
                from("direct:child").routeId("childRoute").process(new Check());
            }
        });
        context.start();
        ProducerTemplate template = context.createProducerTemplate();
        for (int i = 1; i < args.length; i++) {
            try {
                template.sendBody("direct:start", args[i]);
            } catch (CamelExecutionException e) {
                System.out.println("Body " + args[i] + " failed: " + e.getCause());
            }
        }
        context.stop();
        agent.print(System.out);
    }

    /** The agent's part: the stand-in agent with the extension's directives, its service started and its probes in place. */
    public static Agent start(Properties properties) throws Exception {
        Agent agent = new Agent(properties);
        try (InputStream directives = CamelAgentService.class.getResourceAsStream("/camel.pbd")) {
            agent.loadDirectives(directives);
        }
        new CamelAgentService().IAgentService_startService(agent, new HashMap<String, Object>());
        ProbeInstaller.install(agent);
        return agent;
    }

    /** Marks the message as seen by the parent route. */
    public static final class Stamp implements Processor {
        @Override
        public void process(Exchange exchange) {
            exchange.getIn().setHeader("stamped", Boolean.TRUE);
        }
    }

    /** Rejects a body that asks to fail. */
    public static final class Check implements Processor {
        @Override
        public void process(Exchange exchange) {
            String body = exchange.getIn().getBody(String.class);
            if (body.contains("fail")) {
                throw new IllegalArgumentException("Cannot process " + body);
            }
        }
    }
}
