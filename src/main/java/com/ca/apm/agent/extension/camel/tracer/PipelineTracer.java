/*
 * Applies only to Camel versions other than 3; on version 3 both trace methods return at once.
 * Start and finish share a marker in the invocation data, so finishTrace acts only on calls whose
 * start passed every check. At finish, the wall-clock elapsed time and the route node list kept on
 * the exchange go to CamelUtils, which computes route times and child-route metrics. For traced
 * calls, a registered parameter callback adds the exchange's first route id and the application
 * name.
 */
package com.ca.apm.agent.extension.camel.tracer;

import com.ca.apm.agent.extension.camel.util.CamelUtils;
import com.ca.apm.agent.extension.camel.util.CamelWilyRouteObject;
import com.ca.apm.agent.extension.camel.util.RouteNodeLinkedList;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.IInvocationDataParameterCallback;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.trace.hc2.BlamePointTracer;
import com.wily.util.properties.AttributeListing;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 
 *  PipelineTracer traces pipeline processing of a route for Camel versions other than 3.
 *                 The trace starts only when the route id is known and the callback class
 *                 is one of the allowed callbacks; the current route node is then recorded
 *                 on the exchange.
 */
public class PipelineTracer extends BlamePointTracer implements IInvocationDataParameterCallback {

	private ReentrancyLevel fReentrancyLevel = this.calculateReentrancyLevel(ReentrancyLevel.kNone);
	/**
	 * Invocation-data key set by startTrace once it has begun a blame point; finishTrace does
	 * nothing when the key is absent.
	 */
	private static final String PIPELINE_ROUTE_PROCESSOR = "PipelineProcessorTracer";
	/**
	 * Holds simple class names, not fully qualified ones, matched against the class of the
	 * callback argument.
	 */
	private Set<String> allowedCallBack = new HashSet<String>();

