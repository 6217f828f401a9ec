/*
 * Static helpers that an agent extension for Apache Camel uses to name and time what it traces.
 * Most lookups take the intercepted call's first parameter as the Camel exchange and walk its
 * object graph by reflection to find a route id, processor label, context name or bundle name.
 * Each result is stored back into the InvocationData under a fixed key, so later calls for the
 * same invocation read that key instead. Route, process and context names pass through applyClamp,
 * which caps the number of distinct names in static maps shared by all threads. The route methods
 * compute self times over a RouteNodeLinkedList tree and record them as agent metrics; the static
 * version value switches between two lookup paths.
 */
package com.ca.apm.agent.extension.camel.util;

import com.ca.apm.agent.extension.camel.service.CamelAgentService;
import com.ca.apm.agent.extension.camel.tracer.ExchangeHelper;
import com.wily.introscope.agent.AgentNotAvailableException;
import com.wily.introscope.agent.AgentShim;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.util.ReflectionUtils;
import com.wily.util.StringUtils;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Util class for Camel.
 */
public class CamelUtils {

	/**
	 * Method name called by reflection on processors and pipelines to read the id of the route
	 * they belong to.
	 */
	public static final String GET_ROUTE_ID = "getRouteId";
	/**
	 * Selects the lookup strategy used across this class; 3 takes the alternative paths and any
	 * other value, including the default 2, takes the unit-of-work paths.
	 */
	private static AtomicInteger version = new AtomicInteger(2);

	/**
	 * Throws so the class cannot be instantiated, even by reflection; every member is static.
	 */
	private CamelUtils() throws IllegalStateException { 
		throw new IllegalStateException("Utility class");
	  }

	public static int getVersion() {
		return version.get();
	}

	/**
	 * Replaces the whole AtomicInteger rather than setting its value, so readers see whichever
	 * instance the static field holds when they call getVersion.
	 */
	public static void setVersion(int version) {
		CamelUtils.version = new AtomicInteger(version);
	}

	/**
	 * Characters that formatToBeResourceSafe turns into '_'; ':' and '|' act as separators in the
	 * metric names built here, such as "Camel|Context|" and ":Route Invocation Count".
	 */
	protected static final char[] kIllegalResourceChars = new char[] { ':', '|' };
	protected static final char[] specialCharacters = new char[] { '_', '?', '#', '{', '[', ']', '{', '}' };
	/**
	 * Holds the most recent feedback channel from the agent; getLogger refreshes it on every call.
	 */
	private static IModuleFeedbackChannel camelLogger = null;
	private static final Module MODULE_NAME = new Module("apache-camel");
	/**
	 * Package prefixes stripped from probe class names in getProcessLabel, so
	 * "org.apache.camel.processor.SendProcessor" is reported as "SendProcessor".
	 */
	protected static final String[] CAMEL_PACKAGE_PREFIXES = new String[] { "org.apache.camel.processor",
			"org.apache.camel.support.processor", "org.apache.camel.impl.engine", "org.apache.camel.support" };
	/**
	 * Metric suffixes appended to a component name; the leading ':' separates the metric from its
	 * resource path.
	 */
	private static final String ROUTE_PROCESSING_TIME = ":Route Processing Time (ms)";
	private static final String ROUTE_INVOCATION_COUNT = ":Route Invocation Count";
	private static final String ROUTE_PROCESSING_PERCENTAGE = ":Route Net Processing Time %";
	public static final String CAMEL_CONTEXT = "Camel|Context|";
	public static final String CHILD_ROUTE = "ChildRoutes|";
	public static final String ROUTE = "|Route|";

	/**
	 * Names already admitted under each clamp; only the keys matter, since values are always "". A
	 * name found here keeps its own metric even after its clamp is reached.
	 */
	private static ConcurrentMap<String, String> camelProcessorNamesMap = new ConcurrentHashMap<String, String>();
	private static ConcurrentMap<String, String> routeNamesMap = new ConcurrentHashMap<String, String>();
	private static ConcurrentMap<String, String> contextNamesMap = new ConcurrentHashMap<String, String>(); 
	/**
	 * Count of distinct names admitted per map, compared with the configured clamp in checkClamp.
	 */
	private static AtomicInteger camelProcessorNamesCounter = new AtomicInteger(0);
	private static AtomicInteger routeNamesCounter = new AtomicInteger(0);
	private static AtomicInteger contextNamesCounter = new AtomicInteger(0);
	/**
	 * Returned as the same instance by getAllowedCallBackClasses, so a change made by one caller
	 * is seen by all.
	 */
	private static Set<String> allowedCallBackClasses = new HashSet<String>(Arrays.asList("InternalCallback","MDCCallback"));

	public static Set<String> getAllowedCallBackClasses() {
		return allowedCallBackClasses;
	}

	/**
	 * Example: "seda:queue|x" becomes "seda_queue_x".
	 */
	public static String formatToBeResourceSafe(String value) {
		return StringUtils.replaceIllegalChars(value, kIllegalResourceChars, '_');
	}

	public static Module getModule() {
		return MODULE_NAME;
	}

	/**
	 * This method is to get the Logger
	 */
	public static IModuleFeedbackChannel getLogger() {
		// Asks the agent each time, so the channel tracks the current agent; if the agent is
		// unavailable, the previously stored channel is used.
		try {
			camelLogger = AgentShim.getAgent().IAgent_getModuleFeedback();
		} catch (AgentNotAvailableException e) {
			camelLogger.error("Failed to get agent in CamelUtils");
		}

		return camelLogger;

	}

