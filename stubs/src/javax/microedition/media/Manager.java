/*
 * Stand-in for MicroEmulator's javax.microedition.media.Manager, whose createPlayer(locator)
 * always answers null: this one answers "capture://video" with the stand-in camera
 * (stubs.CameraPlayer). Only the member the browser calls. It is put ahead of the emulator on
 * the run's class path and never packed into the MIDlet jar. Started with -Dcamera=off, the
 * phone has no camera and opening it fails.
 */
package javax.microedition.media;

import java.io.IOException;

public final class Manager {
	public static Player createPlayer(String locator) throws IOException, MediaException {
		// A null locator gives MediaException here, unlike MMAPI, where it is
		// IllegalArgumentException.
		if (!"capture://video".equals(locator) || "off".equals(System.getProperty("camera"))) {
			throw new MediaException("no player for " + locator);
		}
		return new stubs.CameraPlayer();
	}
}
