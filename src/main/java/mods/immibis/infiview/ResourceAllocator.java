/*
 * Atomic counters shared across threads; onTick stops starting loads once loadOperationsAwaitingIO
 * reaches its limit.
 */
package mods.immibis.infiview;

import java.util.concurrent.atomic.AtomicInteger;

/** Counts the operations in flight, so the tick can limit how many it starts. */
public class ResourceAllocator {
	public static final AtomicInteger loadOperationsAwaitingIO = new AtomicInteger();
	public static final AtomicInteger loadOperationsAwaitingCPU = new AtomicInteger();
	public static final AtomicInteger mergeOperationsRunning = new AtomicInteger();
}
