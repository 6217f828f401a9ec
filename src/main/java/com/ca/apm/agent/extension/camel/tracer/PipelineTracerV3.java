/*
 * Handles Camel 3 pipelines; on any other version both trace methods do nothing. On start, it
 * reads the route id through the pipeline's getRouteId, pushes an entry for that route onto the
 * CamelContext carried by the exchange, and increments concurrent-invocation counters that
 * PipeLineTaskTracer later decrements. When 3.x trace support is on, nested routes skip the blame
 * point and leave a flag that makes finishTrace return early; PipeLineTaskTracer queues their
 * trace instead. Every other call starts a blame point and registers a callback that adds start,
 * parent and current route ids.
 */
package com.ca.apm.agent.extension.camel.tracer;

import com.ca.apm.agent.extension.camel.util.CamelContext;
import com.ca.apm.agent.extension.camel.util.CamelUtils;
import com.ca.apm.agent.extension.camel.util.CamelWilyRouteObject;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.correlation.CrossProcessCorrelationAdmin;
import com.wily.introscope.agent.trace.IInvocationDataParameterCallback;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.trace.hc2.BlamePointTracer;
import com.wily.introscope.agent.util.ReflectionUtils;
import com.wily.introscope.spec.server.transactiontrace.GUIDGenerator;
import com.wily.util.properties.AttributeListing;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * PipelineTracerV3 traces pipeline processing of a route for Camel 3.
 * The route id is read from the pipeline and pushed onto the Camel context
 * of the exchange; invocation and error metrics are recorded for the route
 * and, for nested routes, as child routes of the parent route.
 */
public class PipelineTracerV3 extends BlamePointTracer implements IInvocationDataParameterCallback {

	private ReentrancyLevel fReentrancyLevel = this.calculateReentrancyLevel(ReentrancyLevel.kNone);
	private Set<String> allowedCallBack = new HashSet<String>();
	/**
	 * Captured at construction; start and finish do their work only when it equals 3.
	 */
	int version;

	public PipelineTracerV3(IAgent agent, AttributeListing parameters, ProbeIdentification probeIdentification, Object tracedObject) {
		super(agent, parameters, probeIdentification, tracedObject);
		String allowedClassesValue = parameters.get("allowed_callback");
		if (allowedClassesValue != null && !allowedClassesValue.isEmpty()) {
			allowedCallBack.addAll(Arrays.asList(allowedClassesValue.split(",")));
		} else {
			allowedCallBack.addAll(CamelUtils.getAllowedCallBackClasses());
		}
		this.version = CamelUtils.getVersion();
		this.support3xTrace = agent.IAgent_getIndexedProperties().getBooleanProperty("introscope.agent.camel.3.x.trace.support");
	}

	/**
	 * When true, nested routes stop in startTrace with TRACES set to false.
	 */
	boolean support3xTrace;

	/**
	 * Invocation-data key; a stored false tells finishTrace that no blame point was started.
	 */
	public static final String TRACES = "traces";

	@Override
	public void ITracer_startTrace(int traceChannelNumber, InvocationData invocationData) {

		if (version == 3) {
			Object invocationObject = invocationData.getInvocationObject();
			// Null when reflection fails; the pipeline then still gets a blame point but no route
			// entry or metrics.
			Object routeIdFromUofW = getRouteIdFromPipeline(null, invocationObject);
			if (routeIdFromUofW != null) {
				invocationData.put("ROUTE_FROM_UNIT_OF_WORK", routeIdFromUofW);
				String componentName = formatParameterizedName(invocationData);
				CamelContext camelContext = ExchangeHelper.getCamelContext(invocationData.getInvocationParameterAsObject(0));
				CamelContext.Routeinfo parent = null;
				if(camelContext != null)
				{
					// Peeked before insertRoute, so parent is the calling route, or null for the
					// first route.
					parent = camelContext.peek();
					// Length 0 means this is the outermost route, which takes the transaction id
					// cached for the snapshot; a nested route gets a new GUID. Either id is passed
					// to insertRoute with the current time.
					String ttid = camelContext.length()==0?CrossProcessCorrelationAdmin.getTransactionIdFromCacheForSnapshot(invocationData):
						GUIDGenerator.getInstance()
						.generateKey();
						camelContext.insertRoute(routeIdFromUofW.toString(), System.currentTimeMillis(), componentName,ttid);

				}
				else
				{
					// With no context on the exchange, ExchangeHelper inserts the route; parent
					// stays null, so no child-route counter is incremented.
					ExchangeHelper.insertRouteIntoContext(invocationData.getInvocationParameterAsObject(0), routeIdFromUofW, componentName,invocationData);
				}
				populateInvocationCountAndErrorsMetric(routeIdFromUofW, componentName,parent);
				// Length is checked after the insert, so a value above 1 means a caller route sits
				// below this one. The first route leaves length 1 and goes on to the blame point.
				if(this.support3xTrace && camelContext != null && camelContext.length() > 1)
				{
					// Nested route: no blame point trace; finishTrace checks this flag
					invocationData.put(TRACES, false);
					return;

				}
			}
			// Also reached when no route id was found.
			super.ITracer_startTrace(traceChannelNumber, invocationData);


			invocationData.setParameterCallback(this);
		}
	}

