/*
 * Checks the agent's HTTP and web-service tracing by building real Jetty, CXF, Camel, HttpClient
 * and Restlet objects and passing them, through TestAgent.call, as the arguments of the traced
 * methods. The tests then read the metrics and the thread's cross-process data that the extension
 * recorded. One agent and one Camel context are created once in start() and shared by every test,
 * so each test reports under metric names that no other test in this class uses. Asynchronous CXF
 * invokers are reported three times by newThenResumed, which mimics a continuation going from new
 * to suspended to resumed. The assertions expect those three calls to add up to one response with
 * nothing left in progress.
 */
package com.ca.apm.agent.extension.camel;

import static com.ca.apm.agent.extension.camel.TestAgent.metric;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wily.introscope.agent.Agent;
import com.wily.introscope.agent.transactiontrace.SharedCrossProcessData;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import javax.servlet.http.HttpServlet;
import javax.xml.namespace.QName;
import org.apache.camel.Exchange;
import org.apache.camel.component.cxf.jaxrs.CxfRsEndpoint;
import org.apache.camel.component.cxf.jaxrs.CxfRsInvoker;
import org.apache.camel.component.http.HttpProducer;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.cxf.BusFactory;
import org.apache.cxf.continuations.Continuation;
import org.apache.cxf.endpoint.ClientCallback;
import org.apache.cxf.endpoint.ClientImpl;
import org.apache.cxf.endpoint.EndpointImpl;
import org.apache.cxf.message.ExchangeImpl;
import org.apache.cxf.message.Message;
import org.apache.cxf.message.MessageImpl;
import org.apache.cxf.service.ServiceImpl;
import org.apache.cxf.service.model.BindingInfo;
import org.apache.cxf.service.model.BindingOperationInfo;
import org.apache.cxf.service.model.EndpointInfo;
import org.apache.cxf.service.model.InterfaceInfo;
import org.apache.cxf.service.model.ServiceInfo;
import org.eclipse.jetty.io.ByteArrayEndPoint;
import org.eclipse.jetty.server.AbstractHttpConnection;
import org.eclipse.jetty.server.BlockingHttpConnection;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;

/** The HTTP and web-service jobs, on real Jetty 8, CXF and Camel objects handed to the tracers of camel.pbd. */
class HttpAndWebServicesTest {

    /**
     * The namespace of the service, interface and operation names. The asserted metric names show
     * it with its colon replaced by an underscore ("http_//example.com/orders").
     * WebServicesCamel3Test also uses it through cxfExchange.
     */
    static final String NS = "http://example.com/orders";
    /**
     * Shared by all tests, so a test that reported under another test's metric name would change
     * that test's expected count.
     */
    private static Agent agent;
    private static DefaultCamelContext camel;

    @BeforeAll
    static void start() throws Exception {
        // No properties are passed, so the extension runs with its defaults.
        agent = TestAgent.start();
        // This context is never started in this file; it only creates the endpoints and exchanges
        // that the CXF tests hand to the tracers.
        camel = new DefaultCamelContext();
    }

    /** A CXF continuation, kept as the HTTP transport keeps it: new, then suspended, then resumed. */
    static final class TransportContinuation implements Continuation {
        /**
         * Starts out true and stays true until suspend, so the first call of newThenResumed sees a
         * new continuation. reset sets it back to true.
         */
        private boolean isNew = true;
        private boolean pending;
        private boolean resumed;
        private Object object;

        /**
         * Ignores the timeout and always reports success. Afterwards the continuation is neither
         * new nor resumed, only pending.
         */
        @Override
        public boolean suspend(long timeout) {
            isNew = false;
            pending = true;
            return true;
        }

        @Override
        public void resume() {
            pending = false;
            resumed = true;
        }

        /**
         * Returns all three flags to their initial state: new, not pending, not resumed.
         */
        @Override
        public void reset() {
            isNew = true;
            pending = false;
            resumed = false;
        }

