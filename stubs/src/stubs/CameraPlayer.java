/*
 * Stand-in for a phone camera (a device MicroEmulator does not have): a Player that is its own
 * VideoControl. Its snapshot is a real PNG that it draws, a plain pattern of colour bars that
 * changes with each picture taken.
 */
package stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;
import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

public final class CameraPlayer implements Player, VideoControl {
	private int state = UNREALIZED;
	private int shots = 0;

	public void realize() {
		state = REALIZED;
	}

	public void prefetch() {
		state = PREFETCHED;
	}

	public void start() {
		state = STARTED;
	}

	public void stop() {
		state = PREFETCHED;
	}

	public void deallocate() {
		state = REALIZED;
	}

	/**
	 * Later calls never throw IllegalStateException after close, unlike an MMAPI Player.
	 */
	public void close() {
		state = CLOSED;
	}

	public long setMediaTime(long time) {
		return 0;
	}

	public long getMediaTime() {
		return TIME_UNKNOWN;
	}

	public int getState() {
		return state;
	}

	public long getDuration() {
		return TIME_UNKNOWN;
	}

	public String getContentType() {
		return "video/raw";
	}

	public void setLoopCount(int count) {
	}

	/**
	 * The listener is dropped, so no PlayerListener events are ever sent, unlike MMAPI.
	 */
	public void addPlayerListener(PlayerListener listener) {
	}

	public void removePlayerListener(PlayerListener listener) {
	}

	public Control[] getControls() {
		return new Control[] {this};
	}

	public Control getControl(String type) {
		return type.endsWith("VideoControl") ? this : null;
	}

	public Object initDisplayMode(int mode, Object container) {
		return null;
	}

	public void setVisible(boolean visible) {
	}

	/** A 160x120 PNG of eight colour bars, shifted by one bar per picture. */
	public byte[] getSnapshot(String imageType) throws MediaException {
		if (state != STARTED) {
			throw new MediaException("camera not started");
		}
		BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		for (int i = 0; i < 8; i++) {
			g.setColor(Color.getHSBColor(((i + shots) % 8) / 8f, 0.8f, 0.9f));
			g.fillRect(i * 20, 0, 20, 120);
		}
		g.dispose();
		shots++;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", out);
		} catch (IOException e) {
			throw new MediaException(e.getMessage());
		}
		return out.toByteArray();
	}
}
