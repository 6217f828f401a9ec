/*
 * Keeps per-exchange tracing state: a last-in-first-out stack of Routeinfo records, plus an
 * end-boundary flag and an exception object of any type. Each record holds a route name, start
 * time, metric path and ttid. Callers push with insertRoute, then read or remove the newest entry
 * with peek and popTop.
 */
package com.ca.apm.agent.extension.camel.util;

import java.util.ArrayDeque;

public class CamelContext {

	public boolean isEndBoundary() {

		return isEndBoundary;
	}

	public void setEndBoundary(boolean isEndBoundary) {
		this.isEndBoundary = isEndBoundary;
	}

	private boolean isEndBoundary;
	public Object getException() {
		return exception;
	}

	public void setException(Object exception) {
		this.exception = exception;
	}

	private Object exception;

	ArrayDeque<Routeinfo> routeinfos = null;

	public CamelContext() {
		routeinfos = new ArrayDeque<Routeinfo>();
	}

	public Routeinfo peek() {
		return routeinfos != null ? routeinfos.peek() : null;
	}

	public int length() {
		return routeinfos != null ? routeinfos.size() : 0;
	}

	/**
	 * Removes the newest route. Unlike peek, which returns null, ArrayDeque.pop throws
	 * NoSuchElementException when the stack is empty.
	 */
	public Routeinfo popTop() {
		return routeinfos != null ? routeinfos.pop() : null;
	}

	public void insertRoute(String name, long startTime,
			String metricPath, String ttid) {
		Routeinfo routeinfo = new Routeinfo(name, startTime, metricPath, ttid);
		routeinfos.push(routeinfo);
	}

	/**
	 * Its fields are package-visible and set only in its constructor; outside the package they can
	 * only be read through the getters.
	 */
	public static class Routeinfo {
		String name;

		long startTime;
		String metricPath;
		String ttid;

		public Routeinfo(String name, long startTime, String metricPath,
				String ttid) {
			this.name = name;
			this.startTime = startTime;
			this.metricPath = metricPath;
			this.ttid = ttid;

		}

		public String getName() {
			return name;
		}

		public long getStartTime() {
			return startTime;
		}

		public String getMetricPath() {
			return metricPath;
		}

		public String getTtid() {
			return ttid;
		}

	}

}
