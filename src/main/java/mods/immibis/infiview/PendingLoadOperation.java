/*
 * Loads the image for one direction of one minichunk into a node's loaded texture, handing the
 * same object from thread to thread. start finds the stored image series and borrows a pooled
 * buffer, doIOLoadNow reads the compressed bytes, doDecompressNow decompresses them on the CPU
 * thread, and doUploadNow copies that direction's 64x64 RGBA slice into the texture on the main
 * thread. Each failure reports doneLoadingImage with false, which clears the loading bit and
 * records the direction, so the slot is not requested again until it is marked for reload.
 */
package mods.immibis.infiview;

import java.nio.ByteBuffer;

import mods.immibis.infiview.storage.CachedQuadTreeNode;
import mods.immibis.infiview.storage.ImageDataFile2;
import mods.immibis.infiview.storage.ImageJPEGCompressor;

import org.apache.logging.log4j.Level;
import org.lwjgl.opengl.GL11;

public class PendingLoadOperation {
	
	private final CachedQuadTreeNode node;
	private final int y;
	private final int direction;
	/**
	 * Captured when the operation is created and compared with node.loadedImageData later; a
	 * mismatch means the image data was destroyed or replaced, so stale results are dropped.
	 */
	private final NodeImageData nodeImageData;
	
	private int imageSeriesRefPoint;
	private long imageSeriesID;
	private ByteBuffer imageSeriesBuffer;
	private ImageDataFile2 dataFile;
	
	public PendingLoadOperation(CachedQuadTreeNode node, int y, int direction) {
		this.node = node;
		this.y = y;
		this.direction = direction;
		this.nodeImageData = node.loadedImageData;
	}
	
	public void start() {
		if(this.nodeImageData != node.loadedImageData)
			return; // image data was destroyed after this operation was created
		
		try {
			imageSeriesRefPoint = node.getImageSeriesRefPoint(y);
			imageSeriesID = InfiViewMod.storageManager.quadTreeFile.getImageSeries(imageSeriesRefPoint);

			// A negative series ID means nothing is stored; the minichunk is recorded as having no
			// image for this direction.
			if(imageSeriesID < 0) {
				// there is no image series stored for this minichunk
				InfiViewMod.LOGGER.log(Level.TRACE, "Clearing minichunk {}, node {}", y, node.getNodeID());
				nodeImageData.doneLoadingImage(y, direction, false);
				return;
			}
		} catch (Throwable e) {
			InfiViewMod.LOGGER.log(Level.ERROR, "Failed to load minichunk {}, node {}", y, node.getNodeID());
			nodeImageData.doneLoadingImage(y, direction, false);
			return;
		}
		
		imageSeriesBuffer = InfiViewMod.renderchunkImageBuffers.getBuffer();
		
		InfiViewMod.LOGGER.log(Level.TRACE, "Reading image series {}, with buffer {}", imageSeriesID, System.identityHashCode(imageSeriesBuffer));
		
		dataFile = InfiViewMod.storageManager.imageDataFile2;
		
		// Incremented before enqueueing and decremented in the finally block of doIOLoadNow,
		// whether or not the read succeeds.
		ResourceAllocator.loadOperationsAwaitingIO.incrementAndGet();
		InfiViewMod.ioThread.enqueue(this);
	}
	
	public void doIOLoadNow() {
		try {
			int compressedDataSize = dataFile.getBlockSize(imageSeriesID);
			// The limit caps the read at the compressed block size; position and limit are set
			// again after the read so decompression sees exactly those bytes.
			imageSeriesBuffer.position(0).limit(compressedDataSize);
			dataFile.read(imageSeriesBuffer, dataFile.getFilePosition(imageSeriesID));
			imageSeriesBuffer.position(0).limit(compressedDataSize);

			ResourceAllocator.loadOperationsAwaitingCPU.incrementAndGet();
			InfiViewMod.cpuThread.enqueue(this);
		} catch(Throwable e) {
			// The buffer goes back to the pool here because no later stage will run to return it.
			InfiViewMod.renderchunkImageBuffers.returnBuffer(imageSeriesBuffer);
			
			InfiViewMod.LOGGER.log(Level.ERROR, "Error loading an image", e);
			InfiViewMod.mainThreadCallbackQueue.add(new Runnable() {
				@Override
				public void run() {
					nodeImageData.doneLoadingImage(y, direction, false);
				}
			});
			return;
		} finally {
			ResourceAllocator.loadOperationsAwaitingIO.decrementAndGet();
		}
	}

	/** Called on the CPU Thread **/
	public void doDecompressNow() {
		try {
			ImageJPEGCompressor.decompressImage(imageSeriesBuffer);
		} catch(Exception e) {
			InfiViewMod.LOGGER.log(Level.ERROR, "Error decompressing an image", e);
			InfiViewMod.renderchunkImageBuffers.returnBuffer(imageSeriesBuffer);
			InfiViewMod.mainThreadCallbackQueue.add(new Runnable() {
				@Override
				public void run() {
					nodeImageData.doneLoadingImage(y, direction, false);
				}
			});
			return;
		}
		finally {
			ResourceAllocator.loadOperationsAwaitingCPU.decrementAndGet();
		}
		
		InfiViewMod.mainThreadCallbackQueue.add(new Runnable() {
			@Override
			public void run() {
				doUploadNow();
			}
		});
	}

	/** Called on the main thread **/
	void doUploadNow() {
		// If the image data was destroyed or replaced, the upload is skipped, but the buffer is
		// still returned below.
		if(nodeImageData == node.loadedImageData) {
			InfiViewMod.LOGGER.log(Level.TRACE, "Uploading an image for minichunk {}, node {}", y, node.getNodeID());
			
			// Picks this direction's 16384-byte slice, e.g. direction 2 gives position 32768 and
			// limit 49152.
			imageSeriesBuffer.limit((direction+1)*64*64*4).position(direction*64*64*4);
			
			GL11.glBindTexture(GL11.GL_TEXTURE_2D, node.loadedImageData.getGLTexture());
			// Layers are stacked vertically, so minichunk y occupies rows y*64 to y*64+63, e.g.
			// rows 64 to 127 for y=1.
			GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, y*64, 64, 64, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, imageSeriesBuffer);
			
			node.loadedImageData.doneLoadingImage(y, direction, true);
		}
		
		InfiViewMod.renderchunkImageBuffers.returnBuffer(imageSeriesBuffer);
	}
}
