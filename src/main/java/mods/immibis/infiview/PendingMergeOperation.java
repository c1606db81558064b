/*
 * Builds a node's image series for minichunk y by combining its children's stored series. The same
 * object goes through the IO and CPU threads twice: first to read and decompress the inputs, then,
 * after the main thread renders all 42 directions into a texture and reads it back through a pixel
 * pack buffer, to compress and write the result. isSaving selects which half of doIOOperationNow
 * and doCPUOperationNow runs and is set in onDownloadCompleted. mergeOperationsRunning is
 * incremented in start and decremented only after the write. The framebuffer and depth
 * renderbuffer are static and shared by every merge.
 */
package mods.immibis.infiview;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import mods.immibis.infiview.capture.CaptureUtils;
import mods.immibis.infiview.storage.CachedQuadTreeNode;
import mods.immibis.infiview.storage.ImageDataFile2;
import mods.immibis.infiview.storage.ImageJPEGCompressor;

import org.apache.logging.log4j.Level;
import org.lwjgl.opengl.ARBFramebufferObject;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL21;
import org.lwjgl.util.vector.Vector3f;

public class PendingMergeOperation {
	private final CachedQuadTreeNode node;
	private final int y;
	/**
	 * Nodes of size 16 or less take two minichunks (2y and 2y+1) from each of the four children;
	 * larger nodes take minichunk 2y only.
	 */
	private final int numInputs; // 4 or 8
	
	private long[] inputBlockNums;
	
	/**
	 * One buffer per input: read on the IO thread, decompressed on the CPU thread.
	 * null if the input is missing or failed to load.
	 * Buffers are returned and the slots set to null after rendering.
	 */
	private ByteBuffer[] inputBuffers;
	
	/** Render PBO. */
	private int pbo;
	
	/** Render output texture: one cell of an 8-wide grid per direction, with ssaaLevel mip levels. */
	private int outputTex;
	
	/** After download: the reordered, uncompressed output image series. */
	private ByteBuffer outputImageSeriesBuffer;
	
	/** After CPU thread: the compressed output image series. */
	private byte[] outputCompressedImage;
	
	/** After download: this is a save operation, not merge op */
	private boolean isSaving;
	
	public PendingMergeOperation(CachedQuadTreeNode node, int y) {
		this.node = node;
		this.y = y;
		this.numInputs = node.getSize() <= 16 ? 8 : 4;
		inputBlockNums = new long[numInputs];
		inputBuffers = new ByteBuffer[numInputs];
	}
	
	public void start() {
		ResourceAllocator.mergeOperationsRunning.incrementAndGet();

		for(int k=0; k<numInputs; k++) {
			// The low two bits of k pick the child and bit 2 picks the upper minichunk; e.g. k=6
			// gives child 2 and childY 2y+1.
			int childNumber = k&3; // 00, 01, 10, 11 = 0, 1, 2, 3
			int childY = y*2 + (((k & 4) != 0) ? 1 : 0);
			CachedQuadTreeNode childNode = node.getChild(childNumber);
			if(childNode == null) {
				// -1 marks a missing child; the IO stage leaves that input null.
				inputBlockNums[k] = -1;
			} else {
				inputBlockNums[k] = InfiViewMod.storageManager.quadTreeFile.getImageSeries(childNode.getImageSeriesRefPoint(childY));
			}
		}
		
		InfiViewMod.ioThread.enqueue(this);
	}
	
