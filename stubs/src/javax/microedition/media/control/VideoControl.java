/*
 * Stand-in for the MMAPI (JSR-135) VideoControl interface, which MicroEmulator does not have and
 * no served package holds: only the members the browser calls. Compiled for the build and put
 * ahead of the emulator on the run's class path; never packed into the MIDlet jar.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {
	int USE_DIRECT_VIDEO = 1;

	Object initDisplayMode(int mode, Object container);

	void setVisible(boolean visible);

	byte[] getSnapshot(String imageType) throws MediaException;
}
