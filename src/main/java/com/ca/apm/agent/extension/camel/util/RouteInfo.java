/*
 * Mutable node for one Camel route in a route graph. It holds the route id, its context name, its
 * from endpoint, two response times and an invocation count. Links point to one previous node and
 * a list of next nodes. All access goes through plain getters and setters with no synchronization.
 */
package com.ca.apm.agent.extension.camel.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * This class will be used represents each route in camel route graph.
 * 
 *
 */

public class RouteInfo {
	
	private String routeId;
	private long routeResponseTime;
	private long routeActualResponseTime;
	private int invocationCount;
	/**
	 * Created lazily by setNext, so getNext returns null until the first successor is added.
	 */
	private List<RouteInfo> next;
	/**
	 * Single back-link; each setPrevious call replaces it.
	 */
	private RouteInfo previous;
	private String camelContext;
	private String fromEndPoint;
	public String getFromEndPoint() {
		return fromEndPoint;
	}

	public void setFromEndPoint(String fromEndPoint) {
		this.fromEndPoint = fromEndPoint;
	}

	public String getCamelContext() {
		return camelContext;
	}

	public void setCamelContext(String camelContext) {
		this.camelContext = camelContext;
	}
	

	public int getInvocationCount() {
		return invocationCount;
	}

	public void setInvocationCount(int invocationCount) {
		this.invocationCount = invocationCount;
	}

	public void setRouteActualResponseTime(long routeActualResponseTime){
		this.routeActualResponseTime = routeActualResponseTime;
	}
	
	public long getRouteActualResponseTime(){
		return this.routeActualResponseTime;
	}


	public List<RouteInfo> getNext() {
		return next;
	}

	/**
	 * Appends instead of replacing, so adding the same route twice stores it twice.
	 */
	public void setNext(RouteInfo routeInfo) {
		if(next==null){
			next = new ArrayList<RouteInfo>();
		}
		next.add(routeInfo);
	}

	public RouteInfo getPrevious() {
		return previous;
	}

	public void setPrevious(RouteInfo previous) {
		this.previous = previous;
	}

	public long getRouteResponseTime() {
		return routeResponseTime;
	}

	public void setRouteResponseTime(long routeResponseTime) {
		this.routeResponseTime = routeResponseTime;
	}

	public String getRouteId() {
		return routeId;
	}

	/**
	 * The value passed in is stored as the route id.
	 */
	public void setRouteId(String endPoint) {
		this.routeId = endPoint;
	}

	public String toString(){
		
		// Leaves out the links, so printing never walks into the previous or next nodes.
		return "RouteInfo : [Context:"+getCamelContext()+"---RouteId:"+ getRouteId()+"---RouteResponseTime:"+getRouteResponseTime()+"----RouteActualResponseTime:"+getRouteActualResponseTime()+"]";
		
	}
	
	

}