	public void doIOOperationNow() {
		
		if(!isSaving) { // perform input read
			ImageDataFile2 file = InfiViewMod.storageManager.imageDataFile2;
			
			for(int k=0; k<numInputs; k++) {
				long blockNum = inputBlockNums[k];
				
				if(blockNum == -1L) { // missing input
					inputBuffers[k] = null;
				} else {
					int size = file.getBlockSize(blockNum);
					// 64*64*4*42 = 688128 bytes, the size of 42 uncompressed 64x64 RGBA images; a
					// block larger than that, or a negative size, is skipped as a missing input.
					if(size > 64 * 64 * 4 * 42 || size < 0) { // larger than an uncompressed image series, or invalid
						inputBuffers[k] = null;
						continue;
					}
					
					inputBuffers[k] = InfiViewMod.renderchunkImageBuffers.getBuffer();
					inputBuffers[k].position(0).limit(size);
					try {
						file.read(inputBuffers[k], file.getFilePosition(blockNum));
						inputBuffers[k].position(0).limit(size);
					} catch(IOException e) {
						// A failed read leaves the slot null, so the merge goes on without that
						// input.
						InfiViewMod.LOGGER.log(Level.ERROR, "Failed to read image in block "+blockNum+" for merge", e);
						InfiViewMod.renderchunkImageBuffers.returnBuffer(inputBuffers[k]);
						inputBuffers[k] = null;
					}
				}
			}
			
			InfiViewMod.cpuThread.enqueue(this);
		} else { // perform output write
			// Write stage: after writing, the main-thread callback marks the minichunk for reload,
			// which sets its direction to -1 so the next checkMinichunkDirection call loads the
			// new image.
			node.writeCompressedImageSeriesNow(y, outputCompressedImage);
			InfiViewMod.LOGGER.log(Level.TRACE, "Wrote an image series from a merge.");
			ResourceAllocator.mergeOperationsRunning.decrementAndGet();
			
			InfiViewMod.executeOnMainThread(new Runnable() {
				@Override
				public void run() {
					if(node.loadedImageData != null)
						node.loadedImageData.markMinichunkForReload(y);
					
					node.onDoneMerging(y);
				}
			});
		}
	}
	
	public void doCPUOperationNow() {
		if(!isSaving) {
			for(int k=0; k<numInputs; k++) {
				try {
					if(inputBuffers[k] != null)
						ImageJPEGCompressor.decompressImage(inputBuffers[k]);
				} catch(Exception e) {
					// A failed decompression also becomes a missing input rather than aborting the
					// merge.
					InfiViewMod.LOGGER.log(Level.ERROR, "Failed to decompress an image for merge", e);
					InfiViewMod.renderchunkImageBuffers.returnBuffer(inputBuffers[k]);
					inputBuffers[k] = null;
				}
			}
			InfiViewMod.mainThreadCallbackQueue.add(new Runnable() {
				@Override
				public void run() {
					doRenderOperationNow();
				}
			});
		} else {
			// The series is compressed as one image 64 wide and 64*42 tall, then its uncompressed
			// buffer is returned to the pool at once.
			outputCompressedImage = ImageJPEGCompressor.compressImage(outputImageSeriesBuffer, 64, 64*42);
			InfiViewMod.renderchunkImageBuffers.returnBuffer(outputImageSeriesBuffer);
			InfiViewMod.ioThread.enqueue(this);
		}
	}
	
	/** Called on the main thread **/
	public void doRenderOperationNow() {
		outputTex = GL11.glGenTextures();
		
		combineImages(inputBuffers, outputTex);
		
		// combineImages has already copied the inputs to the GPU, so their buffers are returned
		// here and the slots cleared so they are not reused.
		for(ByteBuffer b : inputBuffers)
			if(b != null)
				InfiViewMod.renderchunkImageBuffers.returnBuffer(b);
		
		Arrays.fill(inputBuffers, null);
		
		InfiViewMod.textureDownloadQueue.enqueue(this);
	}

