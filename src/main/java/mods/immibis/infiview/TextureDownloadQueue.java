/*
 * Two queues give each merge's download a tick's delay: tick first completes what was started last
 * tick, then starts everything queued since.
 */
package mods.immibis.infiview;

import java.util.ArrayDeque;

/** Main thread only. A merge's download is started on one tick and completed on the next, so the
 * GPU can fill the pixel-pack buffer in between. */
public class TextureDownloadQueue {
	private final ArrayDeque<PendingMergeOperation> queued = new ArrayDeque<PendingMergeOperation>();
	private final ArrayDeque<PendingMergeOperation> downloading = new ArrayDeque<PendingMergeOperation>();
	
	public void enqueue(PendingMergeOperation op) {
		queued.add(op);
	}
	
	public void tick() {
		PendingMergeOperation op;
		// Completing before starting keeps an operation started this tick from completing in the
		// same tick.
		while((op = downloading.poll()) != null)
			op.onDownloadCompleted();
		while((op = queued.poll()) != null) {
			op.doDownloadNow();
			downloading.add(op);
		}
	}
}
