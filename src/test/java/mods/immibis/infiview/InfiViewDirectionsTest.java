/*
 * Checks, for each of the 42 directions, that the GL view rotation maps the display vectors onto
 * screen x and y, and that the image half-size equals the largest screen coordinate of the 16-unit
 * cube's corners.
 */
package mods.immibis.infiview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.FloatBuffer;

import org.junit.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.util.vector.Vector3f;

public class InfiViewDirectionsTest {
	/**
	 * GL matrices are column-major, so element (row, col) is at col*4+row; only the 3x3 rotation
	 * part is applied.
	 */
	private static float[] toScreen(FloatBuffer matrix, Vector3f p) {
		float[] s = new float[3];
		for(int row = 0; row < 3; row++)
			s[row] = matrix.get(row)*p.x + matrix.get(4+row)*p.y + matrix.get(8+row)*p.z;
		return s;
	}
	
	@Test
	public void viewRotationTurnsDisplayDirsIntoScreenAxesAndTheImageHoldsTheCube() throws Exception {
		TestWorld.open();
		FloatBuffer matrix = BufferUtils.createFloatBuffer(16);
		Vector3f udir = new Vector3f(), vdir = new Vector3f();
		for(int d = 0; d < 42; d++) {
			GL11.glMatrixMode(GL11.GL_MODELVIEW);
			GL11.glLoadIdentity();
			InfiViewDirections.setGLViewAngleByDirection(d);
			GL11.glGetFloat(GL11.GL_MODELVIEW_MATRIX, matrix);
			InfiViewDirections.getDisplayDir(d, udir, vdir);
			assertArrayEquals(new float[] {1, 0, 0}, toScreen(matrix, udir), 1e-5f);
			assertArrayEquals(new float[] {0, 1, 0}, toScreen(matrix, vdir), 1e-5f);
			
			float extent = 0;
			for(int corner = 0; corner < 8; corner++) {
				// Corner bits 0, 1 and 2 pick -8 or 8 for x, y and z.
				float[] s = toScreen(matrix, new Vector3f((corner&1)*16-8, (corner&2)*8-8, (corner&4)*4-8));
				extent = Math.max(extent, Math.max(Math.abs(s[0]), Math.abs(s[1])));
			}
			assertEquals("direction "+d, extent, InfiViewDirections.getImageDimensionIngame(d), 1e-3f);
		}
	}
}
