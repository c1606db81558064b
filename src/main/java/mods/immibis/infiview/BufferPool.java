/*
 * Reuses buffers last in, first out: getBuffer takes the most recently returned one and creates a
 * new one only when none is free.
 */
package mods.immibis.infiview;

import java.util.ArrayDeque;

/** Hands out buffers, reusing returned ones before creating new ones. Safe to use from any thread. */
public abstract class BufferPool<T> {
	private final ArrayDeque<T> free = new ArrayDeque<T>();
	
	protected abstract T create();
	
	public synchronized T getBuffer() {
		T buffer = free.poll();
		return buffer != null ? buffer : create();
	}
	
	public synchronized void returnBuffer(T buffer) {
		free.push(buffer);
	}
}
