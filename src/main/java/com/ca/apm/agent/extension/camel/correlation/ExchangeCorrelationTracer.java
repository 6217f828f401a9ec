/*
 * Makes sure each Camel exchange passed as the first argument of the probed method carries a
 * correlation string in its CorID property, and seeds the shared cross-process data when it
 * creates that string. On first sight (no CorID yet), startTrace stores a new stripped outgoing
 * id, then records the start route id and the application name as outgoing cross-process
 * parameters, or copies incoming ones onto the exchange's route object. When CorID is already set
 * and differs from the cached correlation id, the value is rewritten in stripped header form, but
 * only for Seda or Vm endpoints. finishTrace does nothing, and every failure is logged and not
 * rethrown.
 */
package com.ca.apm.agent.extension.camel.correlation;

import static com.ca.apm.agent.extension.camel.constants.CamelConstants.CAMEL_APPLICATION_NAME_ATTR_KEY;
import static com.ca.apm.agent.extension.camel.constants.CamelConstants.CAMEL_START_ROUTE;
import static com.ca.apm.agent.extension.camel.constants.CamelConstants.DEFAULT;
import static com.ca.apm.agent.extension.camel.constants.CamelConstants.FILE_CONSUMER;
import static com.ca.apm.agent.extension.camel.constants.CamelConstants.JETTY_SERVER;

import com.ca.apm.agent.extension.camel.constants.CamelConstants;
import com.ca.apm.agent.extension.camel.tracer.ExchangeHelper;
import com.ca.apm.agent.extension.camel.util.CamelUtils;
import com.ca.apm.agent.extension.camel.util.CamelWilyRouteObject;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.transactiontrace.CorrelationId;
import com.wily.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.wily.introscope.agent.util.ReflectionUtils;
import com.wily.util.properties.AttributeListing;

/**
 * This class extracts the correlation information from the Camel Exchange.
 */
public class ExchangeCorrelationTracer extends ASingleInstanceTracerFactory {

    /**
     * Passes everything straight to the single-instance factory; the tracer keeps no state of its
     * own.
     */
    public ExchangeCorrelationTracer(IAgent iAgent, AttributeListing attributeListing, ProbeIdentification probeIdentification, Object obj) {
        super(iAgent, attributeListing, probeIdentification, obj);

    }

    /**
     * All of the work happens at start of trace, so there is nothing to finish.
     */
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

    @Override
    public void ITracer_startTrace(int i, InvocationData invocationData) {
        // Parameter 0 is taken as the exchange; a null argument skips the tracer entirely.
        Object exchange = invocationData.getInvocationParameterAsObject(0);

        if (exchange != null) {
            try {
                // The exchange is reached only by reflection, through getProperty(String) with the
                // key "CorID"; null means no correlation id has been attached yet.
                Object result = ReflectionUtils.invokeMethodOnObject(exchange, CamelConstants.GET_PROPERTY, new Class[]{String.class}, new Object[]{CamelConstants.CORID});
                String fromEndPoint = CamelUtils.getExchangeFromEndPoint(exchange);
                if (result != null) {
                    // Only the first comma-separated field is compared with the cache. For
                    // example, "abc,1,2" yields "abc".
                    String[] resultArray = ((String) result).split(",");
                    String correlationId = resultArray[0];
                    SharedCrossProcessData crossProcessData = getComponentTracer().getCrossProcessDataCache();
                    // Nothing is done when the cache already holds this same id, so an exchange
                    // that is already correlated in this process is left unchanged.
                    if (!(crossProcessData.getCorrelationID() != null && crossProcessData.getCorrelationID().equals(correlationId))) {
                        CorrelationId crossProcessCorrelationId = new CorrelationId((String) result);
                        // Only when the from-endpoint text contains "SedaEndpoint" or is exactly
                        // "VmEndpoint" is the stored property replaced with the stripped header
                        // form built from the full existing value.
                        if (fromEndPoint != null && (fromEndPoint.contains("SedaEndpoint") || fromEndPoint.equals("VmEndpoint"))) {
                            String corrString = crossProcessCorrelationId.getOutgoingCorrelationIdStrippedForHeader();
                            ReflectionUtils.invokeMethodOnObject(exchange, CamelConstants.SET_PROPERTY, new Class[]{String.class, Object.class}, new Object[]{CamelConstants.CORID, corrString});
                        }
                    }
                } else {
                    // First sight of this exchange: writing CorID here makes later invocations
                    // with the same exchange take the branch above. The start route and
                    // application name are seeded only on this branch.
                    String correlationId = new CorrelationId().getOutgoingCorrelationIdStrippedForHeader();
                    ReflectionUtils.invokeMethodOnObject(exchange, CamelConstants.SET_PROPERTY, new Class[]{String.class, Object.class}, new Object[]{CamelConstants.CORID, correlationId});
                    updateStartRouteIdForSharedCrossProcess(invocationData, exchange);
                    updateAplicationNameForSharedCrossProcess(exchange);
                }
            } catch (Exception e) {
                // Errors are logged here and not rethrown.
                CamelUtils.getLogger().error(CamelUtils.getModule(), "ExchangeCorrelationTracer:Error reading correlation information: " + e.getMessage());
                CamelUtils.getLogger().debug(e);
            }
        }
    }

