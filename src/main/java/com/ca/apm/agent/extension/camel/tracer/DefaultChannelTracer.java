/*
 * Times each pass of a Camel exchange through a DefaultChannel as a blame-point trace and feeds
 * the elapsed time into per-route metrics. ITracer_startTrace keeps only calls whose target is an
 * exact DefaultChannel class name and whose second argument's simple class name is in the allowed
 * set. It starts tracing only when CamelUtils finds a route id in the unit of work. On start it
 * flags the InvocationData, records the route on the exchange through ExchangeHelper and registers
 * itself as the parameter callback that later adds the start route attribute. ITracer_finishTrace
 * acts only when that flag is set, so start and finish share state solely through the
 * InvocationData and the exchange properties.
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

public class DefaultChannelTracer extends BlamePointTracer implements IInvocationDataParameterCallback {

	/**
	 * Computed once per tracer from kNone and returned unchanged by
	 * ITracerFactory_getReentrancyLevel.
	 */
	private ReentrancyLevel fReentrancyLevel = calculateReentrancyLevel(ReentrancyLevel.kNone);

	/**
	 * Serves both as the log prefix and as the InvocationData key of the flag that ties a finish
	 * to a started trace.
	 */
	private static final String CHANNEL_ROUTE_PROCESSOR = "DefaultChannelTracer";
	/**
	 * Compared with the exact runtime class name, so a subclass of DefaultChannel is not traced.
	 */
	private static final String[] DEFAULT_CHANNEL_CLASS_NAMES = new String[] {
		"org.apache.camel.processor.interceptor.DefaultChannel" };
	
	/**
	 * Holds simple class names, without package, of the callbacks whose invocations are traced.
	 */
	private Set<String> allowedCallBack = new HashSet<>();

	public DefaultChannelTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probeIdentification,
			Object sampleTracedObject) {
		super(agent, parameters, probeIdentification, sampleTracedObject);
		// A comma-separated list such as "A,B" gives the entries "A" and "B"; entries are not
		// trimmed, so spaces stay part of the names. An absent or empty value falls back to the
		// CamelUtils defaults.
		String allowedCallBackValue = parameters.get("allowed_callback");
		if (allowedCallBackValue != null && !allowedCallBackValue.isEmpty()) {
			allowedCallBack.addAll(Arrays.asList(allowedCallBackValue.split(",")));
		} else {
			allowedCallBack.addAll(CamelUtils.getAllowedCallBackClasses());
		}
	}

	public void ITracer_startTrace(int index, InvocationData invocationData) {
		try {
	        Object invocationObject = invocationData.getInvocationObject();
	        if (CamelUtils.getLogger().isDebugEnabled(CamelUtils.getModule()) && invocationObject !=null ) {
	        	CamelUtils.getLogger().debug(CamelUtils.getModule(), DefaultChannelTracer.CHANNEL_ROUTE_PROCESSOR+":Invocation object inside " +
	        			"ITracer_startTrace:" + invocationObject.getClass().getName()); 
	        }
	        if (invocationObject == null || !isDefaultChannel(invocationObject)) {
	            return;
	        }
	        // Argument 0 is taken as the exchange and argument 1, when present, as the callback;
	        // with a single argument the callback is null and no trace starts.
	        Object exchange = invocationData.getInvocationParameterAsObject(0);
	        Object callback = (invocationData.getInvocationParameterCount() > 1) ?
	                invocationData.getInvocationParameterAsObject(1) : null;
	        if (CamelUtils.getLogger().isDebugEnabled(CamelUtils.getModule()) && callback !=null ) {
	        	CamelUtils.getLogger().debug(CamelUtils.getModule(), DefaultChannelTracer.CHANNEL_ROUTE_PROCESSOR+":Callback inside ITracer_startTrace:" + callback.getClass().getName()); 
	        }
	        if (callback != null  && allowedCallBack.contains(callback.getClass().getSimpleName())) {
	        		Object routeIdObject = CamelUtils.getRouteFromUnitOfWork(invocationData);
	        		// Without a route id nothing is started or flagged, so the matching
	        		// ITracer_finishTrace returns at once.
	        		if ( routeIdObject !=null ) {
	        			// Stored before the base trace starts so that ITracer_finishTrace can read
	        			// the wall-clock elapsed time for the route.
	        			invocationData.storeWallClockStartTime();
	        			super.ITracer_startTrace(index, invocationData);
				        // Set only after the base trace has started; ITracer_finishTrace checks it
				        // before finishing the base trace.
				        invocationData.put(DefaultChannelTracer.CHANNEL_ROUTE_PROCESSOR, Boolean.TRUE);
				        String camelContext=CamelUtils.getCamelContext(invocationData);
				        updateRouteOnExchange(exchange, routeIdObject, camelContext, invocationData);
				        //setting the invocation data callback
				        invocationData.setParameterCallback(this);
	        		}
	        }
		// This is catch arround all the code in the method, any failure in above code should result in smooth exit, without hurting application flow
		} catch (Exception ex) {
    		  // Every failure is swallowed so the instrumented Camel call continues; only the
    		  // message goes to error level and the stack trace to debug.
    		  CamelUtils.getLogger().error(CamelUtils.getModule(), CHANNEL_ROUTE_PROCESSOR + ":Failed to start ITracer_startTrace");
    		  CamelUtils.getLogger().debug(ex); 
    	}
	}

	private boolean isDefaultChannel(Object invocationObject) {
        for (String name : DEFAULT_CHANNEL_CLASS_NAMES) {
            if (invocationObject.getClass().getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

	public void ITracer_finishTrace(int index, InvocationData invocationData) {
		Object routeProcessing = invocationData.get(CHANNEL_ROUTE_PROCESSOR);
		// Read Exchange
		Object exchange = invocationData.getInvocationParameterAsObject(0);
		// Calls that ITracer_startTrace filtered out lack the flag and end here without touching
		// the base tracer.
		if(routeProcessing==null ||!((Boolean)routeProcessing).equals(Boolean.TRUE)) {
			return;
		}
		// This is catch arround all the code in the method, any failure in above code should result in smooth exit, without hurting application flow
		try {
			// Get Route Id from the Unit Of Work Object
        	Object routeIdObject = CamelUtils.getRouteFromUnitOfWork(invocationData);
        	// The route id is looked up again at finish; the base trace is finished and metrics
        	// reported only when it is still found.
        	if ( routeIdObject !=null ) {
        		super.ITracer_finishTrace(index, invocationData);
        		// Read after the base finish and relies on the wall-clock start stored in
        		// ITracer_startTrace.
        		long routeFinishTime = invocationData.getWallClockElapsedTime();
	        	// The route id is taken to be a String; another type throws ClassCastException,
	        	// which the catch below logs.
	        	String currentRouteId = (String) routeIdObject;
	        	if(CamelUtils.getLogger().isDebugEnabled(CamelUtils.getModule())){
	    				CamelUtils.getLogger().debug(CamelUtils.getModule(), DefaultChannelTracer.CHANNEL_ROUTE_PROCESSOR+":Inside FinishTrace for route:"+
	        			currentRouteId);
	        	}
	        	RouteNodeLinkedList routeNodeLinkedList = ExchangeHelper.getRouteNodeLinkedListFromExchange(exchange);
	        	// A missing route list leaves the base trace finished but reports no child route
	        	// metrics.
	        	if ( routeNodeLinkedList !=null ) {
	        		CamelUtils.calculateRouteTimesAndReportChildRouteMetrics(routeNodeLinkedList, getAgent(), currentRouteId, routeFinishTime);
	        	}
        	}
        // This is catch arround all the code in the method, any failure in above code should result in smooth exit, without hurting application flow
		} catch (Exception ex) {
	  		  CamelUtils.getLogger().error(CamelUtils.getModule(), DefaultChannelTracer.CHANNEL_ROUTE_PROCESSOR + ":Failed to run ITracer_finishTrace"); 
	  		  CamelUtils.getLogger().debug(ex); 
	  	}
	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return fReentrancyLevel;
	}

	/**
	 * Never reports itself as shut off.
	 */
	public boolean ITracerFactory_isShutoff() {
		return false;
	}

	/**
	 * Registered in ITracer_startTrace; adds the exchange's first recorded route under "ATTR_Start
	 * RouteId" and lets CamelUtils add the application name. getWilyRouteObject attaches an empty
	 * route object when the exchange has none, so the start route may be null even when the object
	 * is not.
	 */
	public void IInvocationDataParameterCallback_addParameters(InvocationData invocationData, Map map) {
		try {
			Object exchange = invocationData.getInvocationParameterAsObject(0);
			// Get the start route
			CamelWilyRouteObject camelWilyRouteObj = ExchangeHelper.getWilyRouteObject(exchange);
			if ( camelWilyRouteObj !=null ) {
		    	String startRoute = camelWilyRouteObj.getFirstRoute();
		    	if(startRoute!=null) {
		    		if(CamelUtils.getLogger().isDebugEnabled(CamelUtils.getModule())) {
		    			CamelUtils.getLogger().debug(CamelUtils.getModule(), DefaultChannelTracer.CHANNEL_ROUTE_PROCESSOR+":Start route in callback"+ startRoute);
		    		}
		    		map.put("ATTR_Start RouteId", startRoute);
		    	}
			}
	    	// Runs even when no route object could be read, passing null to CamelUtils.
	    	CamelUtils.updateApplicationNameInCallBack(invocationData, map,camelWilyRouteObj );
		} catch (Exception e) {
    		  CamelUtils.getLogger().error(CamelUtils.getModule(), "DefaultChannelTracer:Error in IInvocationDataParameterCallback_addParameters: " +
    		  		e.getMessage());
    		  CamelUtils.getLogger().debug(e); 	
			
		}		
	}

	/**
	 * Records the bundle name in the InvocationData unless it is null or "Default", then appends
	 * the current route to the exchange's route list through ExchangeHelper.
	 */
	private void updateRouteOnExchange(Object exchange, Object routeIdObject, String camelContext, InvocationData invocationData) {
		// Add the bundle name if available
		String bundleName = CamelUtils.getBundleName(invocationData);
		String currentRoute = null;
		RouteNodeLinkedList routeNodeLinkedList = null;
		if (bundleName !=null && !bundleName.equals("Default")) {
			if(CamelUtils.getLogger().isDebugEnabled(CamelUtils.getModule())) {
				CamelUtils.getLogger().debug(CamelUtils.getModule(), DefaultChannelTracer.CHANNEL_ROUTE_PROCESSOR+":BundleName:"+ bundleName);
	    	}
			invocationData.put("CamelBundleName", bundleName);
		}
		currentRoute = (String) routeIdObject;
		if(CamelUtils.getLogger().isDebugEnabled(CamelUtils.getModule())) {
			CamelUtils.getLogger().debug(CamelUtils.getModule(), DefaultChannelTracer.CHANNEL_ROUTE_PROCESSOR+":inside ITracer_startTrace for routeId:" + currentRoute);
			CamelUtils.getLogger().debug(CamelUtils.getModule(), DefaultChannelTracer.CHANNEL_ROUTE_PROCESSOR+":CamelContext:" + camelContext);
		}
		CamelWilyRouteObject camelWilyRouteObj = ExchangeHelper.getWilyRouteObject(exchange);
		// Null only when reflection on the exchange failed; a null route list inside makes
		// updateRouteNodeOnExchange do nothing.
		if ( camelWilyRouteObj !=null ) {
			// Get the route node linked list
			routeNodeLinkedList = camelWilyRouteObj.getRouteNodeLinkedList();
			ExchangeHelper.updateRouteNodeOnExchange(exchange, routeNodeLinkedList,currentRoute, camelWilyRouteObj, camelContext);
		}
	}
}
