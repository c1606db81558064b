/*
 * Helpers shared by the tests: each open gives a fresh temporary world on the one GL window,
 * tickUntil drives onTick on the test thread as the host would, and the rest build compressed
 * series, attach image data and read textures back.
 */
package mods.immibis.infiview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.function.IntUnaryOperator;

import host.Host;
import mods.immibis.infiview.storage.CachedQuadTreeNode;
import mods.immibis.infiview.storage.ImageJPEGCompressor;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.GL11;

/** Opens the stand-in host's window and a new world for a test, and ticks the mod as the host does. */
public class TestWorld {
	/** Returns the new world's root node. */
	public static CachedQuadTreeNode open() throws Exception {
		// The window is created once and kept for later tests, since GL calls need its context.
		if(!Display.isCreated())
			Host.openWindow();
		// A new temporary folder each time, so every test starts from an empty tree and replaces
		// storageManager.
		InfiViewMod.onWorldStorageOpened(Files.createTempDirectory("infiview").toFile());
		return InfiViewMod.storageManager.getRootNode();
	}
	
	/** Adds child 0 down from node until one of the given size. */
	public static CachedQuadTreeNode descend(CachedQuadTreeNode node, int size) throws IOException {
		// Example: going from the root of 1024 down to size 8 adds seven nodes.
		while(node.getSize() > size)
			node = node.addChild(0);
		return node;
	}
	
	public static void tickUntil(BooleanSupplier done) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 20000;
		while(!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			InfiViewMod.onTick();
			// The pause gives the IO and CPU threads time between ticks.
			Thread.sleep(2);
		}
	}
	
	/** A compressed image series, each direction of one colour (0xRRGGBBAA). */
	public static byte[] series(IntUnaryOperator colourOfDirection) {
		ByteBuffer images = ByteBuffer.allocate(64*64*4*42);
		for(int d = 0; d < 42; d++)
			for(int i = 0; i < 64*64; i++)
				images.putInt(colourOfDirection.applyAsInt(d));
		// All 42 directions are stacked into one image 64 pixels wide and 2688 tall.
		return ImageJPEGCompressor.compressImage(images, 64, 64*42);
	}
	
	public static NodeImageData loadImageData(CachedQuadTreeNode node) {
		node.loadedImageData = new NodeImageData(node);
		node.loadedImageData.lastAccessTime = NodeImageData.expiryTickCounter;
		return node.loadedImageData;
	}
	
	public static ByteBuffer readTexture(NodeImageData data) {
		ByteBuffer pixels = BufferUtils.createByteBuffer(64*64*4*16);
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, data.getGLTexture());
		GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
		return pixels;
	}
	
	/** Asserts that pixel number index is the colour, within JPEG's error. */
	public static void assertColour(int rgba, ByteBuffer pixels, int index) {
		for(int c = 0; c < 4; c++)
			assertEquals("channel "+c+" of pixel "+index, (rgba >>> (24 - 8*c)) & 255, pixels.get(index*4 + c) & 255, 12);
	}
}
