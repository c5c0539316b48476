import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class CameraTest {
	/**
	 * Lays the page out before reading focusables, as the other tests do, then returns whatever
	 * VideoCanvas becomes current.
	 */
	static VideoCanvas openCamera(BrowserContext browser) {
		browser.page.layout(browser.contentWidth());
		browser.activate(browser.page.focusables.elementAt(1));
		return (VideoCanvas) Emulator.shown(VideoCanvas.class);
	}

	@Test
	public void photoIsTakenAndUploaded() {
		BrowserContext browser = Emulator.open("start.example/forms/photo.html");
		VideoCanvas camera = openCamera(browser);
		Emulator.waitFor(() -> camera.state == 12);
		camera.keyPressed(Canvas.KEY_NUM5);
		Emulator.shown(BrowserContext.class);
		CanvasWriter.Item input = (CanvasWriter.Item) browser.page.focusables.elementAt(1);
		assertTrue(input.value.startsWith("photo://photo"));
		browser.activate(browser.page.focusables.elementAt(2));
		Emulator.idle();
		String text = Emulator.text(browser.page);
		assertTrue(text, text.matches("method: POST\\|title = my photo\\|photo = file photo\\d+\\.png \\(\\d{3,} bytes\\)\\|.*"));
	}

	@Test
	public void noCameraFailsToInitialize() {
		// The media Manager reads this property and throws for every locator when it is "off". It
		// is cleared in finally because every test shares this JVM and the other camera test needs
		// the camera.
		System.setProperty("camera", "off");
		try {
			VideoCanvas camera = openCamera(Emulator.open("start.example/forms/photo.html"));
			Emulator.waitFor(() -> camera.state == 13);
			camera.keyPressed(Canvas.KEY_NUM5);
			assertEquals(13, camera.state);
			camera.state = 23;
			Emulator.shown(BrowserContext.class);
		} finally {
			System.clearProperty("camera");
		}
	}
}