	/**
	 * Construct tracer.
	 */
	public PipelineTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probeIdentification,
			Object tracedObject) {
		super(agent, parameters, probeIdentification, tracedObject);
		// The parameter is split on commas with no trimming, so "A, B" yields "A" and " B". An
		// absent or empty value falls back to the CamelUtils defaults.
		String allowedClassesValue = parameters.get("allowed_callback");
		if (allowedClassesValue != null && !allowedClassesValue.isEmpty()) {
			allowedCallBack.addAll(Arrays.asList(allowedClassesValue.split(",")));
		} else {
			allowedCallBack.addAll(CamelUtils.getAllowedCallBackClasses());
		}
	}

	/**
	 * Start trace and update routeNode linked list for current route.
	 */

	@Override
	public void ITracer_startTrace(int traceChannelNumber, InvocationData invocationData) {
		// The version is read on every call; Camel 3 calls are left to PipelineTracerV3 and
		// PipeLineTaskTracer.
		int version = CamelUtils.getVersion();
		if (version == 3) {
			return;
		}
		Object routeIdFromUofW = CamelUtils.getRouteFromUnitOfWork(invocationData);
		Object exchange = invocationData.getInvocationParameterAsObject(0);
		if (CamelUtils.getLogger().isDebugEnabled(CamelUtils.getModule())) {
			if (invocationData.getInvocationObject() != null)
				CamelUtils.getLogger().debug(CamelUtils.getModule(),
						"PipelineTracer:Invocation object inside ITracer_startTrace:"
								+ invocationData.getInvocationObject().getClass().getName());
		}
		Object callback = null;
		// The callback is the second argument only when the call has more than one; with a single
		// argument it stays null and no trace starts.
		if (invocationData.getInvocationParameterCount() > 1)
			callback = invocationData.getInvocationParameterAsObject(1);
		if (CamelUtils.getLogger().isDebugEnabled(CamelUtils.getModule())) {
			CamelUtils.getLogger().debug(CamelUtils.getModule(),
					"PipelineTracer:Callback inside ITracer_startTrace:" + callback);
		}
		if (routeIdFromUofW != null && callback != null && (allowedCallBack.contains(callback.getClass().getSimpleName()) ) ) {
			// The wall-clock start is stored before the blame point begins, so
			// getWallClockElapsedTime in finishTrace covers the whole call.
			invocationData.storeWallClockStartTime();
			super.ITracer_startTrace(traceChannelNumber, invocationData);
			String routeName = (String) routeIdFromUofW;
			invocationData.put(PIPELINE_ROUTE_PROCESSOR, Boolean.TRUE);
			if (CamelUtils.getLogger().isDebugEnabled(CamelUtils.getModule())) {
				CamelUtils.getLogger().debug(CamelUtils.getModule(),
						"PipelineTracer:inside ITracer_startTrace for routeId:" + routeName);
			}
			// Update RouteNodeLinkedList on the exchange
			CamelWilyRouteObject camelWilyRouteObj = ExchangeHelper.getWilyRouteObject(exchange);
			// The exchange may carry no route object; in that case updateRouteNodeOnExchange
			// records nothing.
			updateRouteNodeOnExchange(invocationData, camelWilyRouteObj, routeName, exchange);
			// Registered only for traced calls, so the start route id and application name are
			// added only to traces this method began.
			invocationData.setParameterCallback(this);
		}
	}

	@Override
	public void ITracer_finishTrace(int traceChannelNumber, InvocationData invocationData) {
		int version = CamelUtils.getVersion();
		if (version == 3) {
			return;
		}
		Object routeProcessig = invocationData.get(PIPELINE_ROUTE_PROCESSOR);
		Object exchange = invocationData.getInvocationParameterAsObject(0);
		// Calls that failed the start checks have no marker and are ignored here.
		if (routeProcessig != null && ((Boolean) routeProcessig).equals(Boolean.TRUE)) {
			try {
				// The route id is looked up again; if it is now null, the blame point is not
				// finished and no metrics are reported.
				Object routeIdFromUofW = CamelUtils.getRouteFromUnitOfWork(invocationData);
				if (routeIdFromUofW != null) {
					super.ITracer_finishTrace(traceChannelNumber, invocationData);
					long routeFinishTime = invocationData.getWallClockElapsedTime();
					String routeName = (String) routeIdFromUofW;
					if (CamelUtils.getLogger().isDebugEnabled(CamelUtils.getModule())) {
						CamelUtils.getLogger().debug(CamelUtils.getModule(),
								"PipelineTracer:Inside ITracer_finishTrace for route:" + routeName);
					}
					RouteNodeLinkedList routeNodeLinkedList = ExchangeHelper.getRouteNodeLinkedListFromExchange(exchange);
					// Child-route metrics rely on the list that updateRouteNodeOnExchange placed
					// on the exchange; without it, only the blame point is finished.
					if (routeNodeLinkedList != null)
						CamelUtils.calculateRouteTimesAndReportChildRouteMetrics(routeNodeLinkedList, getAgent(), routeName,
								routeFinishTime);

				}
			} catch (Exception e) {
				// Failures are logged and swallowed, so they do not propagate out of finishTrace.
				CamelUtils.getLogger().error(CamelUtils.getModule(), "PipelineTracer:Failed to run ITracer_finishTrace");
				CamelUtils.getLogger().debug(e);
			}
		}
	}

	@Override
	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return fReentrancyLevel;
	}

	@Override
	public boolean ITracerFactory_isShutoff() {
		// Never shut off; the version check inside both trace methods decides whether any work is
		// done.
		return false;
	}

	/**
	 * Both values come from the exchange's route object; any exception is logged and not thrown,
	 * so a failure just leaves the map without these attributes.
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
			// Called even when the route object is null; handling of that case is left to
			// CamelUtils.
			CamelUtils.updateApplicationNameInCallBack(invocationData, map, camelWilyRouteObj);
		} catch (Exception e) {
			CamelUtils.getLogger().error(CamelUtils.getModule(),
					"PipelineTracer:Error in IInvocationDataParameterCallback_addParameters: " + e.getMessage());
			CamelUtils.getLogger().debug(e);
		}
	}

	/**
	 * Update the routeNodeLinkedList on the exchange with the current route node.
	 */
	private void updateRouteNodeOnExchange(InvocationData invocationData, CamelWilyRouteObject camelWilyRouteObj,
			String currentRoute, Object exchange) {
		RouteNodeLinkedList routeNodeLinkedList = null;
		if (camelWilyRouteObj != null) {
			routeNodeLinkedList = camelWilyRouteObj.getRouteNodeLinkedList();
			String camelContext = CamelUtils.getCamelContext(invocationData);
			String bundleName = CamelUtils.getBundleName(invocationData);
			// A bundle name of "Default" is treated like no bundle and is not stored.
			if (bundleName != null && !bundleName.equals("Default")) {
				if (CamelUtils.getLogger().isDebugEnabled(CamelUtils.getModule())) {
					CamelUtils.getLogger().debug(CamelUtils.getModule(),
							"PipelineTracer:Bundlename in updateRouteNodeOnExchange" + bundleName);
				}
				invocationData.put("CamelBundleName", bundleName);
			}
			ExchangeHelper.updateRouteNodeOnExchange(exchange, routeNodeLinkedList, currentRoute, camelWilyRouteObj,
					camelContext);
		}
	}

}
