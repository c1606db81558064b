/*
 * Turns a view direction number into a pitch and yaw, which drive both the GL rotation and the two
 * screen-axis vectors, and from those the image size that a cube needs.
 */
package mods.immibis.infiview;

import org.lwjgl.opengl.GL11;
import org.lwjgl.util.vector.Vector3f;

/** The 42 view directions. Direction d below 40 is yaw step d%8 (45 degrees apart) on pitch row d/8
 * (-60, -30, 0, 30 and 60 degrees, positive looking down); 40 looks straight down and 41 straight up. */
public class InfiViewDirections {
	private static float getPitch(int d) {
		// Example: d=19 is row 2, so its pitch is 0, and its yaw is 3*45=135.
		return d == 40 ? 90 : d == 41 ? -90 : d/8*30 - 60;
	}
	
	private static float getYaw(int d) {
		return d >= 40 ? 0 : d%8*45;
	}
	
	/** Applies the view's rotation to the current GL matrix. */
	public static void setGLViewAngleByDirection(int d) {
		GL11.glRotatef(getPitch(d), 1, 0, 0);
		GL11.glRotatef(getYaw(d), 0, 1, 0);
	}
	
	/** Sets the world-space unit vectors that the view's rotation turns into screen x and screen y. */
	public static void getDisplayDir(int d, Vector3f udir, Vector3f vdir) {
		double pitch = Math.toRadians(getPitch(d)), yaw = Math.toRadians(getYaw(d));
		udir.set((float)Math.cos(yaw), 0, (float)Math.sin(yaw));
		vdir.set((float)(Math.sin(pitch) * Math.sin(yaw)), (float)Math.cos(pitch), (float)(-Math.sin(pitch) * Math.cos(yaw)));
	}
	
	/** The half-size of the square image that holds a 16-unit cube centred on the origin. */
	public static float getImageDimensionIngame(int d) {
		Vector3f u = new Vector3f(), v = new Vector3f();
		getDisplayDir(d, u, v);
		// A 16-unit cube projects onto a unit axis w with half-extent 8*(|wx|+|wy|+|wz|); d=17
		// (pitch 0, yaw 45) has u=(0.707,0,0.707), which gives 11.3, above v's 8.
		return 8 * Math.max(Math.abs(u.x) + Math.abs(u.y) + Math.abs(u.z), Math.abs(v.x) + Math.abs(v.y) + Math.abs(v.z));
	}
}
