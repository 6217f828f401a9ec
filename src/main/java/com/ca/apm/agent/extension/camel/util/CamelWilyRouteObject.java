package com.ca.apm.agent.extension.camel.util;

/**
 * The extension's route state, kept as a property of each exchange: the first route the exchange entered,
 * its application name and the graph of the routes it went through.
 */
public class CamelWilyRouteObject {

	private String firstRoute;
	private String applicationName;
	/**
	 * Created with the object and never replaced, since there is no setter, so the route graph is
	 * never null and callers always share this one list.
	 */
	private RouteNodeLinkedList routeNodeLinkedList = new RouteNodeLinkedList();

	public String getFirstRoute() {
		return firstRoute;
	}

	public void setFirstRoute(String firstRoute) {
		this.firstRoute = firstRoute;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	public RouteNodeLinkedList getRouteNodeLinkedList() {
		return routeNodeLinkedList;
	}
}
