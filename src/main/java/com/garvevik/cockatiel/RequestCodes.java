package com.garvevik.cockatiel;

import java.util.concurrent.atomic.AtomicInteger;

final class RequestCodes {
	private static final AtomicInteger last = new AtomicInteger(1000);

	private RequestCodes() {
	}

	/**
	 * A request code no earlier call gave.
	 */
	static int next() {
		return last.incrementAndGet();
	}
}
