import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * The camera work of VideoCanvas, off the UI thread: task 0 opens the camera and shows its view
 * (state 12, or 13 when it can't), task 1 takes the picture for the file input being chosen
 * (state 23, or 24 when it fails).
 */
final class MediaWorker extends Thread {
	/** The last picture taken, which a photo:// file input sends. */
	static byte[] photo = null;
	private static int taken = 0;
	private final int task;
	private final VideoCanvas canvas;

	MediaWorker(int task, VideoCanvas canvas) {
		this.task = task;
		this.canvas = canvas;
	}

	public void run() {
		try {
			if (task == 0) {
				Player player = Manager.createPlayer("capture://video");
				player.realize();
				VideoControl control = (VideoControl) player.getControl("VideoControl");
				control.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, canvas);
				control.setVisible(true);
				player.start();
				canvas.player = player;
				canvas.videoControl = control;
				canvas.state = 12;
			} else {
				// photo is replaced before photoTaken runs, so the name it reports goes with the
				// new picture.
				photo = canvas.videoControl.getSnapshot(null);
				// Names count up for as long as the class is loaded: photo1.png, photo2.png, and
				// so on.
				WebClient.browserCore.photoTaken("photo://photo" + ++taken + ".png");
				canvas.state = 23;
			}
		} catch (Throwable t) {
			// Any failure lands here, a missing camera or a null control among them.
			canvas.state = (byte) (task == 0 ? 13 : 24);
		}
	}
}
