/*
 * Reads and writes fixed 144-byte node records in one file, where node ID times record size gives
 * a record's offset. Every method seeks and then reads or writes, so each is synchronized to keep
 * its seek paired with its access on the shared file pointer.
 */
package mods.immibis.infiview.storage;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

import mods.immibis.infiview.InfiViewMod;

import org.apache.logging.log4j.Level;

/** The quad tree on disk: one fixed-size record per node, node 0 being the root. A record holds
 * the node IDs of its four children, then the image series ID of each of its (at most 16)
 * minichunks; -1 marks an absent child or series.
 * A ref point is the file position of one series slot. */
public class QuadTreeFile {
	private static final int RECORD_SIZE = 4*4 + 16*8;
	
	private final RandomAccessFile file;
	
	public QuadTreeFile(File path) throws IOException {
		file = new RandomAccessFile(path, "rw");
		if(file.length() == 0)
			addNode(); // the root
	}
	
	/** Appends a record with no children and no series, and returns its node ID. */
	public synchronized int addNode() throws IOException {
		// The next ID follows from the length: a file of 288 bytes holds nodes 0 and 1, so the new
		// one is 2.
		int nodeID = (int)(file.length() / RECORD_SIZE);
		byte[] record = new byte[RECORD_SIZE];
		// With every byte 0xFF, each int and long reads as -1.
		Arrays.fill(record, (byte)-1);
		file.seek((long)nodeID * RECORD_SIZE);
		file.write(record);
		return nodeID;
	}
	
	public synchronized int getChild(int nodeID, int i) throws IOException {
		file.seek((long)nodeID * RECORD_SIZE + i*4);
		return file.readInt();
	}
	
	public synchronized void setChild(int nodeID, int i, int childID) throws IOException {
		file.seek((long)nodeID * RECORD_SIZE + i*4);
		file.writeInt(childID);
	}
	
	public static int getImageSeriesRefPoint(int nodeID, int y) {
		// Example: node 2, minichunk 3 gives 288+16+24 = 328.
		return nodeID * RECORD_SIZE + 4*4 + y*8;
	}
	
	/** Returns the series ID stored at the ref point, negative when there is none or it can't be
	 * read. */
	public synchronized long getImageSeries(int refPoint) {
		try {
			file.seek(refPoint);
			// A slot past the end throws, which is logged and read as -1.
			return file.readLong();
		} catch(IOException e) {
			InfiViewMod.LOGGER.log(Level.ERROR, "Failed to read the image series at "+refPoint, e);
			return -1;
		}
	}
	
	public synchronized void setImageSeries(int refPoint, long imageSeriesID) throws IOException {
		file.seek(refPoint);
		file.writeLong(imageSeriesID);
	}
}
