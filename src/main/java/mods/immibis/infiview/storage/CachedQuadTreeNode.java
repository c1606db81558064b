/*
 * Mirrors the file's quad tree in memory: the constructor reads a node's child IDs and recurses,
 * so opening the root loads the whole tree, each level half the size of its parent. A child added
 * later is appended to the file first and then linked. Writing a minichunk's series appends a
 * block and then points the node's slot at it.
 */
package mods.immibis.infiview.storage;

import java.io.IOException;

import mods.immibis.infiview.InfiViewMod;
import mods.immibis.infiview.NodeImageData;
import mods.immibis.infiview.PendingMergeOperation;

import org.apache.logging.log4j.Level;

/** One node of the quad tree in memory, read from its record with all its descendants. */
public class CachedQuadTreeNode {
	/** null while this node's images are not loaded. */
	public NodeImageData loadedImageData;
	
	private final StorageManager storage;
	private final CachedQuadTreeNode parent;
	private final int nodeID;
	private final int size;
	private final CachedQuadTreeNode[] children = new CachedQuadTreeNode[4];
	
	CachedQuadTreeNode(StorageManager storage, CachedQuadTreeNode parent, int nodeID, int size) throws IOException {
		this.storage = storage;
		this.parent = parent;
		this.nodeID = nodeID;
		this.size = size;
		for(int i = 0; i < 4; i++) {
			int childID = storage.quadTreeFile.getChild(nodeID, i);
			// A negative ID, -1 in a fresh record, marks an absent child.
			if(childID >= 0)
				children[i] = new CachedQuadTreeNode(storage, this, childID, size/2);
		}
	}
	
	/** In chunks. */
	public int getSize() {
		return size;
	}
	
	public int getNodeID() {
		return nodeID;
	}
	
	public int getImageSeriesRefPoint(int y) {
		return QuadTreeFile.getImageSeriesRefPoint(nodeID, y);
	}
	
	/** Returns null when the child is absent. */
	public CachedQuadTreeNode getChild(int i) {
		return children[i];
	}
	
	/** Adds child i, with no images yet, to the file and to this node. */
	public CachedQuadTreeNode addChild(int i) throws IOException {
		int childID = storage.quadTreeFile.addNode();
		storage.quadTreeFile.setChild(nodeID, i, childID);
		// The new record is all -1, so the constructor finds no grandchildren.
		return children[i] = new CachedQuadTreeNode(storage, this, childID, size/2);
	}
	
	/** Called on the IO thread. */
	public void writeCompressedImageSeriesNow(int y, byte[] data) {
		try {
			long blockID = storage.imageDataFile2.appendBlock(data);
			// The slot is set only after the block is fully appended, so it never points at a
			// partly written block.
			storage.quadTreeFile.setImageSeries(getImageSeriesRefPoint(y), blockID);
		} catch(IOException e) {
			// A failure is only logged; the caller goes on as if the series were written.
			InfiViewMod.LOGGER.log(Level.ERROR, "Failed to write the image series of minichunk "+y+", node "+nodeID, e);
		}
	}
	
	/** Called on the main thread. The parent's minichunk y/2 is built from this one, so it is
	 * merged again. */
	public void onDoneMerging(int y) {
		if(parent != null)
			new PendingMergeOperation(parent, y/2).start();
	}
}