    /**
     * When the cache has no incoming start route and the route object has none yet, the current
     * route is recorded as the start route and sent outward. Otherwise, the incoming start route
     * from the cache is copied onto the route object. A null cache or a null route object leads to
     * no change.
     */
    private void updateStartRouteIdForSharedCrossProcess(InvocationData invocationData, Object exchange) {
        String firstRouteName = null;
        try {
            CamelWilyRouteObject camelWilyRouteObj = ExchangeHelper.getWilyRouteObject(exchange);

            if (getComponentTracer().getCrossProcessDataCache() != null && getComponentTracer().getCrossProcessDataCache().getStringParamIn(CAMEL_START_ROUTE) == null) {
                if ((camelWilyRouteObj != null) && (camelWilyRouteObj.getFirstRoute() == null)) {
                    updateStartRouteOnCrossProcessCache(invocationData, camelWilyRouteObj);
                }
            } else if (getComponentTracer().getCrossProcessDataCache() != null && camelWilyRouteObj != null) {
                firstRouteName = getComponentTracer().getCrossProcessDataCache().getStringParamIn(CAMEL_START_ROUTE);
                if (CamelUtils.getLogger().isDebugEnabled(CamelUtils.getModule())) {
                    CamelUtils.getLogger().info(CamelUtils.getModule(), "ExchangeCorrelationTracer:Start RouteID from cross process cache is :" + firstRouteName);
                }
                camelWilyRouteObj.setFirstRoute(firstRouteName);
            }

        } catch (Exception ex) {
            CamelUtils.getLogger().error(CamelUtils.getModule(), "ExchangeCorrelationTracer:Error in updateStartRouteIdForSharedCrossProcess: " + ex.getMessage());
            CamelUtils.getLogger().debug(ex);
        }
    }

    /**
     * Takes the route id found from the unit of work in the invocation data and casts it to
     * String. A null id records nothing; a non-String value throws ClassCastException, which the
     * caller's catch logs.
     */
    private void updateStartRouteOnCrossProcessCache(InvocationData invocationData, CamelWilyRouteObject camelWilyRouteObj) {
        String firstRouteName;
        Object currentRouteId = CamelUtils.getRouteFromUnitOfWork(invocationData);
        if (currentRouteId != null) {
            firstRouteName = (String) currentRouteId;
            camelWilyRouteObj.setFirstRoute(firstRouteName);
            if (CamelUtils.getLogger().isDebugEnabled(CamelUtils.getModule())) {
                CamelUtils.getLogger().info(CamelUtils.getModule(), "ExchangeCorrelationTracer:Updating  start routeId in cross process cache:" + firstRouteName);
            }
            // Added as an outgoing parameter under the same key that
            // updateStartRouteIdForSharedCrossProcess reads back as incoming.
            getComponentTracer().getCrossProcessDataCache().addParamOut(CamelConstants.CAMEL_START_ROUTE, firstRouteName);
        }
    }

    /**
     * Same pattern as the start route update: it seeds the application name outward when none came
     * in and none is set, or else copies the incoming name onto the route object.
     */
    private void updateAplicationNameForSharedCrossProcess(Object exchange) {
        String applicationName = null;
        try {
            CamelWilyRouteObject camelWilyRouteObj = ExchangeHelper.getWilyRouteObject(exchange);

            if (getComponentTracer().getCrossProcessDataCache() != null && getComponentTracer().getCrossProcessDataCache().getStringParamIn(CAMEL_APPLICATION_NAME_ATTR_KEY) == null) {
                if ((camelWilyRouteObj != null) && (camelWilyRouteObj.getApplicationName() == null)) {
                    updateApplicationNameOnCrossProcessCache(camelWilyRouteObj, exchange);
                }
            } else if (getComponentTracer().getCrossProcessDataCache() != null && camelWilyRouteObj != null) {
                applicationName = getComponentTracer().getCrossProcessDataCache().getStringParamIn(CAMEL_APPLICATION_NAME_ATTR_KEY);
                if (CamelUtils.getLogger().isDebugEnabled(CamelUtils.getModule())) {
                    CamelUtils.getLogger().info(CamelUtils.getModule(), "ExchangeCorrelationTracer:ApplicationName from cross process cache is :" + applicationName);
                }
                camelWilyRouteObj.setApplicationName(applicationName);
            }

        } catch (Exception ex) {
            CamelUtils.getLogger().error(CamelUtils.getModule(), "ExchangeCorrelationTracer:Error in updateAplicationNameForSharedCrossProcess: " + ex.getMessage());
            CamelUtils.getLogger().debug(ex);
        }
    }

    /**
     * Chooses the name from the from-endpoint text, checking "Jetty" before "File": text
     * containing both gives JETTY_SERVER, and text containing neither (or a null endpoint) gives
     * DEFAULT. DEFAULT is sent to the cache but is not set on the route object.
     */
    private void updateApplicationNameOnCrossProcessCache(CamelWilyRouteObject camelWilyRouteObj, Object exchange) {
        String fromEndPoint = CamelUtils.getExchangeFromEndPoint(exchange);
        String applicationName = DEFAULT;
        if (fromEndPoint != null && fromEndPoint.contains("Jetty")) {
            applicationName = JETTY_SERVER;
            camelWilyRouteObj.setApplicationName(applicationName);
            if (CamelUtils.getLogger().isDebugEnabled(CamelUtils.getModule())) {
                CamelUtils.getLogger().info(CamelUtils.getModule(), "ExchangeCorrelationTracer:Updating  application name in cross process cache:" + applicationName);
            }
        }else if (fromEndPoint != null && fromEndPoint.contains("File")) {
            applicationName = FILE_CONSUMER;
            camelWilyRouteObj.setApplicationName(applicationName);
            if (CamelUtils.getLogger().isDebugEnabled(CamelUtils.getModule())) {
                CamelUtils.getLogger().info(CamelUtils.getModule(), "ExchangeCorrelationTracer:Updating  application name in cross process cache:" + applicationName);
            }
        }
        // Runs for every outcome, so the cross-process data always carries an application name,
        // even when that name is DEFAULT.
        getComponentTracer().getCrossProcessDataCache().addParamOut(CAMEL_APPLICATION_NAME_ATTR_KEY, applicationName);
    }

}