	/**
	 * Replaces every occurrence of source in place and returns the same builder; a null builder or
	 * dest returns the input unchanged.
	 */
	public static StringBuilder replaceAll(StringBuilder builder, String source, String dest) {
		if (builder == null || dest == null) {
			return builder;
		}
		int index = builder.indexOf(source);
		while (index != -1) {
			builder.replace(index, index + source.length(), dest);
			// Searching resumes after the inserted text, so a dest that itself contains source
			// (for example "a" to "aa") is not matched again and the loop ends.
			index += dest.length(); // Move to the end of the replacement
			index = builder.indexOf(source, index);
		}
		return builder;
	}

	/**
	 * Cuts the label at the first '@', then at the first '?'; a cut is made only when the
	 * character is past position 0. Example: "seda_//orders?size=5" becomes "seda_//orders".
	 */
	private static String removeUnusedComponents(String Label) {
		int index_at = Label.indexOf("@");
		if (index_at > 0) {
			Label = Label.substring(0, index_at);
		}
		int index_question_mark = Label.indexOf("?");
		if (index_question_mark > 0) {
			Label = Label.substring(0, index_question_mark);
		}
		return Label;
	}

	/**
	 * Returns the first layer from index i onward that is not blank after trimming, without
	 * trimming it, or "Default" when none exists. Example: layers ["sendTo", " ", "bean_x"] with
	 * i=1 gives "bean_x".
	 */
	private static String getNextValidLayer(int i, String[] layers) {

		if (layers.length >= i) {
			for (int j = i; j < layers.length; j++) {
				if (!layers[j].trim().equals("")) {
					return layers[j];
				}
			}
		}
		return "Default";
	}

	/**
	 * Resolves the route id for an invocation, clamps it and caches it under "{route}". A cached
	 * value of "undefined" counts as missing and triggers a fresh lookup.
	 */
	public static String analyzeRoute(InvocationData data) {
		String routeId = "undefined";
		Object routeIdCached = data.get("{route}");
		if (routeIdCached != null && !routeIdCached.toString().equals(routeId)) {

			routeId = (String) routeIdCached;
		} else {

			Object routeIdObject = getRouteFromUnitOfWork(data);

			if (routeIdObject != null) {
				routeId =  (String) routeIdObject;
			}
		}

		// A cached name is clamped again; it is already in routeNamesMap, so it comes back
		// unchanged without touching the counter.
		routeId = applyClamp(routeId, CamelAgentService.getCamelRouteNamesClamp(), routeNamesCounter, routeNamesMap,
				"DefaultRoute");

		
		data.put("{route}", routeId);

		return routeId;
	}

	
	/**
	 * Looks up the route id with a cache key separate from "{route}", so the raw, unclamped id is
	 * kept for callers such as handleSendProcessor. On the version 3 path the result is not
	 * cached.
	 */
	public static  Object getRouteFromUnitOfWork(InvocationData data) {
		Object routeIdObject= null;
		Object routeIdCached= data.get("ROUTE_FROM_UNIT_OF_WORK");
		if(routeIdCached == null) {
			int version = getVersion();
			if (version == 3) {
		
				routeIdObject= getRouteIdVersionThree(data);
			}else {
				try {
					// The route is reached through the chain
					// exchange.getUnitOfWork().getRouteContext().getRoute().getId(); when the unit
					// of work or route context is null, getRouteId matches the exchange's endpoint
					// against every route instead.
					Object exchange = data.getInvocationParameterAsObject(0);
					Object unitOfWork = ReflectionUtils.invokeMethodOnObject(exchange, "getUnitOfWork",
							new Class[] {}, new Object[] {});
					if (unitOfWork != null) {
						Object routeContext = ReflectionUtils.invokeMethodOnObject(unitOfWork, "getRouteContext",
								new Class[] {}, new Object[] {});

						if (routeContext != null) {
							Object routeObject = ReflectionUtils.invokeMethodOnObject(routeContext, "getRoute",
									new Class[] {}, new Object[] {});
							if (routeObject != null) {
								routeIdObject = ReflectionUtils.invokeMethodOnObject(routeObject, "getId",
										new Class[] {}, new Object[] {});

							}
						} else {
							routeIdObject = getRouteId(exchange, data);

						}
					} else {
						routeIdObject = getRouteId(exchange, data);

					}
				
					// The stored value may be null; in that case the next call finds no cache
					// entry and looks up the route again.
					data.put("ROUTE_FROM_UNIT_OF_WORK", routeIdObject);
				} catch (Exception ex) {
					getLogger().error(getModule(), "Failed to get routeId from unit of work");
					getLogger().debug(ex.getMessage());
				}
			}
		}else {
			routeIdObject = routeIdCached;
		}
		
		return routeIdObject;
	}

