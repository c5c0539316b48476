/**
 * The page view's handle: the parsers ask it to repaint the page as it grows, the loader sets the
 * loading state through it (0 idle; n shows WebClient.loadingStatus[n - 1]).
 */
final class RepaintHandler {
	private final BrowserContext browser;
	/** The loader of the page being shown or loaded. */
	ResourceLoader loader = null;
	/**
	 * The loader sets 1 when connecting, 2 when reading, and 3 while its sub-loader is busy.
	 */
	int state = 0;

	RepaintHandler(BrowserContext browser) {
		this.browser = browser;
	}

	void requestRepaint() {
		BrowserContext.lastPaintTime = System.currentTimeMillis();
		browser.pageChanged();
	}

	void repaint() {
		requestRepaint();
	}

	void setState(int state) {
		this.state = state;
		// Refreshes even when the state is unchanged.
		browser.refreshFrame();
	}
}