        @Override
        public boolean isNew() {
            return isNew;
        }

        @Override
        public boolean isPending() {
            return pending;
        }

        @Override
        public boolean isResumed() {
            return resumed;
        }

        /**
         * A timed-out continuation is never presented to the traced code.
         */
        @Override
        public boolean isTimeout() {
            return false;
        }

        @Override
        public boolean isReadyForWrite() {
            return true;
        }

        /**
         * Stays null until newThenResumed stores the Camel exchange just before resuming, so only
         * the third reported call sees it here.
         */
        @Override
        public Object getObject() {
            return object;
        }

        @Override
        public void setObject(Object object) {
            this.object = object;
        }
    }

    /**
     * Shorthand that binds the agent shared by this class.
     */
    private static void call(Class<?> type, String method, String descriptor, Object self, Object... arguments) {
        TestAgent.call(agent, type, method, descriptor, self, arguments);
    }

    /**
     * Builds the smallest CXF exchange that carries an operation: a service named OrderService in
     * NS, bound to the WSDL SOAP namespace, with the given operation on interface Orders. The
     * operation is stored under the BindingOperationInfo class key. The exchange has no messages
     * or endpoint; WebServicesCamel3Test adds a Binding to it.
     */
    static ExchangeImpl cxfExchange(String operation) {
        ServiceInfo service = new ServiceInfo();
        service.setName(new QName(NS, "OrderService"));
        BindingInfo binding = new BindingInfo(service, "http://schemas.xmlsoap.org/wsdl/soap/");
        ExchangeImpl exchange = new ExchangeImpl();
        exchange.put(BindingOperationInfo.class,
                new BindingOperationInfo(binding, new InterfaceInfo(service, new QName(NS, "Orders")).addOperation(new QName(NS, operation))));
        return exchange;
    }

    /** Reports a continuation's first call, then its resumed call carrying the Camel exchange. */
    static void newThenResumed(Agent agent, Class<?> type, String method, String descriptor, Object self, Object[] arguments,
            Exchange camelExchange) {
        // Picks the continuation by arity. CxfRsInvoker.asyncInvoke takes six arguments with the
        // continuation at index 4, and the web-service invoker takes two with it at index 1. For
        // example, a length of 6 selects index 4 and a length of 2 selects index 1.
        TransportContinuation continuation = (TransportContinuation) arguments[arguments.length > 2 ? 4 : 1];
        // First report: the continuation is new, not pending, and has no object.
        TestAgent.call(agent, type, method, descriptor, self, arguments);
        continuation.suspend(0);
        // Second report: the continuation is pending, neither new nor resumed.
        TestAgent.call(agent, type, method, descriptor, self, arguments);
        continuation.setObject(camelExchange);
        continuation.resume();
        // Third report: the continuation is resumed and holds the Camel exchange. By then the
        // three calls must leave one response and zero concurrent invocations.
        TestAgent.call(agent, type, method, descriptor, self, arguments);
    }

    @Test
    void jettyCorIdHeaderBecomesTheThreadsCorrelationId() {
        // The endpoint holds no bytes, so the request carries no headers until the test adds CorID
        // below.
        AbstractHttpConnection connection = new BlockingHttpConnection(new SelectChannelConnector(), new ByteArrayEndPoint(), new Server());
        // JVM descriptor of service(HttpServletRequest, HttpServletResponse) returning void.
        String service = "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V";
        // An empty anonymous subclass is enough, because HttpServlet is abstract and its service
        // method is only reported to the agent, never run.
        HttpServlet servlet = new HttpServlet() {
        };

        // Without a CorID header, the servlet call must leave the thread's correlation ID as it
        // was.
        String before = SharedCrossProcessData.current().getCorrelationID();
        call(HttpServlet.class, "service", service, servlet, connection.getRequest(), null);
        assertEquals(before, SharedCrossProcessData.current().getCorrelationID());
        // The part before the comma becomes the correlation ID. The "CamelParentRouteId=upstream"
        // pair after it becomes an incoming string parameter.
        connection.getRequestFields().add("CorID", "jetty-id,CamelParentRouteId=upstream");
        call(HttpServlet.class, "service", service, servlet, connection.getRequest(), null);

        assertEquals("jetty-id", SharedCrossProcessData.current().getCorrelationID());
        assertEquals("upstream", SharedCrossProcessData.current().getStringParamIn("CamelParentRouteId"));
    }

