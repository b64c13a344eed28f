package com.valvatia.webapp.engine;

import com.valvatia.webapp.WebAppAccess;

import java.util.LinkedList;

/**
 * The model instances whose code runs on the current thread, innermost on top.
 */
public class CurrentWebAppAccessStack {

	private static final ThreadLocal<LinkedList<WebAppAccess>> stack = new ThreadLocal<LinkedList<WebAppAccess>>() {
		protected LinkedList<WebAppAccess> initialValue() {
			return new LinkedList<WebAppAccess>();
		}
	};

	public static void push(WebAppAccess wa) {
		stack.get().addFirst(wa);
	}

	public static void pop() {
		stack.get().removeFirst();
	}

	/**
	 * @return the innermost running instance, or null
	 */
	public static WebAppAccess peek() {
		return stack.get().peekFirst();
	}
}
