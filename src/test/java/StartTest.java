/*
 * Checks the MIDlet's start state: the start page is current, titled and laid out. Each laid-out
 * fragment must satisfy fragment[3] + fragment[5] <= contentWidth, and the page must be taller
 * than the screen. Pausing and resuming must bring the browser screen back. A saved setting must
 * survive initStorage and initConfig, and fontSize is reset at the end so later tests start from
 * "0".
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	@Test
	public void startShowsTheStartPageWrappedToTheScreen() {
		BrowserContext browser = Emulator.start();
		assertSame(browser, Emulator.current());
		assertEquals("http://start.example/", browser.pageSettings.url);
		assertEquals("Start Page", browser.page.title);
		assertTrue(Emulator.text(browser.page).startsWith("Welcome to the start page"));
		browser.page.layout(browser.contentWidth());
		for (int i = 0; i < browser.page.fragments.size(); i++) {
			int[] fragment = (int[]) browser.page.fragments.elementAt(i);
			assertTrue(fragment[3] + fragment[5] <= browser.contentWidth());
		}
		assertTrue(browser.page.height > browser.getHeight());
	}

	@Test
	public void resumeShowsTheScreenThatWasCurrent() throws Exception {
		BrowserContext browser = Emulator.start();
		WebClient.instance.pauseApp();
		WebClient.instance.startApp();
		// handlerUI is joined so that startApp's work is finished before the current screen is
		// checked.
		WebClient.handlerUI.join();
		assertSame(browser, Emulator.current());
	}

	@Test
	public void settingsSavedInOneRunAreReadInTheNext() {
		Emulator.start();
		Bootstrap.put("fontSize", "16");
		Bootstrap.save();
		// The unsaved "8" must be replaced by the stored "16" once storage and config are read
		// again.
		Bootstrap.put("fontSize", "8");
		Bootstrap.initStorage();
		Bootstrap.initConfig();
		assertEquals(16, Bootstrap.getInt("fontSize", 0));
		assertTrue(StringUtils.isNotEmpty(Bootstrap.get("fontMetrics")));
		// Stores "0" so the "16" does not carry over into later tests or runs.
		Bootstrap.put("fontSize", "0");
		Bootstrap.save();
	}
}
