/*
 * Merges a node's children into one minichunk and follows the chain of merges up to the root. It
 * checks where each child lands when seen from above, that absent or unreadable children stay
 * transparent, and that the merge returns its pooled buffer.
 */
package mods.immibis.infiview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.nio.ByteBuffer;

import mods.immibis.infiview.storage.CachedQuadTreeNode;
import mods.immibis.infiview.storage.QuadTreeFile;

import org.junit.Test;

public class PendingMergeOperationTest {
	private static final int DOWN = 40;
	
	@Test
	public void mergesTheChildrenIntoTheNodeAndOnUpToTheRoot() throws Exception {
		CachedQuadTreeNode root = TestWorld.open();
		CachedQuadTreeNode node = TestWorld.descend(root, 16);
		QuadTreeFile quadTreeFile = InfiViewMod.storageManager.quadTreeFile;
		// 0xRRGGBBAA, both opaque.
		int red = 0xFF0000FF, green = 0x00FF00FF;
		// child 2 is absent
		CachedQuadTreeNode redChild = node.addChild(0), greenChild = node.addChild(3), unreadableChild = node.addChild(1);
		for(int y = 0; y < 2; y++) {
			redChild.writeCompressedImageSeriesNow(y, TestWorld.series(d -> red));
			greenChild.writeCompressedImageSeriesNow(y, TestWorld.series(d -> green));
			// Far past the image file's end, so this child's series can't be read.
			quadTreeFile.setImageSeries(unreadableChild.getImageSeriesRefPoint(y), 1L << 40);
		}
		NodeImageData data = TestWorld.loadImageData(node);
		data.checkMinichunkDirection(0, DOWN);
		TestWorld.tickUntil(() -> data.getCurrentDirection(0) == DOWN);
		
		new PendingMergeOperation(node, 0).start();
		// Each node on the path is child 0 and y/2 of 0 is 0, so the last merge writes the root's
		// minichunk 0.
		TestWorld.tickUntil(() -> quadTreeFile.getImageSeries(root.getImageSeriesRefPoint(0)) >= 0);
		
		data.checkMinichunkDirection(0, DOWN);
		TestWorld.tickUntil(() -> data.getImagePresentMask() == 1);
		// Seen from above, screen x is world x and screen y is -z; child bit 0 is x, bit 1 is z.
		ByteBuffer texture = TestWorld.readTexture(data);
		// Child 0 (low x, low z) lands at row 48, column 16; child 3 lands at row 16, column 48.
		TestWorld.assertColour(red, texture, 48*64 + 16);
		TestWorld.assertColour(green, texture, 16*64 + 48);
		// Alpha near 0: row 16, column 16 is child 2, and row 48, column 48 is child 1.
		assertEquals(0, texture.get((16*64 + 16)*4 + 3) & 255, 12); // absent
		assertEquals(0, texture.get((48*64 + 48)*4 + 3) & 255, 12); // unreadable
	}
	
	@Test
	public void returnsItsBufferToThePool() throws Exception {
		CachedQuadTreeNode root = TestWorld.open();
		CachedQuadTreeNode node = TestWorld.descend(root, 32);
		// one input for this merge and each after it, up to the root
		node.addChild(0).writeCompressedImageSeriesNow(0, TestWorld.series(d -> 0xFF0000FF));
		ByteBuffer buffer = InfiViewMod.renderchunkImageBuffers.getBuffer();
		InfiViewMod.renderchunkImageBuffers.returnBuffer(buffer);
		
		new PendingMergeOperation(node, 0).start();
		TestWorld.tickUntil(() -> InfiViewMod.storageManager.quadTreeFile.getImageSeries(root.getImageSeriesRefPoint(0)) >= 0);
		// The pool is last in, first out, so getting the same buffer back means the merge returned
		// what it took.
		assertSame(buffer, InfiViewMod.renderchunkImageBuffers.getBuffer());
	}
}
