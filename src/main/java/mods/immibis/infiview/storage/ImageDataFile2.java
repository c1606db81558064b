/*
 * Stores and reads size-prefixed blocks in one append-only file: appendBlock writes at the end,
 * getBlockSize reads the 4-byte header, and getFilePosition skips it for read.
 */
package mods.immibis.infiview.storage;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/** Blocks of compressed image series, appended one after another. A block is its size (4 bytes)
 * then its data, and its ID is its file position. Safe to use from any thread. */
public class ImageDataFile2 {
	private final FileChannel channel;
	
	public ImageDataFile2(File path) throws IOException {
		channel = new RandomAccessFile(path, "rw").getChannel();
	}
	
	/** Returns the size of the block's data, negative when it can't be read. */
	public int getBlockSize(long blockID) {
		ByteBuffer size = ByteBuffer.allocate(4);
		try {
			read(size, blockID);
		} catch(IOException e) {
			return -1;
		}
		// An absolute get, since read moved the buffer's position to 4.
		return size.getInt(0);
	}
	
	public long getFilePosition(long blockID) {
		return blockID + 4;
	}
	
	/** Fills the buffer's remaining bytes from the file, starting at position. */
	public void read(ByteBuffer buffer, long position) throws IOException {
		while(buffer.hasRemaining()) {
			// Positional reads leave the channel's position alone, so reads need no lock.
			int n = channel.read(buffer, position);
			if(n < 0)
				throw new EOFException("Read past the end of the image data file");
			position += n;
		}
	}
	
	/** Appends a block and returns its ID. */
	public synchronized long appendBlock(byte[] data) throws IOException {
		// Synchronized so that two appends never take the same end position; for example, an empty
		// file gives ID 0, and a 3-byte block makes the next ID 7.
		long blockID = channel.size();
		ByteBuffer block = ByteBuffer.allocate(4 + data.length);
		block.putInt(data.length).put(data).flip();
		while(block.hasRemaining())
			channel.write(block, blockID + block.position());
		return blockID;
	}
}
