import java.io.File;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Starts the stub web server and the MIDlet in MicroEmulator (headless, in this JVM) once for all
 * tests, and waits on what the program does.
 */
final class Emulator {
	/**
	 * Null until the first start. start is synchronized, so all tests share one server and one
	 * emulator.
	 */
	static stubs.WebServer server = null;
	static final String FILE_API = "microedition.io.file.FileConnection.version";

	static synchronized BrowserContext start() {
		if (server == null) {
			try {
				server = stubs.WebServer.start(0, new File("stubs/www"));
			} catch (java.io.IOException e) {
				throw new IllegalStateException(e);
			}
			// FileConnection's file root is this home's .microemulator/filesystem
			System.setProperty("user.home", new File("target/home").getAbsolutePath());
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(server.port()));
			org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--impl", "org.microemu.cldc.file.FileSystem", "WebClient"});
			// what the emulator's MIDlet class loader answers to System.getProperty
			System.setProperty(FILE_API, org.microemu.app.util.MIDletSystemProperties.getProperty(FILE_API));
			// Returns only once the browser is shown and the start page has finished loading.
			waitFor(() -> current() instanceof BrowserContext && !WebClient.browserCore.getRepaintHandler().loader.isLoading());
		}
		return WebClient.browserCore;
	}

	static Displayable current() {
		return WebClient.instance == null || WebClient.instance.display == null ? null : Display.getDisplay(WebClient.instance).getCurrent();
	}

	static void waitFor(BooleanSupplier condition) {
		// Polls every 20 ms and fails after 15 seconds.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
		}
	}

	/** Waits until the display shows a screen of type, and returns it. */
	static Displayable shown(Class type) {
		waitFor(() -> type.isInstance(current()));
		return current();
	}

	/** Waits until the page loader and its sub-loader are done. */
	static void idle() {
		RepaintHandler handler = WebClient.browserCore.getRepaintHandler();
		waitFor(() -> handler.loader != null && !handler.loader.isLoading() && (handler.state == 0 || handler.state == 5));
	}

	/** Opens url as a link from the page would, and waits for it. */
	static BrowserContext open(String url) {
		BrowserContext browser = start();
		browser.navigate(null, url, null, 0, null, 0, -1);
		idle();
		return browser;
	}

	/** Answers the screen shown (a TextBox or List) with OK, after set has filled it in. */
	static void ok(Displayable screen) throws Exception {
		// okCommand is private, so it is read by reflection.
		java.lang.reflect.Field field = BrowserContext.class.getDeclaredField("okCommand");
		field.setAccessible(true);
		WebClient.browserCore.commandAction((javax.microedition.lcdui.Command) field.get(WebClient.browserCore), screen);
	}

	/** The page's text, its runs joined by "|". */
	static String text(CanvasWriter page) {
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < page.items.size(); i++) {
			CanvasWriter.Item item = (CanvasWriter.Item) page.items.elementAt(i);
			// Runs that are blank after trimming are skipped, and every run kept ends with "|", as
			// in "a|b|".
			if (item.chars != null && new String(item.chars).trim().length() > 0) {
				out.append(new String(item.chars).trim()).append('|');
			}
		}
		return out.toString();
	}
}
