/*
 * Keeps one node's image data in use while another idles, and checks that ticking keeps both for
 * 400 ticks, then drops the idle one and deletes its texture.
 */
package mods.immibis.infiview;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import mods.immibis.infiview.storage.CachedQuadTreeNode;

import org.junit.Test;
import org.lwjgl.opengl.GL11;

public class InfiViewModTest {
	@Test
	public void ticksExpireImageDataUnusedFor400Ticks() throws Exception {
		CachedQuadTreeNode root = TestWorld.open();
		CachedQuadTreeNode usedNode = root.addChild(0), unusedNode = root.addChild(1);
		NodeImageData used = TestWorld.loadImageData(usedNode);
		int texture = TestWorld.loadImageData(unusedNode).getGLTexture();
		
		for(int tick = 0; tick < 400; tick++) {
			// Refreshed each tick, so the used data never ages.
			used.lastAccessTime = NodeImageData.expiryTickCounter;
			InfiViewMod.onTick();
		}
		assertNotNull(unusedNode.loadedImageData);
		
		// enough ticks to scan every item, even as others expire
		for(int tick = 2 * NodeImageData.allNIDs.size() + 2; tick > 0; tick--) {
			used.lastAccessTime = NodeImageData.expiryTickCounter;
			InfiViewMod.onTick();
		}
		assertNull(unusedNode.loadedImageData);
		// glIsTexture is false once the texture name is deleted.
		assertFalse(GL11.glIsTexture(texture));
		assertSame(used, usedNode.loadedImageData);
	}
}