    @Test
    void cxfRestFrontendStartsOnNewAndFinishesOnResumedContinuation() throws Exception {
        ExchangeImpl cxfExchange = new ExchangeImpl();
        Message in = new MessageImpl();
        // The frontend metric is named after this request URI:
        // "Frontends|Apps|Default|URLs|/orders/7".
        in.put("org.apache.cxf.request.uri", "/orders/7");
        cxfExchange.setInMessage(in);
        CxfRsEndpoint endpoint = new CxfRsEndpoint();
        endpoint.setCamelContext(camel);
        Exchange camelExchange = camel.getEndpoint("direct:rest").createExchange();
        // After the resumed call, this exchange property is what the thread's correlation ID is
        // expected to be.
        camelExchange.setProperty("CorID", "rest-id");
        // JVM descriptor of the six-argument asyncInvoke; the Continuation is the fifth argument,
        // index 4.
        String asyncInvoke = "(Lorg/apache/cxf/message/Exchange;Ljava/lang/Object;Ljava/lang/reflect/Method;[Ljava/lang/Object;"
                + "Lorg/apache/cxf/continuations/Continuation;Ljava/lang/Object;)Ljava/lang/Object;";

        newThenResumed(agent, CxfRsInvoker.class, "asyncInvoke", asyncInvoke, new CxfRsInvoker(endpoint, null),
                new Object[] {cxfExchange, null, null, null, new TransportContinuation(), null}, camelExchange);

        String frontend = "Frontends|Apps|Default|URLs|/orders/7";
        // Zero concurrent invocations with one response shows that three reports of one request
        // were counted as a single completed call.
        assertEquals(0, metric(agent, frontend + ":Concurrent Invocations"));
        assertEquals(1, metric(agent, frontend + ":Responses Per Interval"));
        assertEquals("rest-id", SharedCrossProcessData.current().getCorrelationID());

        // Reported with no receiver object. The backend metric is named by the URL path alone,
        // "/orders/7", without host or port.
        call(HttpProducer.class, "executeMethod", "(Lorg/apache/commons/httpclient/HttpMethod;)I", null, new GetMethod("http://localhost:8080/orders/7"));
        assertEquals(1, metric(agent, "Backends|HTTP|/orders/7:Responses Per Interval"));
    }

    /** Reports the asynchronous web-service invoker's calls for one operation, carrying the Camel exchange. */
    static void invokeWebService(Agent agent, ExchangeImpl cxfExchange, Exchange camelExchange) throws Exception {
        // The invoker is a nested class, so it is looked up by its binary name containing "$". Its
        // asyncInvoke takes the CXF exchange and the continuation.
        newThenResumed(agent, Class.forName("org.apache.camel.component.cxf.CxfConsumer$CxfConsumerInvoker"), "asyncInvoke",
                "(Lorg/apache/cxf/message/Exchange;Lorg/apache/cxf/continuations/Continuation;)Ljava/lang/Object;", null,
                new Object[] {cxfExchange, new TransportContinuation()}, camelExchange);
    }