	/**
	 * Tries four sources in order and returns the first that gives an answer. The first is the
	 * route name from the CamelContext obtained through ExchangeHelper. The second is getRouteId
	 * on the invoked object, when that method exists. The third is the "processor" field declared
	 * in the superclass of a CamelInternalProcessor. The fourth is getRouteId on a Pipeline or
	 * RoutePipeline.
	 */
	private static Object getRouteIdVersionThree(InvocationData data) {
		Object routeId = null;
		Object routeIdObject = null;
		Object exchange = data.getInvocationParameterAsObject(0);
		CamelContext camelContext = ExchangeHelper.getCamelContext(exchange);
		if (camelContext != null && camelContext.peek() != null) {
			Object exchangeRouteId = camelContext.peek().getName();
			if (exchangeRouteId != null) {
				routeIdObject = exchangeRouteId;
				return routeIdObject;
			}
		}


		final Object invocationObject = data.getInvocationObject();

		if (ReflectionUtils.checkMethodExists(invocationObject, "getRouteId", true, camelLogger)) {
			try {
				routeId = ReflectionUtils.invokeMethodOnObject(invocationObject, "getRouteId", new Class[] {},
						new Object[] {});
				return routeId;

			} catch (Exception ex) {
				getLogger().error(getModule(), "Failed to get routeId for process");
				getLogger().debug(ex.getMessage());

			}
		}
		// Class.toString() gives "class " plus the fully qualified name, so contains matches any
		// class whose name includes CamelInternalProcessor. This branch returns even when the
		// processor is null, so the pipeline check below is skipped for such objects.
		if (invocationObject != null
				&& invocationObject.getClass().toString().contains("CamelInternalProcessor")) {

			try {
				Object processor = ReflectionUtils.getFieldValueOfObject(invocationObject.getClass().getSuperclass(),
						invocationObject, "processor");

				if (processor != null) {

					routeId = ReflectionUtils.invokeMethodOnObject(processor, GET_ROUTE_ID, new Class[] {},
							new Object[] {});

				}
				return routeId;
			} catch (Exception ex) {
				getLogger().error(getModule(), "Failed to get routeId for process");
				getLogger().debug(ex.getMessage());
				return null;
			}
		}
		// Compared against the "class <name>" form that Class.toString() produces, ignoring case;
		// only these two exact classes qualify.
		if ((invocationObject != null && invocationObject.getClass().toString().equalsIgnoreCase("class org.apache.camel.processor.Pipeline"))
					|| (invocationObject != null && invocationObject.getClass().toString().equalsIgnoreCase("class org.apache.camel.processor.RoutePipeline"))) {

			try {
				
				routeId = ReflectionUtils.invokeMethodOnObject(invocationObject, GET_ROUTE_ID, new Class[] {},
						new Object[] {});

				return routeId;
			} catch (Exception ex) {
				getLogger().error(getModule(), "Failed to get routeId for pipeline");
				getLogger().debug(ex.getMessage());
			}
		}
		return null;
	}

	/**
	 * Runs the three phases in a fixed order. Leaves under the tail's parent get their actual time
	 * first. Self times are then computed from the head down. Finally the times are reported
	 * against the head's total response time, which is the base for all percentages.
	 */
	public static void reportChildRouteMetrics(RouteNodeLinkedList routeNodeList, IAgent agent) {
		RouteInfo lastRouteInfo = routeNodeList.getTail();
		if (lastRouteInfo != null) {

			updateEndRouteTimes(lastRouteInfo);
		}

		calculateActualRouteTimes(routeNodeList.getHead());
		reportRouteActualResponseTimes(agent, routeNodeList.getHead(), getFirstRouteTotalProcessingTime(routeNodeList));

	}
	/**
	 * Called when a route finishes. If it is the route at the front of the list, that node is
	 * popped and stamped with the finish time; when the head then has the same id, the whole tree
	 * is reported. Routes started from a SEDA or VM endpoint are also reported as a child of their
	 * parent. Otherwise the finish time goes to the parent of the front node when the ids match.
	 */
	public static void calculateRouteTimesAndReportChildRouteMetrics(RouteNodeLinkedList routeNodeLinkedList,
			IAgent agent, String currentRouteId, long routeFinishTime) {

		RouteInfo headRouteInfo = routeNodeLinkedList.peek();
		if ((headRouteInfo != null) && (headRouteInfo.getRouteId().equals(currentRouteId))) {
			RouteInfo routeInfo = routeNodeLinkedList.pop();
			if (routeInfo != null) {
				routeInfo.setRouteResponseTime(routeFinishTime);
				RouteInfo headNode = routeNodeLinkedList.getHead();

				if (headNode != null && headNode.getRouteId().equals(currentRouteId)) {
					reportChildRouteMetrics(routeNodeLinkedList, agent);
				}
				// contains matches any endpoint class name that includes "SedaEndpoint", while the
				// VM case needs an exact "VmEndpoint".
				if (routeInfo.getFromEndPoint() != null && (routeInfo.getFromEndPoint().contains("SedaEndpoint")
						|| routeInfo.getFromEndPoint().equals("VmEndpoint")))
				{
					updateChildResponseTimeForSedaComponent(agent, currentRouteId, routeFinishTime, headRouteInfo,
							routeNodeLinkedList);
				}
			}
		}else {

			updateParentResponseTimeForAsyncComponents(headRouteInfo, routeFinishTime, currentRouteId);
		}

	}
	/**
	 * Handles a route that ends while another route is at the front: only the front node's
	 * immediate predecessor is checked, and its response time is overwritten when its id equals
	 * the finishing route.
	 */
	private static void updateParentResponseTimeForAsyncComponents(RouteInfo headRouteInfo, long routeFinishTime,
			String currentRouteId) {
		if (headRouteInfo != null) {
			RouteInfo parentRouteInfo = headRouteInfo.getPrevious();
			if(parentRouteInfo != null && parentRouteInfo.getRouteId().equals(currentRouteId)) {
				parentRouteInfo.setRouteResponseTime(routeFinishTime);
			}
		}
	}
	/**
	 * Records metrics for an asynchronously consumed route under its parent, or under the list
	 * tail when it has no previous node. Here routeFinishTime is recorded as the processing time
	 * as given, and the percentage is always 0.
	 */
	private static void updateChildResponseTimeForSedaComponent(IAgent agent, String currentRouteId,
			long routeFinishTime, RouteInfo routeInfo, RouteNodeLinkedList routeNodeLinkedList ) {

		// Find the route that invoked the async component.

		RouteInfo parentRouteInfo = routeInfo.getPrevious();

		if (parentRouteInfo == null) {
			parentRouteInfo = routeNodeLinkedList.getTail();
		}
		if (parentRouteInfo != null) {

			// Example name: context "ctx", parent "main", child "worker" gives
			// "Camel|Context|ctx|Route|main|ChildRoutes|worker".
			String componentName = CAMEL_CONTEXT + parentRouteInfo.getCamelContext() + ROUTE
					+ parentRouteInfo.getRouteId() + "|" + CHILD_ROUTE + currentRouteId;
			
			if (getLogger().isDebugEnabled(getModule()))
				getLogger().debug(getModule(),
						"CamelUtils:ComponentName for seda/vm component is" + componentName + "---" + routeFinishTime);

			
			agent.IAgent_getDataAccumulatorFactory()
					.safeGetLongAverageDataAccumulator(componentName + ROUTE_INVOCATION_COUNT)
					.ILongAggregatingDataAccumulator_recordDataPoint(routeInfo.getInvocationCount());
			
			agent.IAgent_getDataAccumulatorFactory()
					.safeGetLongAverageDataAccumulator(componentName + ROUTE_PROCESSING_TIME)
					.ILongAggregatingDataAccumulator_recordDataPoint(routeFinishTime);
			
			agent.IAgent_getDataAccumulatorFactory()
					.safeGetIntegerPercentageDataAccumulator(componentName + ROUTE_PROCESSING_PERCENTAGE)
					.IIntegerAggregatingDataAccumulator_recordDataPoint(0);
		}
	}

