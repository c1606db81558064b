/*
 * Runs queued operations in order on one daemon thread, so it never keeps the JVM alive; the same
 * operation is routed to its IO or CPU step by the thread it is queued on.
 */
package mods.immibis.infiview;

import java.util.concurrent.LinkedBlockingQueue;

/** A daemon thread that runs its queued operations in order: the IO stage, or the CPU stage. */
public class OperationThread extends Thread {
	private final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
	private final boolean isIOThread;
	
	public OperationThread(String name, boolean isIOThread) {
		super(name);
		this.isIOThread = isIOThread;
		setDaemon(true);
	}
	
	public void enqueue(PendingLoadOperation op) {
		queue.add(isIOThread ? op::doIOLoadNow : op::doDecompressNow);
	}
	
	public void enqueue(PendingMergeOperation op) {
		queue.add(isIOThread ? op::doIOOperationNow : op::doCPUOperationNow);
	}
	
	@Override
	public void run() {
		try {
			while(true)
				queue.take().run();
		} catch(InterruptedException e) {
			// the thread ends
		}
	}
}
