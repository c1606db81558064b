package mods.immibis.infiview;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mods.immibis.infiview.storage.CachedQuadTreeNode;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

/** Part of a CachedQuadTreeNode which has been loaded (so that this node can be rendered)
**/
public final class NodeImageData {
	private final byte[] directions;
	private short loadingMask = 0; // bit n = loading image for y=n (incorrect data displayed)
	private short imagePresentMask = 0; // bit n = image present for y=n; filled in after loadingMask is clear
	private int glTexture = 0;
	private final CachedQuadTreeNode node;
	
	private boolean destroyed;
	
	public NodeImageData(CachedQuadTreeNode node) {
		this.node = node;
		// Minichunk count per node, at least 1: size 4 gives 4, size 16 gives 1, and size 32 also
		// gives 1 because 16/32 rounds to 0. The count must be at most 16 because each minichunk y
		// is a bit in the short masks.
		int numMinichunks = Math.max(1, 16/node.getSize());
		
		assert (numMinichunks & (numMinichunks-1)) == 0 : "numMinichunks must be a power of two";
		
		directions = new byte[numMinichunks];
		// -1 matches no direction, so the first checkMinichunkDirection call for each minichunk
		// always queues a load.
		Arrays.fill(directions, (byte)-1);

		myIndexInAllNIDs = allNIDs.size();
		allNIDs.add(this);
	}
	
	public void destroy() {
		assert !destroyed;
		
		if(glTexture != 0) GL11.glDeleteTextures(glTexture);
		// -1 rather than 0, so a later getGLTexture cannot quietly create a new texture for
		// destroyed data.
		glTexture = -1;
		assert node.loadedImageData == this;
		node.loadedImageData = null;
		
		destroyed = true;
		
		// swap-remove from allNIDs
		assert allNIDs.get(myIndexInAllNIDs) == this;
		// Swap-remove keeps removal O(1). The moved last entry must have its stored index updated,
		// or its own later destroy would remove the wrong slot.
		int lastIndex = allNIDs.size() - 1;
		NodeImageData lastNID = allNIDs.remove(lastIndex);
		if(myIndexInAllNIDs != lastIndex) {
			allNIDs.set(myIndexInAllNIDs, lastNID);
			lastNID.myIndexInAllNIDs = myIndexInAllNIDs;
		}
		else {
			assert lastNID == this;
		}
	}
	
	/** Must be called on the main thread.
	 * Returns the texture number.
	 */
	public int getGLTexture() {
		assert !destroyed;
		if(glTexture == 0) {
			glTexture = GL11.glGenTextures();
			GL11.glBindTexture(GL11.GL_TEXTURE_2D, glTexture);
			GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
			GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
			GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_BASE_LEVEL, 0);
			GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, 0);
			
				// layers arranged vertically (width=64)
				GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, 64, 64*directions.length, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (ByteBuffer)null);
		}
		
		return glTexture;
	}
	
	public void checkMinichunkDirection(int y, int direction) {
		assert !destroyed;
		if(directions[y] == direction)
			return;
		// Only one load per minichunk runs at a time. A different direction requested meanwhile is
		// dropped, and a later call after completion requests it again.
		if((loadingMask & (1<<y)) != 0)
			return; // already loading it
		
		loadingMask |= (1<<y);
		InfiViewMod.loadQueue.add(new PendingLoadOperation(node, y, direction));
	}
	
	void doneLoadingImage(int y, int direction, boolean wasPresent) {
		// Load operations can finish after the data was destroyed by expiry. Their results are
		// ignored.
		if(destroyed)
			return;
		
		assert (loadingMask & (1<<y)) != 0 : "Never started loading this image!";
		loadingMask &= ~(1<<y);
		// The direction is recorded even when no image exists, so an empty minichunk is not
		// requested again for the same direction.
		directions[y] = (byte)direction;
		if(wasPresent) {
			imagePresentMask |= (1<<y);
		}
		else {
			imagePresentMask &= ~(1<<y);
		}
	}
	
	public int getCurrentDirection(int y) {
		assert !destroyed;
		return directions[y];
	}
	
	public short getImagePresentMask() {
		assert !destroyed;
		return imagePresentMask;
	}

	public void markMinichunkForReload(int y) {
		assert !destroyed;
		// Reset to -1 so the next checkMinichunkDirection reloads this minichunk whatever
		// direction it asks for.
		directions[y] = -1;
		imagePresentMask &= ~(1<<y);
	}


	
	public static List<NodeImageData> allNIDs = new ArrayList<NodeImageData>();
	public static int expiryTickCounter = 0;
	public int lastAccessTime;
	
	private int myIndexInAllNIDs;
	
	private static int nidExpiryScanPos = 0;
	public static void checkNIDExpiry() {
		if(allNIDs.size() == 0) return;
		// check one item per tick so that we don't cause lag spikes
		nidExpiryScanPos = (nidExpiryScanPos+1)%allNIDs.size();
		NodeImageData d = allNIDs.get(nidExpiryScanPos);
		if(d.lastAccessTime < expiryTickCounter - 400) { // time out after getting no access for 400 ticks
			d.destroy();
		}
	}
}