    @Test
    void asyncWebServiceServerTimesTheExchangeFromItsCreation() throws Exception {
        Exchange camelExchange = camel.getEndpoint("direct:ws").createExchange();
        // set as the consumer's unit of work sets it on Camel 2
        camelExchange.setProperty(Exchange.CREATED_TIMESTAMP, new Date(System.currentTimeMillis() - 50));

        // The operation name placeOrder becomes the last segment of the server metric name.
        invokeWebService(agent, cxfExchange("placeOrder"), camelExchange);

        String server = "WebServices|Server|http_//example.com/orders|placeOrder";
        assertEquals(0, metric(agent, server + ":Concurrent Invocations"));
        // At least 50 ms can only come from the created timestamp set above, because the three
        // reports run back to back.
        assertTrue(metric(agent, server + ":Average Response Time (ms)") >= 50);
        assertEquals(1, metric(agent, server + ":Responses Per Interval"));
        // The Request and Reply sub-components, and one with an empty name ("|:"), each count the
        // single response.
        assertEquals(1, metric(agent, server + "|Request:Responses Per Interval"));
        assertEquals(1, metric(agent, server + "|Reply:Responses Per Interval"));
        assertEquals(1, metric(agent, server + "|:Responses Per Interval"));
    }

    @Test
    void webServiceClientMarksTheRequestContextAndNamesTheCall() throws Exception {
        // The tracer looks for the request context inside the message's invocation context, under
        // the key "RequestContext".
        Map<String, Object> requestContext = new HashMap<>();
        Map<String, Object> invocationContext = new HashMap<>();
        invocationContext.put("RequestContext", requestContext);
        Message message = new MessageImpl();
        message.put(Message.INVOCATION_CONTEXT, invocationContext);
        String setContext = "(Ljava/util/Map;Lorg/apache/cxf/message/Message;)V";

        // This message has no invocation context, so the request context must stay unmarked.
        call(ClientImpl.class, "setContext", setContext, null, requestContext, new MessageImpl());
        assertFalse(requestContext.containsKey("com.wily.ws.status"));
        call(ClientImpl.class, "setContext", setContext, null, requestContext, message);
        assertEquals("NEW", requestContext.get("com.wily.ws.status"));
        // The start time is a millisecond clock value taken no later than this check.
        assertTrue((Long) requestContext.get("com.wily.ws.starttime") <= System.currentTimeMillis());

        ServiceInfo serviceInfo = new ServiceInfo();
        serviceInfo.setName(new QName(NS, "OrderService"));
        // A client on the OrderService service info. Its namespace and service name appear in the
        // client metric names below.
        ClientImpl client = new ClientImpl(BusFactory.newInstance().createBus(),
                new EndpointImpl(null, new ServiceImpl(serviceInfo), new EndpointInfo(serviceInfo, "http://schemas.xmlsoap.org/soap/http")));
        String doInvoke = "(Lorg/apache/cxf/endpoint/ClientCallback;Lorg/apache/cxf/service/model/BindingOperationInfo;[Ljava/lang/Object;"
                + "Ljava/util/Map;Lorg/apache/cxf/message/Exchange;)[Ljava/lang/Object;";
        // A null ClientCallback is reported as a Sync call. The call at 354, which passes a
        // callback, is reported as Async.
        call(ClientImpl.class, "doInvoke", doInvoke, client, null, null, null, null, null);
        call(ClientImpl.class, "doInvoke", doInvoke, client, new ClientCallback(), null, null, null, null);

        assertEquals(1, metric(agent, "WebServices|Client|http_//example.com/orders|OrderService|Sync:Responses Per Interval"));
        assertEquals(1, metric(agent, "WebServices|Client|http_//example.com/orders|OrderService|Async:Responses Per Interval"));
    }

    @Test
    void restletRequestsReportUnderTheirUrlLessTheHost() {
        // An empty handle is enough, because the method is only reported to the agent.
        Restlet restlet = new Restlet() {
            @Override
            public void handle(Request request, Response response) {
            }
        };

        // The URL has host, port and query. The metric keeps path and query
        // ("/orders/7?expand=items") and drops "localhost:8182".
        call(Restlet.class, "handle", "(Lorg/restlet/Request;Lorg/restlet/Response;)V", restlet,
                new Request("http://localhost:8182/orders/7?expand=items"), new Response());

        assertEquals(1, metric(agent, "Restlet|/orders/7?expand=items:Responses Per Interval"));
    }
}
