/*
 * Builds a tree of RouteInfo nodes. The first node added becomes the head, and each later node is
 * linked under whichever node is on top of routeStack, so callers push a node before adding its
 * children and pop it afterwards. The cached tail is cleared on every link and rebuilt lazily.
 */
package com.ca.apm.agent.extension.camel.util;

import java.util.ArrayDeque;
import java.util.Deque;

public class RouteNodeLinkedList {
	private RouteInfo head;
	private RouteInfo tail;

	public Deque<RouteInfo> getRouteStack() {
		return routeStack;
	}

	int size;
	private Deque<RouteInfo> routeStack = new ArrayDeque<RouteInfo>();

	public RouteInfo getHead() {
		return head;
	}

	public RouteInfo getTail() {
		if (tail == null) {
			computeTail();
		}
		return tail;
	}

	/**
	 * Walks down from head, following the last child of each node. If a node's child list is
	 * non-null but empty, tail ends as null.
	 */
	private void computeTail() {
		RouteInfo temp = head;
		while (temp != null && temp.getNext() != null) {
			if (temp.getNext() != null && !temp.getNext().isEmpty()) {
				temp = temp.getNext().get(temp.getNext().size() - 1);
			} else {
				temp = null;
			}

		}
		tail = temp;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public boolean isEmpty() {
		return this.head == null;
	}

	public void addNode(RouteInfo data) {

		if (this.head == null) {
			head = data;
			tail = null;
		} else {
			RouteInfo temp = routeStack.peek();

			if (temp != null) {
				data.setPrevious(temp);
				temp.setNext(data);
				tail = null;

			}
		}
		this.size++;
	}

	public void push(RouteInfo routeInfo) {
		routeStack.push(routeInfo);
	}

	public RouteInfo pop() {
		return routeStack.pop();
	}

	public RouteInfo peek() {
		return routeStack.peek();
	}

	

}
