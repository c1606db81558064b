/*
 * Splits a captured grid of 42 views into one contiguous image per direction, copied row by row.
 */
package mods.immibis.infiview.capture;

import java.nio.ByteBuffer;

public class CaptureUtils {
	/** Copies the 64x64 RGBA cell of each direction d, at column d%8 and row d/8 of a 512-pixel-wide
	 * grid, to bytes d*16384 onwards of series. Neither buffer's position changes. */
	public static void reorderImageSeries(ByteBuffer grid, ByteBuffer series) {
		ByteBuffer from = grid.duplicate(), to = series.duplicate();
		for(int d = 0; d < 42; d++) {
			for(int row = 0; row < 64; row++) {
				int start = ((d/8*64 + row) * 512 + d%8*64) * 4;
				// The limit is set before the position, since a position beyond the old limit
				// would throw.
				from.limit(start + 64*4).position(start);
				to.position(d*64*64*4 + row*64*4);
				to.put(from);
			}
		}
	}
}
