package com.fenlerel.util;

public final class Assertions {

	private Assertions() {
	}

	/** Throws an unchecked IllegalStateException when the condition is false. */
	public static void check(boolean condition) {
		if (!condition)
			throw new IllegalStateException("assertion failed");
	}
}
