/*
 * Loads stored series into a node's image data through the tick loop. It checks that the chosen
 * direction's pixels arrive, that a minichunk with no series or a bad one stays out of the present
 * mask, and that the pooled buffer comes back.
 */
package mods.immibis.infiview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.nio.ByteBuffer;

import mods.immibis.infiview.storage.CachedQuadTreeNode;

import org.junit.Test;

public class PendingLoadOperationTest {
	private static int colour(int direction) {
		// RGBA with red 6d, green 250-5d, blue 100 and alpha 255; d=5 gives 30,225,100,255, and
		// every d up to 41 keeps each byte in range.
		return (direction*6) << 24 | (250 - direction*5) << 16 | 100 << 8 | 255;
	}
	
	@Test
	public void loadsTheStoredImageOfEachDirectionAndClearsAnAbsentOne() throws Exception {
		CachedQuadTreeNode node = TestWorld.descend(TestWorld.open(), 8); // 2 minichunks
		node.writeCompressedImageSeriesNow(1, TestWorld.series(PendingLoadOperationTest::colour));
		NodeImageData data = TestWorld.loadImageData(node);
		
		for(int direction : new int[] {5, 30}) {
			data.checkMinichunkDirection(1, direction);
			TestWorld.tickUntil(() -> data.getCurrentDirection(1) == direction);
			// Mask 2 is bit 1: only minichunk 1 has an image.
			assertEquals(2, data.getImagePresentMask());
			ByteBuffer texture = TestWorld.readTexture(data);
			TestWorld.assertColour(colour(direction), texture, 64*64); // first row of minichunk 1
			TestWorld.assertColour(colour(direction), texture, 128*64 - 1); // its last row
		}
		
		data.checkMinichunkDirection(0, 5);
		TestWorld.tickUntil(() -> data.getCurrentDirection(0) == 5);
		assertEquals(2, data.getImagePresentMask());
	}
	
	@Test
	public void clearsAnUnreadableOrCorruptMinichunkAndReturnsItsBuffer() throws Exception {
		CachedQuadTreeNode node = TestWorld.descend(TestWorld.open(), 8);
		// A series ID far past the end of the image file, so the read fails.
		InfiViewMod.storageManager.quadTreeFile.setImageSeries(node.getImageSeriesRefPoint(0), 1L << 40);
		// Three bytes are not a JPEG, so decompression fails.
		node.writeCompressedImageSeriesNow(1, new byte[] {1, 2, 3});
		NodeImageData data = TestWorld.loadImageData(node);
		
		for(int y = 0; y < 2; y++) {
			ByteBuffer buffer = InfiViewMod.renderchunkImageBuffers.getBuffer();
			// The pool hands out the last returned buffer first, so getting this same buffer back
			// after the load shows that the load returned it.
			InfiViewMod.renderchunkImageBuffers.returnBuffer(buffer);
			data.checkMinichunkDirection(y, 5);
			int minichunk = y;
			TestWorld.tickUntil(() -> data.getCurrentDirection(minichunk) == 5);
			assertEquals(0, data.getImagePresentMask());
			assertSame(buffer, InfiViewMod.renderchunkImageBuffers.getBuffer());
		}
	}
}