	/**
	 * The first argument is returned only when getRouteId throws; the one caller passes null, so a
	 * failure returns null.
	 */
	private static Object getRouteIdFromPipeline( Object routeIdFromUofW, Object invocationObject) {
		try {
			routeIdFromUofW = ReflectionUtils.invokeMethodOnObject(invocationObject, "getRouteId", new Class<?>[] {},
					new Object[] {});
		} catch (Exception e) {
			CamelUtils.getLogger().error(CamelUtils.getModule(), "Failed to get routeId for pipeline");
			CamelUtils.getLogger().debug(e.getMessage());
		}
		return routeIdFromUofW;
	}
	/**
	 * Errors Per Interval receives a zero data point, which adds no error; errors are counted by
	 * PipeLineTaskTracer when the route completes. The child-route counter is skipped when the
	 * parent has the same name, the same check PipeLineTaskTracer.updateData makes before
	 * decrementing it.
	 */
	private void populateInvocationCountAndErrorsMetric(Object routeIdFromUofW, String componentName,CamelContext.Routeinfo parent) {

		getDataAccumulatorFactory()
				.safeGetIntegerFluctuatingCounterDataAccumulator(componentName + ":" + "Concurrent Invocations")
				.IIntegerFluctuatingCounterDataAccumulator_increment();


		getDataAccumulatorFactory()
				.safeGetLongIntervalCounterDataAccumulator(componentName + ":" + "Errors Per Interval")
				.ILongAggregatingDataAccumulator_recordDataPoint(0L);

		if(parent != null && !(parent.getName().equals(routeIdFromUofW.toString())))
		{
			getDataAccumulatorFactory()
					.safeGetIntegerFluctuatingCounterDataAccumulator(parent.getMetricPath() +"|"+"Child Routes" +"|"+routeIdFromUofW.toString()+":" + "Concurrent Invocations")
					.IIntegerFluctuatingCounterDataAccumulator_increment();
		}

	}


	@Override
	public void ITracer_finishTrace(int traceChannelNumber,  InvocationData invocationData) {
		// A stored false means startTrace returned before any blame point began, so there is
		// nothing to finish; a missing key or true goes on.
		if( invocationData.get(TRACES)!= null && (!(Boolean)invocationData.get(TRACES)))
			return;
		if (version == 3) {
			super.ITracer_finishTrace(traceChannelNumber, invocationData);
		}
	}

	@Override
	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return fReentrancyLevel;
	}

	@Override
	public boolean ITracerFactory_isShutoff() {
		return false;
	}

	/**
	 * Besides the start route id, copies parent and current route ids from the invocation data
	 * when present. A parent id also sets Caller Component ID and marks the trace as an
	 * OpenTracing downstream trace.
	 */
	@Override
	public void IInvocationDataParameterCallback_addParameters(InvocationData invocationData, Map map) {
		try {
			Object exchange = invocationData.getInvocationParameterAsObject(0);
			CamelWilyRouteObject camelWilyRouteObj = ExchangeHelper.getWilyRouteObject(exchange);
			if (camelWilyRouteObj != null) {
				/*
				 * Start route id is the first route recorded for this exchange.
				 */
				String startRouteId = camelWilyRouteObj.getFirstRoute();
				if (startRouteId != null) {
					if (CamelUtils.getLogger().isDebugEnabled(CamelUtils.getModule())) {
						CamelUtils.getLogger().info("PipelineTracer:Start route in callback:" + startRouteId);
					}
					map.put("ATTR_Start RouteId", startRouteId);
				}
			}
			CamelUtils.updateApplicationNameInCallBack(invocationData, map, camelWilyRouteObj);
			if (invocationData.get("ATTR_Parent RouteId") != null) {
				map.put("ATTR_Parent RouteId", invocationData.get("ATTR_Parent RouteId"));
				map.put("Caller Component ID", invocationData.get("ATTR_Parent RouteId").toString());
				map.put("isOpenTracingDownstreamTrace", "true");
			}
			if (invocationData.get("ATTR_Current RouteId") != null) {
				map.put("Component ID", invocationData.get("ATTR_Current RouteId").toString());
			}
		} catch (Exception e) {
			CamelUtils.getLogger().error(CamelUtils.getModule(),
					"PipelineTracer:Error in IInvocationDataParameterCallback_addParameters: " + e.getMessage());
			CamelUtils.getLogger().debug(e);
		}
	}

}
