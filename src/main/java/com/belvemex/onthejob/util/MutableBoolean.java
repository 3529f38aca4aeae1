/*
 * Boolean holder that a callee can set so the caller sees the change.
 */
package com.belvemex.onthejob.util;

public final class MutableBoolean {
	public boolean value;
	public MutableBoolean(boolean value) {
		super();
		this.value = value;
	}
}
