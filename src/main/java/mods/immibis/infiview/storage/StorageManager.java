/*
 * Opens the folder's quadtree.dat and images2.dat, creating them and the folder if missing, then
 * reads the whole tree from the root node, which comes last because it reads through quadTreeFile.
 */
package mods.immibis.infiview.storage;

import java.io.File;
import java.io.IOException;

/** A world's storage: the quad tree and its image data, kept in one folder. Opening reuses the
 * files found there. */
public class StorageManager {
	/** In chunks. */
	public static final int ROOT_NODE_SIZE = 1024;
	
	public final QuadTreeFile quadTreeFile;
	public final ImageDataFile2 imageDataFile2;
	private final CachedQuadTreeNode rootNode;
	
	public StorageManager(File folder) throws IOException {
		folder.mkdirs();
		quadTreeFile = new QuadTreeFile(new File(folder, "quadtree.dat"));
		imageDataFile2 = new ImageDataFile2(new File(folder, "images2.dat"));
		rootNode = new CachedQuadTreeNode(this, null, 0, ROOT_NODE_SIZE);
	}
	
	public CachedQuadTreeNode getRootNode() {
		return rootNode;
	}
}
