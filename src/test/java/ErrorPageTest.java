/*
 * Covers the error deck and the two LoadingCanvas runs it can lead to. A 404 should give the "Page
 * Load Error" deck, whose three links go back, retry and run a network check. The network check
 * shows a LoadingCanvas in mode 1 and then returns to the start page. Pointing the proxy at a
 * socket that never answers lets a cancel be tested while the load hangs. The font measurement
 * runs in mode 2 when fontMetrics is blank, and is skipped when saved metrics exist.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import org.junit.Test;

public class ErrorPageTest {
	/**
	 * state is private, so it is read through reflection.
	 */
	static int state(LoadingCanvas canvas) throws Exception {
		Field field = LoadingCanvas.class.getDeclaredField("state");
		field.setAccessible(true);
		return field.getInt(canvas);
	}

	static String link(CanvasWriter page, int id) {
		return ((CanvasWriter.Link) page.links.elementAt(id)).url;
	}

	@Test
	public void missingPageShowsTheErrorDeck() {
		Emulator.open("start.example/html/next.html");
		BrowserContext browser = Emulator.open("start.example/missing.html");
		assertEquals("Page Load Error", browser.page.title);
		assertTrue(Emulator.text(browser.page).startsWith("Please try the following steps:|Back|Retry|Check Network|Response Code:404|"));
		assertEquals("ext:back ext:refresh ext:check_network", link(browser.page, 0) + " " + link(browser.page, 1) + " " + link(browser.page, 2));
		// An Integer activates a link by its index in page.links. Link 1 is ext:refresh, which
		// reloads the missing page, and link 0 is ext:back, which returns to next.html, opened at
		// the start of this test.
		browser.activate(new Integer(1));
		Emulator.idle();
		assertEquals("http://start.example/missing.html", browser.pageSettings.url);
		browser.activate(new Integer(0));
		Emulator.idle();
		assertEquals("http://start.example/html/next.html", browser.pageSettings.url);
	}

	@Test
	public void networkTestLoadsTheStartPage() throws Exception {
		BrowserContext browser = Emulator.open("start.example/missing.html");
		browser.activate(new Integer(2));
		LoadingCanvas test = (LoadingCanvas) Emulator.shown(LoadingCanvas.class);
		assertEquals(1, test.mode);
		Emulator.shown(BrowserContext.class);
		assertEquals(99, state(test));
		assertEquals("http://start.example/", browser.pageSettings.url);
	}

	@Test
	public void cancelStopsTheNetworkTest() throws Exception {
		// This socket accepts the connection but never replies, so the network check stays loading
		// until it is cancelled. The real proxy port is restored in finally because the server is
		// shared by every test.
		ServerSocket silent = new ServerSocket(0);
		String port = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
		try {
			BrowserContext browser = Emulator.start();
			browser.navigate(null, "ext:check_network", null, 0, null, 0, -1);
			LoadingCanvas test = (LoadingCanvas) Emulator.shown(LoadingCanvas.class);
			silent.accept();
			ResourceLoader loader = browser.getRepaintHandler().loader;
			test.handleKey(-7);
			assertEquals(-1, test.abortState);
			Emulator.shown(BrowserContext.class);
			// The loader is waited on before isCancelled is checked, so the check sees its final
			// state and not one taken mid-load.
			Emulator.waitFor(() -> !loader.isLoading());
			assertTrue(loader.isCancelled());
		} finally {
			System.setProperty("http.proxyPort", port);
			silent.close();
		}
	}

	@Test
	public void fontTestRunsOnTheFirstStartOnly() throws Exception {
		BrowserContext browser = Emulator.start();
		// A blank fontMetrics and null widths make initResources act as on a first start and run
		// the font measurement.
		Bootstrap.put("fontMetrics", "");
		StringUtils.widths = null;
		Bootstrap.initResources();
		LoadingCanvas fontTest = (LoadingCanvas) Emulator.shown(LoadingCanvas.class);
		assertEquals(2, fontTest.mode);
		assertEquals(99, state(fontTest));
		int[][] measured = StringUtils.widths;
		assertEquals(Emulator.current(), fontTest);
		Emulator.shown(BrowserContext.class);
		StringUtils.widths = null;
		// initConfig reads the metrics that were just saved, so initResources rebuilds widths
		// without a LoadingCanvas. The values match the measured ones, the array is a new one, and
		// the browser stays current.
		Bootstrap.initConfig();
		Bootstrap.initResources();
		assertEquals(measured[1][33], StringUtils.widths[1][33]);
		assertSame(browser, Emulator.current());
		assertFalse(StringUtils.widths == measured);
	}
}
