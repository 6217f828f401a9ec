/*
 * Checks the asynchronous web-service server when the CXF exchange also carries a SOAP Binding.
 * The metric is then named after the service as "{namespace}OrderService", not the namespace
 * alone, and timing starts when the Camel exchange was created. It starts its own agent and its
 * own started context, and reuses the CXF helpers of HttpAndWebServicesTest.
 */
package com.ca.apm.agent.extension.camel;

import static com.ca.apm.agent.extension.camel.TestAgent.metric;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wily.introscope.agent.Agent;
import org.apache.camel.Exchange;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.cxf.binding.Binding;
import org.apache.cxf.binding.soap.SoapBinding;
import org.apache.cxf.message.ExchangeImpl;
import org.apache.cxf.service.model.BindingOperationInfo;
import org.junit.jupiter.api.Test;

class WebServicesCamel3Test {

    @Test
    void asyncWebServiceServerNamesTheBindingServiceAndTimesFromTheCreatedTime() throws Exception {
        Agent agent = TestAgent.start();
        DefaultCamelContext camel = new DefaultCamelContext();
        camel.start();
        Exchange camelExchange = camel.getEndpoint("direct:ws").createExchange();
        ExchangeImpl cxfExchange = HttpAndWebServicesTest.cxfExchange("placeOrder");
        // Wraps the BindingInfo that cxfExchange stored with the operation, and keeps it under the
        // Binding class key.
        cxfExchange.put(Binding.class, new SoapBinding(cxfExchange.get(BindingOperationInfo.class).getBinding()));
        // No created-timestamp property is set, unlike the Camel 2 test. So a response time of at
        // least 50 ms must come from this pause after the exchange was created.
        Thread.sleep(50);

        HttpAndWebServicesTest.invokeWebService(agent, cxfExchange, camelExchange);

        String server = "WebServices|Server|{http_//example.com/orders}OrderService|placeOrder";
        assertEquals(0, metric(agent, server + ":Concurrent Invocations"));
        assertTrue(metric(agent, server + ":Average Response Time (ms)") >= 50);
        assertEquals(1, metric(agent, server + ":Responses Per Interval"));
    }
}
