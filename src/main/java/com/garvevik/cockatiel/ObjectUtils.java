/*
 * Equality that allows nulls: two nulls match, and a null first argument matches nothing else.
 */
package com.garvevik.cockatiel;

final class ObjectUtils {
	private ObjectUtils() {
	}

	static boolean isEqual(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
