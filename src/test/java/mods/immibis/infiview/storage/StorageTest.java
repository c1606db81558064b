/*
 * Checks that a JPEG round trip keeps colour and alpha, and that a new StorageManager on the same
 * folder reads back the tree and a series written before.
 */
package mods.immibis.infiview.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import mods.immibis.infiview.TestWorld;

import org.junit.Test;

public class StorageTest {
	@Test
	public void jpegRoundTripKeepsColourAndAlpha() throws Exception {
		int translucent = 0xC0402080, transparent = 0x20E06000;
		ByteBuffer image = ByteBuffer.allocate(64*128*4);
		for(int i = 0; i < 64*128; i++)
			image.putInt(i < 64*64 ? translucent : transparent);
		byte[] jpeg = ImageJPEGCompressor.compressImage(image, 64, 128);
		image.clear();
		// The JPEG bytes replace the pixels, and flip leaves them between position and limit, as
		// decompressImage expects.
		image.put(jpeg).flip();
		
		ImageJPEGCompressor.decompressImage(image);
		
		assertEquals(0, image.position());
		assertEquals(64*128*4, image.limit());
		// Row 32 and row 96, one in each half.
		TestWorld.assertColour(translucent, image, 32*64 + 10);
		TestWorld.assertColour(transparent, image, 96*64 + 10);
	}
	
	@Test
	public void reopenedStorageFindsTheTreeAndItsSeries() throws Exception {
		File folder = Files.createTempDirectory("infiview").toFile();
		byte[] series = {1, 2, 3};
		new StorageManager(folder).getRootNode().addChild(2).writeCompressedImageSeriesNow(0, series);
		
		StorageManager reopened = new StorageManager(folder);
		CachedQuadTreeNode root = reopened.getRootNode();
		// Only child 2 was added, so child 0 is absent.
		assertNull(root.getChild(0));
		CachedQuadTreeNode child = root.getChild(2);
		assertEquals(root.getSize() / 2, child.getSize());
		long blockID = reopened.quadTreeFile.getImageSeries(child.getImageSeriesRefPoint(0));
		ByteBuffer read = ByteBuffer.allocate(reopened.imageDataFile2.getBlockSize(blockID));
		// getFilePosition skips the 4-byte size header, so read gets just the 3 data bytes.
		reopened.imageDataFile2.read(read, reopened.imageDataFile2.getFilePosition(blockID));
		assertArrayEquals(series, read.array());
	}
}
