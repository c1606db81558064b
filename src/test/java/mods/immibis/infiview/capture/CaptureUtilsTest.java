/*
 * Fills a 512x512 grid so that each pixel encodes its cell, row and column, then checks that each
 * direction's image holds its own cell in order.
 */
package mods.immibis.infiview.capture;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;

import org.junit.Test;

public class CaptureUtilsTest {
	@Test
	public void copiesEachDirectionsCellRowByRow() {
		// each grid pixel holds its cell number, row and column within the cell
		ByteBuffer grid = ByteBuffer.allocate(512*512*4);
		for(int row = 0; row < 512; row++)
			for(int col = 0; col < 512; col++)
				grid.putInt((row/64*8 + col/64) << 24 | (row%64) << 16 | (col%64) << 8);
		ByteBuffer series = ByteBuffer.allocate(64*64*4*42);
		
		CaptureUtils.reorderImageSeries(grid, series);
		
		for(int d = 0; d < 42; d++)
			for(int row = 0; row < 64; row++)
				for(int col = 0; col < 64; col++)
					assertEquals(d << 24 | row << 16 | col << 8, series.getInt((d*64*64 + row*64 + col)*4));
	}
}
