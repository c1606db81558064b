/*
 * Ticks the mod at most 20 times a second, in a 320x240 window.
 */
package host;

import java.io.File;

import mods.immibis.infiview.InfiViewMod;

import org.lwjgl.LWJGLException;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;

/** A stand-in for Minecraft, the host that loads the mod; none of the game is here. It opens the
 * GL window, calls the mod when the world's storage (the folder named by its argument) opens,
 * then ticks the mod until the window is closed. */
public class Host {
	public static void openWindow() throws LWJGLException {
		Display.setDisplayMode(new DisplayMode(320, 240));
		Display.create();
	}
	
	public static void main(String[] args) throws Exception {
		openWindow();
		InfiViewMod.onWorldStorageOpened(new File(args[0]));
		while(!Display.isCloseRequested()) {
			InfiViewMod.onTick();
			Display.update();
			Display.sync(20);
		}
		Display.destroy();
	}
}