	/**
	 * Sets actual time equal to response time for every sibling of the given node, including the
	 * node itself; a node with no previous one is left as is.
	 */
	private static void updateEndRouteTimes(RouteInfo currentRoute) {
		if (currentRoute.getPrevious() != null) {
			List<RouteInfo> endNodes = currentRoute.getPrevious().getNext();
			for (RouteInfo routeInfo : endNodes) {
				routeInfo.setRouteActualResponseTime(routeInfo.getRouteResponseTime());
			}

		}
	}

	/**
	 * Sums the raw response times of the given nodes; a null or empty list gives 0.
	 */
	private static long getTotalRouteTime(List<RouteInfo> nodes) {
		long routeTime = 0;
		if (nodes != null && !nodes.isEmpty()) {
			for (RouteInfo routeInfo : nodes) {
				routeTime = routeTime + routeInfo.getRouteResponseTime();

			}
			return routeTime;
		}
		return routeTime;
	}


	/**
	 * Returns the cached "fromRouteId" when present, otherwise asks the exchange by reflection;
	 * the result is not stored here. On failure the error is logged and null is returned.
	 */
	public static String getFromRouteId(Object exchange, InvocationData data) {
		String routeId = null;
		Object fromRouteIdCached = data.get("fromRouteId");
		try {
			if (fromRouteIdCached == null) {
				final Object routeIdObject = ReflectionUtils.invokeMethodOnObject(exchange, "getFromRouteId",
						new Class[] {}, new Object[] {});
				if (routeIdObject != null) {
					routeId = (String) routeIdObject;
				}
			} else {
				routeId = (String) fromRouteIdCached;
			}
		} catch (Exception ex) {
			getLogger().error(getModule(), "Failed to get from  routeId from exchange");
			getLogger().debug(ex.getMessage());

		}

		return routeId;
	}
	
	/**
	 * Scans every route of the exchange's CamelContext and compares the route consumer's endpoint
	 * with the from-endpoint of invocation parameter 0 using equals. There is no break, so when
	 * several routes match, the last one's id wins. Any reflection failure is logged and null is
	 * returned.
	 */
	private static Object getRouteId(Object exchange, InvocationData data) {
		Object routeId = null;
		try {
			final Object camelContext = ReflectionUtils.invokeMethodOnObject(exchange, "getContext", new Class[] {},
					new Object[] {});

			@SuppressWarnings("unchecked")
			List<Object> routeDefinitions = (List<Object>) ReflectionUtils.invokeMethodOnObject(camelContext,
					"getRoutes", new Class[] {}, new Object[] {});
			for (int i = 0; i < routeDefinitions.size(); i++) {
				Object obj = routeDefinitions.get(i);
				Object consumer = ReflectionUtils.invokeMethodOnObject(obj, "getConsumer", new Class[] {},
						new Object[] {});
				Object endPointFromCosnumer = ReflectionUtils.invokeMethodOnObject(consumer, "getEndpoint",
						new Class[] {}, new Object[] {});
				Object invObject = data.getInvocationParameterAsObject(0);
				Object endPointFromInv = ReflectionUtils.invokeMethodOnObject(invObject, "getFromEndpoint",
						new Class[] {}, new Object[] {});
				if (endPointFromInv.equals(endPointFromCosnumer)) {
					routeId = ReflectionUtils.invokeMethodOnObject(obj, "getId", new Class[] {}, new Object[] {});
				}
			}
		} catch (Exception ex) {
			getLogger().error(getModule(), "CamelUtils:Failed in getting route Id:" + ex.getMessage());
		}
		return routeId;

	}


	/**
	 * The process label is clamped per name and cached under "{processLabel}", the key
	 * getProcessLabel reads first.
	 */
	public static String analyzeProcessLabel(InvocationData data) {
		String processLabel = getProcessLabel(data);

		processLabel = applyClamp(processLabel, CamelAgentService.getCamelProcessNamesClamp(),
				camelProcessorNamesCounter, camelProcessorNamesMap, "DefaultProcess");

		data.put("{processLabel}", processLabel);
		return processLabel;
	}
	
	/**
	 * Builds the label from the probe's class name, removing a known Camel package prefix and the
	 * dot after it. Example: "org.apache.camel.support.processor.X" gives "X". "Default" is
	 * returned only when a lookup error is caught after the initial assignment.
	 */
	public static String getProcessLabel(InvocationData data) {
		String processLabel = "Default";
		Object processLabelCached = data.get("{processLabel}");
		if (processLabelCached == null) {

			try {

				processLabel = data.getProbeInformation().getProbeIdentification() != null
						? data.getProbeInformation().getProbeIdentification().getProbeClassName() : null;
				if (processLabel != null) {
					for (String prefix : CAMEL_PACKAGE_PREFIXES) {
						if (processLabel.contains(prefix)) {
							processLabel = processLabel.substring(prefix.length() + 1);
						}
					}
					// Runs on the stripped name, so it fires only for a probe class that reduces
					// exactly to "SendProcessor".
					handleSendProcessor(data, processLabel);

				}
			} catch (Exception e) {
				getLogger().error(getModule(), "Error getting the processor name: " + e.getMessage());

				getLogger().debug(e);
			}

		} else {

			processLabel = (String) processLabelCached;
		}
		return processLabel;
	}