	public void doDownloadNow() {
		pbo = InfiViewMod.arrayImagePBOs.getBuffer();
		GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, pbo);
		// The buffer holds 512*512*4 = 1048576 bytes: mip level multiSampleLevel of a texture
		// 8*(64<<level) wide is always 8*64 = 512 pixels square.
		GL15.glBufferData(GL21.GL_PIXEL_PACK_BUFFER, 8*64 * 8*64 * 4L, GL15.GL_STREAM_READ);
		
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, outputTex);
		// With a pixel pack buffer bound, the last argument is an offset into that buffer, so the
		// read fills the PBO instead of client memory.
		GL11.glGetTexImage(GL11.GL_TEXTURE_2D, InfiViewMod.multiSampleLevel, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, 0L);
		
		GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, 0);
	}
	
	// reused between calls to glMapBuffer
	private static ByteBuffer mappedBuffer = null;
	
	public void onDownloadCompleted()
	{
		// Copy GPU data to buffer.
		
		GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, pbo);
		mappedBuffer = GL15.glMapBuffer(GL21.GL_PIXEL_PACK_BUFFER, GL15.GL_READ_ONLY, mappedBuffer);

		outputImageSeriesBuffer = InfiViewMod.renderchunkImageBuffers.getBuffer();
		// The data is copied out before unmapping, because the mapped pointer must not be used
		// after glUnmapBuffer.
		CaptureUtils.reorderImageSeries(mappedBuffer, outputImageSeriesBuffer);
		
		GL15.glUnmapBuffer(GL21.GL_PIXEL_PACK_BUFFER);
		GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, 0);
		
		// Free output image data
		
		GL11.glDeleteTextures(outputTex);
		
		InfiViewMod.arrayImagePBOs.returnBuffer(pbo);
		
		// fall through to start saving
		
		this.isSaving = true;
		// isSaving is set before enqueueing so the CPU thread takes the compress branch.
		InfiViewMod.cpuThread.enqueue(this);
	}
	
	private static int lastTextureSize = -1;
	private static int framebuffer = -1;
	private static int depthRenderbuffer = -1;
	
	private static void init(int textureSize) {
		
		// The framebuffer and renderbuffer are generated once and reused by every merge.
		if(framebuffer == -1) {
			framebuffer = ARBFramebufferObject.glGenFramebuffers();
			depthRenderbuffer = ARBFramebufferObject.glGenRenderbuffers();
		}
		
		// Depth storage is reallocated only when the size changes, which happens when
		// multiSampleLevel changes; otherwise the framebuffer is just bound.
		if(lastTextureSize != textureSize) {
			// attach depth buffer to framebuffer
			ARBFramebufferObject.glBindRenderbuffer(ARBFramebufferObject.GL_RENDERBUFFER, depthRenderbuffer);
			ARBFramebufferObject.glRenderbufferStorage(ARBFramebufferObject.GL_RENDERBUFFER, GL11.GL_DEPTH_COMPONENT, textureSize, textureSize);
			
			ARBFramebufferObject.glBindFramebuffer(ARBFramebufferObject.GL_FRAMEBUFFER, framebuffer);
			ARBFramebufferObject.glFramebufferRenderbuffer(ARBFramebufferObject.GL_FRAMEBUFFER, ARBFramebufferObject.GL_DEPTH_ATTACHMENT, ARBFramebufferObject.GL_RENDERBUFFER, depthRenderbuffer);
		
			lastTextureSize = textureSize;
		} else {
			ARBFramebufferObject.glBindFramebuffer(ARBFramebufferObject.GL_FRAMEBUFFER, framebuffer);
		}
	}
	
	// Renders the input image series into outputTex, one grid cell per direction
	// WARNING: destroys the projection and modelview matrices
	private static void combineImages(ByteBuffer[] imageSeriesBuffers, int outputTex) {
		assert Thread.currentThread() == InfiViewMod.mainThread;
		
		int ssaaLevel = InfiViewMod.multiSampleLevel;
		assert ssaaLevel >= 0;
		
		// Example: ssaaLevel 1 gives 128-pixel cells and a 1024-pixel texture, whose level 1 mip
		// is 512 pixels.
		int renderImageSize = 64 << ssaaLevel;
		int outputTextureSize = 8 * renderImageSize;
		init(outputTextureSize);
		
		int inputTex = GL11.glGenTextures();
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, inputTex);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_BASE_LEVEL, 0); // no mips for input images
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, 0);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
		// One 64-row band per input; the texture coordinates image/length to (image+1)/length
		// address each band.
		GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, 64,
				64*imageSeriesBuffers.length, 0, GL11.GL_RGBA,
				GL11.GL_UNSIGNED_BYTE, (ByteBuffer)null);
		
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, outputTex);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_BASE_LEVEL, 0);
		// Max level ssaaLevel makes glGenerateMipmap stop at the level that doDownloadNow reads.
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, ssaaLevel);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
		GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, outputTextureSize,
				outputTextureSize, 0, GL11.GL_RGBA,
				GL11.GL_UNSIGNED_BYTE, (ByteBuffer)null);
		
		
			ARBFramebufferObject.glBindFramebuffer(ARBFramebufferObject.GL_FRAMEBUFFER, framebuffer);
		

			// bind the texture as the output, with depth buffer
			ARBFramebufferObject.glFramebufferTexture2D(ARBFramebufferObject.GL_FRAMEBUFFER,
					ARBFramebufferObject.GL_COLOR_ATTACHMENT0,
					GL11.GL_TEXTURE_2D,
					outputTex,
					0);
		
		GL11.glClearColor(0, 0, 0, 0);
		GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
		GL11.glColor3f(1, 1, 1);
		// Pushing these bits restores blend and viewport state after the loop; the matrices are
		// not saved.
		GL11.glPushAttrib(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_VIEWPORT_BIT);
		
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, inputTex);
		GL11.glEnable(GL11.GL_TEXTURE_2D);
		
		GL11.glEnable(GL11.GL_BLEND);
		
		// Blending uses premultiplied alpha (ONE, ONE_MINUS_SRC_ALPHA) over the transparent-black
		// clear, so overlapping input quads composite.
		GL14.glBlendFuncSeparate(GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
		
		for(int direction=0; direction < 42; direction++) {
			for(int image = 0; image < imageSeriesBuffers.length; image++) {
				if(imageSeriesBuffers[image] != null) {
					ByteBuffer isb = imageSeriesBuffers[image];
					// Selects the slice for this direction, e.g. direction 1 covers bytes 16384 to
					// 32767.
					isb.limit(64*64*4 * (direction+1)).position(64*64*4 * direction);
				
					GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, image*64, 64,
							64, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, isb);
				}
			}
			
	
			GL11.glMatrixMode(GL11.GL_PROJECTION);
			GL11.glLoadIdentity();
			// The half-extent is twice a single image's in-game dimension, so quads offset by ±8
			// fit in the cell.
			double orthoSize = InfiViewDirections.getImageDimensionIngame(direction) * 2;
			GL11.glOrtho(-orthoSize, orthoSize, -orthoSize, orthoSize, -100000, 100000);
			GL11.glMatrixMode(GL11.GL_MODELVIEW);
			GL11.glLoadIdentity();

				// each direction is rendered into its own cell of an 8-wide grid
				int imx = direction%8;
				// Direction d goes to column d%8, row d/8; the last direction, 41, lands in column
				// 1, row 5.
				int imy = direction/8;
				GL11.glViewport(renderImageSize*imx, renderImageSize*imy, renderImageSize, renderImageSize);

			InfiViewDirections.setGLViewAngleByDirection(direction);

			// Render input textured onto backdrop

			GL11.glBegin(GL11.GL_QUADS);
			Vector3f centre = new Vector3f();
			Vector3f udir = new Vector3f();
			Vector3f vdir = new Vector3f();
			
			for(int image = 0; image < imageSeriesBuffers.length; image++) {
				if(imageSeriesBuffers[image] != null) {
					float v1 = (float)image / imageSeriesBuffers.length;
					float v2 = (float)(image+1) / imageSeriesBuffers.length;
					
					// Bit 0 sets x, bit 1 sets z and bit 2 sets y at ±8; with four inputs y stays
					// 0, matching how k chose child and childY in start.
					centre.set(
							(image&1)==0 ? -8 : 8,
							imageSeriesBuffers.length == 4 ? 0 : ((image&4)==0 ? -8 : 8),
									(image&2)==0 ? -8 : 8
							);
					
					InfiViewDirections.getDisplayDir(direction, udir, vdir);
					float scale = InfiViewDirections.getImageDimensionIngame(direction);
					udir.scale(scale);
					vdir.scale(scale);
					// The corners are centre ± udir ± vdir, mapped to the full width and this
					// input's band.
					GL11.glTexCoord2f(0, v2);
					GL11.glVertex3f(centre.x-udir.x+vdir.x, centre.y-udir.y+vdir.y, centre.z-udir.z+vdir.z);
					GL11.glTexCoord2f(0, v1);
					GL11.glVertex3f(centre.x-udir.x-vdir.x, centre.y-udir.y-vdir.y, centre.z-udir.z-vdir.z);
					GL11.glTexCoord2f(1, v1);
					GL11.glVertex3f(centre.x+udir.x-vdir.x, centre.y+udir.y-vdir.y, centre.z+udir.z-vdir.z);
					GL11.glTexCoord2f(1, v2);
					GL11.glVertex3f(centre.x+udir.x+vdir.x, centre.y+udir.y+vdir.y, centre.z+udir.z+vdir.z);
				}
			}
			
			GL11.glEnd();
		}
		
		GL11.glPopAttrib();

		ARBFramebufferObject.glBindFramebuffer(ARBFramebufferObject.GL_FRAMEBUFFER, 0);
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, outputTex);
		GL11.glEnable(GL11.GL_TEXTURE_2D);
		// Mipmaps are generated after the framebuffer is unbound, so level ssaaLevel holds the
		// downsampled image read back later.
		ARBFramebufferObject.glGenerateMipmap(GL11.GL_TEXTURE_2D);
		
		// The input texture is created and deleted on each call.
		GL11.glDeleteTextures(inputTex);
	}
}
