/*
 * Reads an inbound "CorID" HTTP header from a Jetty request by reflection and, when it is present
 * and not empty, builds a CorrelationId from it. The path goes from the request's _connection
 * field, to the _requestFields field declared on AbstractHttpConnection, to
 * getStringField("CorID"). A null request, connection or field set ends the path quietly, and any
 * exception is logged and not rethrown; finishTrace does nothing.
 */
package com.ca.apm.agent.extension.camel.correlation;

import com.ca.apm.agent.extension.camel.util.CamelUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.transactiontrace.CorrelationId;
import com.wily.introscope.agent.util.ReflectionUtils;
import com.wily.util.properties.AttributeListing;

public class JettyHttpInboundCorrelationTracer extends ASingleInstanceTracerFactory {

    private static final String ABSTRACT_HTTP_CONNECTION_CLASS = "org.eclipse.jetty.server.AbstractHttpConnection";
    private static final String CONNECTION_FIELD = "_connection";
    private static final String REQUEST_FIELDS = "_requestFields";

    public JettyHttpInboundCorrelationTracer(IAgent iAgent, AttributeListing attributeListing, ProbeIdentification probeIdentification, Object obj) {
        super(iAgent, attributeListing, probeIdentification, obj);

    }

    @Override
    public void ITracer_startTrace(int i, InvocationData invocationData) {

        try {
            Object httpServletRequest = invocationData.getInvocationParameterAsObject(0);
            // A null request leaves connection null, so the block below is skipped.
            Object connection = (httpServletRequest != null) ? ReflectionUtils.getFieldValueOfObject(httpServletRequest.getClass(), httpServletRequest, CONNECTION_FIELD) : null;
            if (connection != null) {
                // The class is resolved through the connection's own class loader so that the
                // lookup sees the same Jetty classes as the connection; passing false skips static
                // initialization. _requestFields is then read as declared on that class.
                Class<?> abstractHttpConnectionClass = Class.forName(ABSTRACT_HTTP_CONNECTION_CLASS, false, connection.getClass().getClassLoader());
                Object requestFields = ReflectionUtils.getFieldValueOfObject(abstractHttpConnectionClass, connection, REQUEST_FIELDS);
                if (requestFields != null) {
                    Object header = ReflectionUtils.invokeMethodOnObject(requestFields, "getStringField", new Class[]{String.class}, new Object[]{"CorID"});
                    // A missing header and an empty one are both treated as "no correlation id".
                    if (header != null && !header.equals("")) {
                        new CorrelationId(header.toString());
                    }
                }
            }
        } catch (Exception e) {
            CamelUtils.getLogger().error(CamelUtils.getModule(), "HTTPInboundCorrelationTracer:Error reading HTTP correlation information " + e.getMessage());
            CamelUtils.getLogger().debug(e);
        }
    }

    @Override
    public void ITracer_finishTrace(int i, InvocationData invocationData) {

    }

    @Override
    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return ReentrancyLevel.kNone;
    }

    @Override
    public boolean ITracerFactory_isShutoff() {
        return false;
    }
}
