/*
 * Runs the mod's per-tick work on the host's GL thread and owns the state its operations share.
 * Opening storage records that thread and starts the IO and CPU workers once. Each tick then
 * drains the callbacks posted from other threads, starts queued loads while few await IO, advances
 * texture downloads and ticks image-data expiry.
 */
package mods.immibis.infiview;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import mods.immibis.infiview.storage.StorageManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL15;

/** The mod's entry points, called by the host, and the state shared by its operations. */
public class InfiViewMod {
	public static final Logger LOGGER = LogManager.getLogger("InfiView");
	
	/** Load operations are started from the tick while few enough await IO. */
	private static final int MAX_LOADS_AWAITING_IO = 8;
	
	public static StorageManager storageManager;
	public static Thread mainThread;
	/** Each merge renders at 2^multiSampleLevel times the stored size, then scales down. */
	public static int multiSampleLevel = 1;
	
	/** Main thread only. */
	public static final Queue<PendingLoadOperation> loadQueue = new ArrayDeque<PendingLoadOperation>();
	/**
	 * Concurrent because the worker threads post to it through executeOnMainThread while onTick
	 * drains it.
	 */
	public static final Queue<Runnable> mainThreadCallbackQueue = new ConcurrentLinkedQueue<Runnable>();
	
	public static final OperationThread ioThread = new OperationThread("InfiView IO", true);
	public static final OperationThread cpuThread = new OperationThread("InfiView CPU", false);
	public static final TextureDownloadQueue textureDownloadQueue = new TextureDownloadQueue();
	
	/** One uncompressed image series: 42 directions of 64x64 RGBA. */
	public static final BufferPool<ByteBuffer> renderchunkImageBuffers = new BufferPool<ByteBuffer>() {
		@Override
		protected ByteBuffer create() {
			// 42*64*64*4 = 688128 bytes, allocated as a direct buffer.
			return BufferUtils.createByteBuffer(64*64*4*42);
		}
	};
	/** Pixel-pack buffer names; main thread only. */
	public static final BufferPool<Integer> arrayImagePBOs = new BufferPool<Integer>() {
		@Override
		protected Integer create() {
			// Generating a GL buffer needs the current GL context, hence main thread only.
			return GL15.glGenBuffers();
		}
	};
	
	public static void executeOnMainThread(Runnable r) {
		mainThreadCallbackQueue.add(r);
	}
	
	/** Called by the host when a world's storage opens, on its GL thread. */
	public static void onWorldStorageOpened(File folder) throws IOException {
		mainThread = Thread.currentThread();
		storageManager = new StorageManager(folder);
		// A thread can be started only once, so a later world open keeps the running workers and
		// only replaces the storage manager.
		if(ioThread.getState() == Thread.State.NEW) {
			ioThread.start();
			cpuThread.start();
		}
	}
	
	/** Called by the host once per tick, on its GL thread. */
	public static void onTick() {
		Runnable callback;
		// Callbacks posted while this loop runs are also run this tick, since poll sees them.
		while((callback = mainThreadCallbackQueue.poll()) != null)
			callback.run();
		
		while(!loadQueue.isEmpty() && ResourceAllocator.loadOperationsAwaitingIO.get() < MAX_LOADS_AWAITING_IO)
			loadQueue.poll().start();
		
		textureDownloadQueue.tick();
		
		NodeImageData.expiryTickCounter++;
		NodeImageData.checkNIDExpiry();
	}
}
