package mods.immibis.infiview;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;

import mods.immibis.infiview.storage.CachedQuadTreeNode;

import org.junit.Test;

public class PendingLoadOperationTest {
	private static int colour(int direction) {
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
			assertEquals(2, data.getImagePresentMask());
			ByteBuffer texture = TestWorld.readTexture(data);
			TestWorld.assertColour(colour(direction), texture, 64*64); // first row of minichunk 1
			TestWorld.assertColour(colour(direction), texture, 128*64 - 1); // its last row
		}
		
		data.checkMinichunkDirection(0, 5);
		TestWorld.tickUntil(() -> data.getCurrentDirection(0) == 5);
		assertEquals(2, data.getImagePresentMask());
	}
}