	/**
	 * For a SendProcessor, puts the current route id into the "routeName" header of the exchange's
	 * in-message, so the id travels with the message to the endpoint it is sent to.
	 */
	private static void handleSendProcessor(InvocationData data, String processLabel)
			throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		if (processLabel.equals("SendProcessor")) {
			Object message = ReflectionUtils.invokeMethodOnObject(data.getInvocationParameterAsObject(0), "getIn",
					new Class[] {}, new Object[] {});
			ReflectionUtils.invokeMethodOnObject(message, "setHeader", new Class[] { String.class, Object.class },
					new Object[] { "routeName", getRouteFromUnitOfWork(data) });
		}
	}

	/**
	 * Derives a short function name from the processor's toString and caches it under
	 * "{processFunction}". With version 3, any processor whose class name does not end in
	 * "SendProcessor" yields null, and nothing is cached.
	 */
	public static String analyzeProcessFunction(InvocationData data) {
		String processorFuntionName = "Default";
		Object processorFuntionNameCached = data.get("{processFunction}");

		if (processorFuntionNameCached == null) {
			try {

				final Object processorObject = data.getInvocationObject();
				int version = getVersion();
				if (version == 3) {
					if (processorObject.getClass().getName().endsWith("SendProcessor")) {
						processorFuntionName = processorObject.toString();
					} else {

						return null;
					}
				} else {
					processorFuntionName = processorObject.toString();
				}
				if (processorFuntionName == null) {

					processorFuntionName = "Default";
					getLogger().warn(getModule(),
							"{processFunction} cannot be retrieved from invocation data; label it as Default");
				} else {

					processorFuntionName = formatToBeResourceSafe(processorFuntionName);
					String[] layers = extractLayers(processorFuntionName);
					// Both branches keep the second non-blank layer; the "sendTo" branch also
					// covers a lone "sendTo" layer, which maps to "Default", while any other
					// single layer is kept whole.
					if (layers.length > 0 && layers[0].equals("sendTo")) {

						processorFuntionName = getNextValidLayer(1, layers);
						processorFuntionName = removeUnusedComponents(processorFuntionName);
					} else if (layers.length > 1) {
						processorFuntionName = getNextValidLayer(1, layers);
						processorFuntionName = removeUnusedComponents(processorFuntionName);

					}

				}

				data.put("{processFunction}", processorFuntionName);
				return processorFuntionName;

			} catch (Exception e) {
				getLogger().error(getModule(), "Error getting process function name: " + e.getMessage());
				getLogger().debug(e);
			}

		} else

		{
			processorFuntionName = (String) processorFuntionNameCached;

		}

		return processorFuntionName;

	}

	/**
	 * Splits on the characters [ ] ( ) { and comma; String.split drops trailing empty strings, so
	 * "a(b)" gives ["a", "b"].
	 */
	public static String[] extractLayers(String label) {

		String[] layers = label.split("\\[|\\]|\\(|\\)|\\{|\\,");

		return layers;
	}

	/**
	 * Each call returns a new ThreadLocal whose value starts as an empty StringBuilder for each
	 * thread, so the caller must keep the returned instance to reuse its builder.
	 */
	public static ThreadLocal<Object> getNameFormatterString() {
		return new ThreadLocal<Object>() {
			@Override
			protected Object initialValue() {
				return new StringBuilder();
			}
		};
	}

	/**
	 * Caps distinct metric names at clamp. A negative clamp disables capping, and a name already
	 * in clampMap passes straight through. Example with clamp 3: A, B and C raise the counter to
	 * 1, 2 and 3 and are kept. D raises it to 4, so D is reported as defaultName and the counter
	 * drops back to 3. A clamp of 0 sends every new name to defaultName.
	 */
	public static String applyClamp(String metricName, int clamp, AtomicInteger counter,
			ConcurrentMap<String, String> clampMap, String defaultName) {
		if (clamp < 0) {
			return metricName;
		}

		String result = metricName;

		String urlGroupKey = "";

		if (clampMap.containsKey(result)) {
			return result;
		}

		if (!checkClamp(counter, clamp)) {
			result = defaultName;
			counter.decrementAndGet();
		} else {

			// When another thread has just added the same name, putIfAbsent returns the existing
			// value and the counter is lowered again, so each name is counted only once.
			urlGroupKey = clampMap.putIfAbsent(result, "");
			if (urlGroupKey != null) {
				counter.decrementAndGet();
			}

		}

		return result;
	}

	/**
	 * Follows exchange.getUnitOfWork().getRouteContext().getCamelContext(). Failures are logged at
	 * debug only and give null, because callers then fall back to getCamelContextFromExchange.
	 */
	private static Object getCamelContextObjectFromUnitOfWork(Object exchange) {
		Object camelContextObj = null;
		try {

			Object unitOfWork = ReflectionUtils.invokeMethodOnObject(exchange, "getUnitOfWork", new Class[] {},
					new Object[] {});

			if (unitOfWork != null) {

				Object routeContext = ReflectionUtils.invokeMethodOnObject(unitOfWork, "getRouteContext",
						new Class[] {}, new Object[] {});

				if (routeContext != null) {

					camelContextObj   = ReflectionUtils.invokeMethodOnObject(routeContext, "getCamelContext",
							new Class[] {}, new Object[] {});
				}

			}

		} catch (Exception e) {
			getLogger().debug(getModule(),
					"Failed in getting camel context object from unit of work: " + e.getMessage()+ " will try getting it from Exchange");
			getLogger().debug(e);
		}

		return camelContextObj;
	}
	/**
	 * Returns the context's name, clamped and cached under "CamelContext"; if no context object
	 * can be found, "Default" is returned and nothing is cached.
	 */
	public static String getCamelContext(InvocationData data) {

		
		Object camelContext = null;
		String camelContextString = "Default";
		camelContext = data.get("CamelContext");
		if (camelContext == null) {
			try {
				Object exchange = data.getInvocationParameterAsObject(0);
				// Get the camel context from unit of work, falling back to the exchange
				Object camelContextObj= getCamelContextObjectFromUnitOfWork(exchange);
				if(camelContextObj == null) {
					camelContextObj= getCamelContextFromExchange(data);
					
				}
	
		
				if (camelContextObj != null) {
					camelContext = ReflectionUtils.invokeMethodOnObject(camelContextObj, "getName",
							new Class[] {}, new Object[] {});
				}

		
			} catch (Exception ex) {
				getLogger().error(getModule(), "Failed to get camel context from unit of work");
				getLogger().debug(ex.getMessage());
			}
		}
		if (camelContext != null) {

			camelContextString = (String) camelContext;
			camelContextString = applyClamp(camelContextString, CamelAgentService.getCamelContextNamesClamp(),
					contextNamesCounter, contextNamesMap, "DefaultContext");

			data.put("CamelContext", camelContextString);

		}

		return camelContextString;
	}


	/**
	 * Reads the context directly with exchange.getContext(); errors are logged and give null.
	 */
	public static Object getCamelContextFromExchange(InvocationData data) {

		Object camelContext = null;
		try {
			Object exchange = data.getInvocationParameterAsObject(0);
			camelContext = ReflectionUtils.invokeMethodOnObject(exchange, "getContext", new Class[] {},
					new Object[] {});

		} catch (Exception ex) {
			getLogger().error(getModule(), "Failed to get camel context from unit of work");
			getLogger().debug(ex.getMessage());
		}

		return camelContext;
	}



	/**
	 * With version 3 this always returns null. Otherwise it reads the OSGi "Bundle-Name" manifest
	 * header of the bundle behind the context. A cached "CamelBundleName" is used when present,
	 * and "Default" is returned when no name is found. The result is not written back to the
	 * cache.
	 */
	public static String getBundleName(InvocationData data) {
		int version = getVersion();
		if (version == 3) {
			return null;
		}else {

			Object camelBundleName = null;
			String camelBundleNameString = "Default";
			camelBundleName = data.get("CamelBundleName");
			if (camelBundleName == null) {
				try {
					Object exchange = data.getInvocationParameterAsObject(0);

					Object context= getCamelContextObjectFromUnitOfWork(exchange);
					if(context == null) {
						context = getCamelContextFromExchange(data);

					}
					// A DefaultCamelContext is skipped; other context classes are expected to
					// declare a bundleContext field that getBundleObjectFromContext reads.
					if (context != null && !context.getClass().getSimpleName().equals("DefaultCamelContext")) {

						camelBundleName = getBundleObjectFromContext(context);
					}
				} catch (Exception ex) {
					getLogger().error(getModule(), "Failed to get camel BundleName" + ex.getMessage());

					getLogger().debug(ex.getMessage());

				}
			}
			if (camelBundleName != null) {
				camelBundleNameString = (String) camelBundleName;
			}

			return camelBundleNameString;
		}
	}

	/**
	 * Reads the bundleContext field declared on the context's own class, then calls
	 * getBundle().getHeaders().get("Bundle-Name"). A null at any step, or an exception, gives
	 * null.
	 */
	public static Object getBundleObjectFromContext(Object context) {
		Object camelBundleName = null;
		try {
			Object bundleContext = ReflectionUtils.getFieldValueOfObject(context.getClass(), context, "bundleContext");
			if (bundleContext != null) {

				Object bundle = ReflectionUtils.invokeMethodOnObject(bundleContext, "getBundle", new Class[] {},
						new Object[] {});
				if (bundle != null) {

					Object headers = ReflectionUtils.invokeMethodOnObject(bundle, "getHeaders", new Class[] {},
							new Object[] {});
					if (headers != null) {
						camelBundleName = ReflectionUtils.invokeMethodOnObject(headers, "get",
								new Class[] { Object.class }, new Object[] { "Bundle-Name" });
					}
				}
			}
		} catch (Exception ex) {
			getLogger().error(getModule(), "Failed in getBundleObjectFromContext " + ex.getMessage());

			getLogger().debug(ex.getMessage());
		}
		return camelBundleName;
	}

	/**
	 * Increments the counter and returns true while the new count is at or below the configured
	 * value. The step that reaches the value exactly logs the info message once. Every count above
	 * it returns false, and applyClamp then lowers the counter again.
	 */
	private static boolean checkClamp(AtomicInteger counter, int configuredClampValue) {
		if (configuredClampValue < 0) {
			return true;
		} else {
			int currentClampValue = counter.incrementAndGet();
			if (currentClampValue >= configuredClampValue) {
				if (currentClampValue == configuredClampValue) {
					getLogger().info("Camel Process/Route/Context name metric clamp of " + configuredClampValue
							+ " reached, All metics will now report under the Default group.");
					return true;
				} else {
					return false;
				}
			} else {
				return true;
			}
		}
	}

	/**
	 * Walks the tree depth-first and, for each parent-to-child edge, records three metrics: the
	 * child's invocation count, its actual response time, and that time as a rounded percentage of
	 * totalRouteProcessingTime. Edges are skipped when the parent has no route id or context. The
	 * recursion still visits every child.
	 */
	public static void reportRouteActualResponseTimes(IAgent agent, RouteInfo currentRoute,
			long totalRouteProcessingTime) {
		if (currentRoute == null) {
			return;
		}
		try {
			String childRouteId = null;

			String currentRouteId = currentRoute.getRouteId();
			List<RouteInfo> childRouteInfos = currentRoute.getNext();
			if (childRouteInfos == null) {

				return;
			}
			RouteInfo childRouteInfo = null;

			for (int index = 0; index < childRouteInfos.size(); index++) {
				childRouteInfo = childRouteInfos.get(index);
				if (childRouteInfo != null) {
					if (currentRouteId != null) {
						childRouteId = childRouteInfo.getRouteId();

						if (currentRoute.getCamelContext() != null) {
							String componentName = CAMEL_CONTEXT + currentRoute.getCamelContext() + ROUTE
									+ currentRouteId + "|" + CHILD_ROUTE + childRouteId;
							agent.IAgent_getDataAccumulatorFactory()
									.safeGetLongAverageDataAccumulator(componentName + ROUTE_INVOCATION_COUNT)
									.ILongAggregatingDataAccumulator_recordDataPoint(childRouteInfo.getInvocationCount());

							agent.IAgent_getDataAccumulatorFactory()
									.safeGetLongAverageDataAccumulator(componentName + ROUTE_PROCESSING_TIME)
									.ILongAggregatingDataAccumulator_recordDataPoint(childRouteInfo.getRouteActualResponseTime());

							if (getLogger().isDebugEnabled(getModule()))
								getLogger().debug("CamelUtils:Route Processing Time after subtracting :" + currentRouteId
										+ "----" + childRouteId + "-------" + childRouteInfo.getRouteActualResponseTime()
										+ "----" + totalRouteProcessingTime);
							float routePercentage = 0;
							float roundedRoutePercentage = 0;
							if (totalRouteProcessingTime > 0) {
								// Example: child actual time 30 and total 120 give 25.0, which is
								// recorded as 25. A total of 0 or less records 0.
								routePercentage = ((float) childRouteInfo.getRouteActualResponseTime() / (float) totalRouteProcessingTime)
										* 100;
								roundedRoutePercentage = Math.round(routePercentage);

							}

							agent.IAgent_getDataAccumulatorFactory()
									.safeGetIntegerPercentageDataAccumulator(componentName + ROUTE_PROCESSING_PERCENTAGE)
									.IIntegerAggregatingDataAccumulator_recordDataPoint((int) roundedRoutePercentage);

							if (getLogger().isDebugEnabled(getModule()))
								getLogger().debug(getModule(), "CamelUtils:Child Route Processing Time in percentage :"
										+ currentRouteId + "----" + childRouteId + "---" + (int) roundedRoutePercentage);

						}
					}
				}
				reportRouteActualResponseTimes(agent, childRouteInfo, totalRouteProcessingTime);
			}
		} catch (Exception ex) {
			getLogger().error(getModule(), "Failed to report child routes response time");
			getLogger().debug(ex);
		}
	}

	/**
	 * Sets each node's actual time to its response time minus the sum of its direct children's
	 * response times, then recurses into the children. Example: a parent at 100 with children at
	 * 30 and 20 gets 50; a leaf, whose child list is null, keeps its own time.
	 */
	public static void calculateActualRouteTimes(RouteInfo currentRoute) {
		if (currentRoute == null) {
			return;
		}
		try {
			List<RouteInfo> childRouteInfos = currentRoute.getNext();
			if (childRouteInfos == null) {

				currentRoute.setRouteActualResponseTime(currentRoute.getRouteResponseTime());
				if (getLogger().isDebugEnabled(getModule()))

					getLogger().debug(getModule(),
							"CamelUtils:RouteInfo of currentroute in calculateActualRouteTimes:" + currentRoute);
				return;
			}
			long childRoutesTotalTime = getTotalRouteTime(childRouteInfos);

			currentRoute.setRouteActualResponseTime(currentRoute.getRouteResponseTime() - childRoutesTotalTime);

			if (getLogger().isDebugEnabled(getModule()))
				getLogger().debug(getModule(),
						"CamelUtils:RouteInfo in calculateActualRouteTimes:" + currentRoute);

			RouteInfo childRouteInfo = null;
			for (int index = 0; index < childRouteInfos.size(); index++) {
				childRouteInfo = childRouteInfos.get(index);

				calculateActualRouteTimes(childRouteInfo);
			}
		} catch (Exception ex) {
			getLogger().error(getModule(), "Failed to execute calculateActualRouteTimes");
			getLogger().debug(ex);
		}

	}
	/**
	 * The head's response time, or 0 for an empty list, is the base for every child percentage.
	 */
	private static long getFirstRouteTotalProcessingTime(RouteNodeLinkedList routeNodeList) {
		long totalRouteProcessingTime = 0;
		RouteInfo headRouteInfo = routeNodeList.getHead();
		if (headRouteInfo != null) {
			totalRouteProcessingTime = headRouteInfo.getRouteResponseTime();
		}
		return totalRouteProcessingTime;
	}

	/**
	 * Recursively records, for each route in the tree, its actual time as a rounded percentage of
	 * the total, under a name with no child segment.
	 */
	private static void reportRouteTimeInPercentage(RouteInfo currentRoute, long totalRouteProcessingTime,
			IAgent agent, RouteNodeLinkedList routeNodeList) {
		if (currentRoute == null) {
			return;
		}
		try {

			float routePercentage = ((float) currentRoute.getRouteActualResponseTime() / (float) totalRouteProcessingTime)
					* 100;
			float roundedRoutePercentage = Math.round(routePercentage);
			if (currentRoute.getCamelContext() != null) {
				String componentName = CAMEL_CONTEXT + currentRoute.getCamelContext() + ROUTE
						+ currentRoute.getRouteId();
				agent.IAgent_getDataAccumulatorFactory()
						.safeGetIntegerPercentageDataAccumulator(componentName + ROUTE_PROCESSING_PERCENTAGE)
						.IIntegerAggregatingDataAccumulator_recordDataPoint((int) roundedRoutePercentage);

				if (getLogger().isDebugEnabled(getModule()))
					getLogger().debug(getModule(),
							"CamelUtils:Each Route Processing Time in percentage :" + currentRoute.getRouteId() + "----"
									+ currentRoute.getCamelContext() + "---" + (int) roundedRoutePercentage);
			}

			List<RouteInfo> childRouteInfos = currentRoute.getNext();
			if (childRouteInfos == null) {

				return;
			}
			RouteInfo childRouteInfo = null;

			for (int index = 0; index < childRouteInfos.size(); index++) {
				childRouteInfo = childRouteInfos.get(index);

				reportRouteTimeInPercentage(childRouteInfo, totalRouteProcessingTime, agent, routeNodeList);
			}
		} catch (Exception ex) {
			getLogger().error(getModule(), "Failed to execute reportRouteTimeInPercentage");
			getLogger().debug(ex);
		}

	}

	/**
	 * Returns the simple class name of the exchange's from-endpoint, or "Default" when it is null
	 * or cannot be read.
	 */
	public static String getExchangeFromEndPoint(Object exchange) {
		String fromEndPointString = "Default";
		try {
			Object fromEndPointObj = ReflectionUtils.invokeMethodOnObject(exchange, "getFromEndpoint", new Class[] {},
					new Object[] {});
			if (fromEndPointObj != null) {
				if (fromEndPointObj.getClass() != null)
					fromEndPointString = fromEndPointObj.getClass().getSimpleName();
			}
		} catch (Exception ex) {
			getLogger().error(getModule(), "Failed to execute getExchangeFromEndPoint");
			getLogger().debug(ex);
		}
		return fromEndPointString;

	}
	
	public static String getFileConsumerPath(InvocationData data) {

		String fileConsumerPath  ="Default";
		try {

			Object exchange = data.getInvocationParameterAsObject(0);

			if (exchange != null) {
				Object endPoint = ReflectionUtils.invokeMethodOnObject(exchange, "getFromEndpoint", new Class[] {},
						new Object[] {});

				if (endPoint != null) {
					Object fileConsumerObject = ReflectionUtils.invokeMethodOnObject(endPoint, "getEndpointUri",
							new Class[] {}, new Object[] {});

					if (fileConsumerObject != null) {

						fileConsumerPath = (String) fileConsumerObject;
						fileConsumerPath = fileConsumerPath.substring(7); // Removes the file://

						int index = fileConsumerPath.indexOf('?');
						if (index != -1) {

							fileConsumerPath = fileConsumerPath.substring(0, index);
						}
						fileConsumerPath = fileConsumerPath.replace(':', '/');
						fileConsumerPath = formatToBeResourceSafe(fileConsumerPath);
						if (fileConsumerPath.contains("%5C")) {
							fileConsumerPath = fileConsumerPath.replaceAll("%5C", "/");
						}

					}

				}
			}

		} catch (Exception ex) {
			getLogger().error(getModule(), "Failed to execute getFileConsumerPath");
			getLogger().debug(ex);

		}
		return fileConsumerPath;
	}

	/**
	 * Returns the bundle name, or the literal "FileCosnumer" when the name is null, "Default" or
	 * cannot be read; with version 3 getBundleName returns null, so the literal is used.
	 */
	public static String getFileConsumerAppName(InvocationData data) {

		String fileConsumerPath  ="FileCosnumer";
		try {


			String bundleName = getBundleName(data);
			if (bundleName != null && !bundleName.equals("Default")) {
				fileConsumerPath = bundleName;

			}
		}catch (Exception ex) {
			getLogger().error(getModule(), "Failed to execute getFileConsumerPath");
			getLogger().debug(ex);

		}
		return fileConsumerPath;

	}
	/**
	 * Sets "applicationKey" in map from the cached bundle name, falling back to the route object's
	 * application name. When neither is available, map is left unchanged, and errors are logged
	 * rather than thrown.
	 */
	public static void updateApplicationNameInCallBack(InvocationData data,  Map map,CamelWilyRouteObject camelWilyRouteObj) {
		String bundleName;
		try {
		if (data.get("CamelBundleName") != null) {
			bundleName = (String) data.get("CamelBundleName");

			if (getLogger().isDebugEnabled(getModule())) {
				getLogger().debug(getModule(),
						"DefaultChannelTracer:BundleName in callback" + bundleName);
			}
			map.put("applicationKey", bundleName);

		} else if (camelWilyRouteObj != null) {

			String applicationName = camelWilyRouteObj.getApplicationName();
			if (applicationName != null) {

				if (getLogger().isDebugEnabled(getModule())) {
					getLogger().info("DefaultChannelTracer:ApplicationName in callback:" + applicationName);
				}

				map.put("applicationKey", applicationName);
			}

		}
	}
		catch (Exception e) {
			getLogger().error(getModule(), "DefaultChannelTracer:Error in IInvocationDataParameterCallback_addParameters: " + e.getMessage());
			getLogger().debug(e);
		}
	}
	
	
	public static boolean ifPropertyPresent(Set<String> properties,String propertyName) {
		return properties.contains(propertyName);
	}
	
	/**
	 * Collects only the fields declared directly on the given class, not inherited ones; duplicate
	 * names collapse in the set.
	 */
	public static Set<String> getAllFields(Class<?> type) {
		Set<String> fields = new HashSet<String>();

		for (Field field : type.getDeclaredFields()) {
			fields.add(field.getName());
		}

		return fields;
	}

}
