import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

/**
 * A thread that fetches over HTTP. The page loader fetches one page (GET or POST) and parses its
 * body, as WML or HTML, into a new page for the browser; a failed load shows the error deck. The
 * sub-loader of a page fetches its images, style sheets (ext:css:URL, handed to the owner parser,
 * which waits) and ad requests (ucad://, answered at once while ads are off), one at a time.
 */
final class ResourceLoader extends Thread {
	private BrowserContext browser = null;
	private String url = null;
	private Object postData = null;
	private String referer = null;
	private int method = 0;
	private String contentType = null;
	private int reason = 0;
	private int historyIndex = -1;
	/** The page before the one being loaded. */
	RenderSettings previousPage = null;
	/** The response's charset, and the address the page's links resolve against. */
	String charset = null;
	String baseUrl = null;
	boolean busy = false;
	/** The sub-loader fetching this page's images. */
	ResourceLoader pendingLoader = null;
	private RenderSettings pageSettings = null;
	private Object parser = null;
	private volatile boolean cancelled = false;
	private boolean showErrorOnAbort = false;
	private HttpConnection connection = null;
	private InputStream input = null;
	/** The deck and card shown, which a refresh task shows again; refreshed once it has. */
	private byte[] deck = null;
	private String card = null;
	boolean refreshed = false;

	private RenderSettings settings = null;
	private CanvasWriter canvas = null;
	/** The parser a style sheet or ad request is handed back to. */
	Object owner = null;
	private final Vector queue = new Vector();
	private boolean closing = false;

	ResourceLoader(BrowserContext browser, String url, Object postData, String referer, int method, String contentType, int reason, int historyIndex) {
		this.browser = browser;
		this.url = url;
		this.postData = postData;
		this.referer = referer;
		this.method = method;
		this.contentType = contentType;
		this.reason = reason;
		this.historyIndex = historyIndex;
		// A new address (index below 0) follows the page shown, a history entry follows the entry
		// before it, and entry 0 follows none.
		this.previousPage = historyIndex < 0 ? browser.pageSettings : historyIndex > 0 ? (RenderSettings) browser.history.elementAt(historyIndex - 1) : null;
		// Busy from construction, so isLoading is true before the thread starts.
		this.busy = true;
	}

	ResourceLoader(RenderSettings settings, CanvasWriter canvas) {
		this.settings = settings;
		this.canvas = canvas;
	}

	boolean isRunning() {
		return !cancelled;
	}

	boolean isActive() {
		return isRunning();
	}

	boolean isStopped() {
		return cancelled;
	}

	boolean isCancelled() {
		return isStopped();
	}

	boolean isLoading() {
		return busy;
	}

	/** setActive(true) cancels the load: its connection closes and its sub-loader stops. */
	void setActive(boolean cancel) {
		if (!cancel) {
			return;
		}
		// Set first, so the loops that check it stop at their next pass.
		cancelled = true;
		closeConnection();
		ResourceLoader sub = pendingLoader;
		if (sub == null && parser != null) {
			sub = parser instanceof HtmlParser ? ((HtmlParser) parser).scriptLoader : ((WmlPageParser) parser).loader;
		}
		// The sub != this check keeps a loader from cancelling itself over and over.
		if (sub != null && sub != this) {
			sub.setActive(true);
		}
		synchronized (queue) {
			// Wakes the queue thread so that it sees the cancel.
			queue.notify();
		}
	}

	/** Stops the load; showError shows the error page for it. */
	void abort(boolean showError) {
		showErrorOnAbort = showError;
		setActive(true);
	}

	/** Readies this page's settings for a fresh parse. */
	void prepare() {
		if (pageSettings != null) {
			pageSettings.actions.removeAllElements();
			pageSettings.position = 0;
		}
	}

	/** Queues a sub-loader request; notify hands the result back to the owner, which waits. */
	void load(String target, boolean notify) {
		synchronized (queue) {
			// Boolean.TRUE itself is stored, because the finished job is tested by identity.
			queue.addElement(new Object[] {target, notify ? Boolean.TRUE : Boolean.FALSE});
			busy = true;
			queue.notify();
		}
	}

	void enqueue(String target, boolean notify) {
		load(target, notify);
	}

	/** The page is parsed: the sub-loader ends once its queue is done. */
	private void finish() {
		synchronized (queue) {
			closing = true;
			queue.notify();
		}
	}

	public void run() {
		// Only the page constructor sets browser; a sub-loader runs the queue instead.
		if (browser != null) {
			runPage();
		} else {
			runQueue();
		}
	}

	private void runPage() {
		RepaintHandler handler = browser.getRepaintHandler();
		int code = 0;
		String message = null;
		try {
			for (int attempt = 0;; attempt++) {
				// Only reason 6 retries. It makes up to four attempts, with the loading screen
				// showing 20 to 23, and shows 99 at the end.
				if (reason == 6) {
					browser.loadingScreenState(20 + attempt);
				}
				try {
					code = fetch(handler);
					break;
				} catch (IOException e) {
					closeConnection();
					// For other reasons, on the fourth failure, or after a cancel, the error is
					// rethrown.
					if (reason != 6 || attempt == 3 || cancelled) {
						throw e;
					}
				}
			}
		} catch (Throwable t) {
			// 1 and 2 are not HTTP codes, so both show the error deck.
			code = t instanceof IOException ? 1 : 2;
			message = t.getMessage();
		}
		try {
			// A cancel shows no error deck unless abort(true) asked for one. cancelled is cleared
			// so that the error deck's own parse is not cut short.
			if (code != HttpConnection.HTTP_OK && (!cancelled || showErrorOnAbort)) {
				cancelled = false;
				showError(code, message);
			}
		} catch (Throwable t) {
		} finally {
			closeConnection();
			if (parser != null) {
				ResourceLoader sub = parser instanceof HtmlParser ? ((HtmlParser) parser).scriptLoader : ((WmlPageParser) parser).loader;
				if (sub != null) {
					// The sub-loader ends once its queue drains.
					sub.finish();
				}
			}
			busy = false;
			// Only the loader the handler points at sets the state: 3 while its sub-loader is
			// still busy, otherwise 0. State 5 is left alone.
			if (handler.loader == this && handler.state != 5) {
				handler.setState(pendingLoader != null && pendingLoader.busy ? 3 : 0);
			}
			if (reason == 6) {
				browser.loadingScreenState(99);
			}
		}
	}

	private int fetch(RepaintHandler handler) throws IOException {
		handler.setState(1);
		int hash = url.indexOf('#');
		String address = hash == -1 ? url : url.substring(0, hash);
		String fragment = hash == -1 ? null : url.substring(hash + 1);
		connection = (HttpConnection) Connector.open(address);
		connection.setRequestMethod(method == 1 ? HttpConnection.POST : HttpConnection.GET);
		if (referer != null) {
			connection.setRequestProperty("Referer", referer);
		}
		// Made before the POST body, because the multipart writer is given it.
		pageSettings = new RenderSettings();
		pageSettings.url = url;
		pageSettings.maxWidth = browser.contentWidth();
		if (method == 1) {
			connection.setRequestProperty("Content-Type", contentType);
			OutputStream out = connection.openOutputStream();
			// A String[][] is a multipart form and a byte[] a ready body; null sends an empty
			// body.
			if (postData instanceof String[][]) {
				String[][] fields = (String[][]) postData;
				HtmlParser.buildMultipartBody(fields[0], fields[1], fields[2][0], out, pageSettings, this);
			} else if (postData != null) {
				out.write((byte[]) postData);
			}
			out.close();
		}
		int code = connection.getResponseCode();
		// A cancel after a 200 returns 200, so no error deck is shown.
		if (code != HttpConnection.HTTP_OK || cancelled) {
			return code;
		}
		handler.setState(2);
		String[] type = StringUtils.splitContentType(connection.getType());
		charset = type[1];
		baseUrl = address;
		input = new CountingInputStream(connection.openInputStream());
		CanvasWriter writer = new CanvasWriter(pageSettings, browser.font);
		// A content type containing "wml", as text/vnd.wap.wml, parses as WML; a missing type
		// parses as HTML.
		writer.wml = type[0] != null && type[0].indexOf("wml") != -1;
		browser.beginPage(this, writer, historyIndex);
		if (writer.wml) {
			// The whole deck is kept so that refresh can parse it again.
			deck = readAll(input);
			card = fragment;
			parseDeck(new ByteArrayInputStream(deck), writer, fragment);
		} else {
			HtmlParser html = new HtmlParser(browser, this, pageSettings, handler, writer);
			parser = html;
			html.tokenizer = new HtmlTokenizerBase(1);
			html.tokenizer.setInput(input, charset);
			html.baseUrl = address;
			html.inputHandler = new FormHandler();
			html.parseTokens();
			browser.endHtml(this, html, fragment);
		}
		input.close();
		return code;
	}

	private void parseDeck(InputStream deck, CanvasWriter writer, String card) {
		WmlPageParser wml = new WmlPageParser(browser, browser.getRepaintHandler(), this, writer, pageSettings);
		parser = wml;
		wml.baseUrl = baseUrl;
		wml.currentCardId = card;
		wml.variables = browser.wmlVars;
		wml.parse(deck);
		browser.endWml(this, wml, historyIndex >= 0);
	}

	/** Shows the card again with the variables a refresh task has set; its events don't run again. */
	void refresh() {
		refreshed = true;
		// Only for WML pages, because parser is taken as a WmlPageParser.
		if (((WmlPageParser) parser).loader != null) {
			((WmlPageParser) parser).loader.setActive(true);
		}
		pendingLoader = null;
		showDeck(new ByteArrayInputStream(deck), card, browser.history.size());
	}

	/** Shows the error deck for the failed address, which Retry loads again. */
	private void showError(int code, String message) {
		pageSettings = new RenderSettings();
		pageSettings.url = url;
		pageSettings.maxWidth = browser.contentWidth();
		charset = "UTF-8";
		baseUrl = url;
		showDeck(WmlPageParser.buildErrorDeck(code, message, url), null, historyIndex);
	}

	/** Shows card of deck as a new page in place of the one shown; historyIndex as navigate's. */
	private void showDeck(InputStream deck, String card, int historyIndex) {
		CanvasWriter writer = new CanvasWriter(pageSettings, browser.font);
		writer.wml = true;
		browser.beginPage(this, writer, historyIndex);
		parseDeck(deck, writer, card);
	}

	/**
	 * Errors on close are ignored and both fields are cleared, so a second call does nothing.
	 */
	private void closeConnection() {
		try {
			if (input != null) {
				input.close();
			}
		} catch (IOException e) {
		}
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (IOException e) {
		}
		input = null;
		connection = null;
	}

	private void runQueue() {
		while (true) {
			Object[] job;
			synchronized (queue) {
				try {
					// Once closing or cancelled, an empty queue waits briefly (1 ms, or 2 s when
					// cancelled) and then ends the thread. Otherwise it waits for the next
					// request.
					if (queue.isEmpty() && (closing || cancelled)) {
						queue.wait(cancelled ? 2000 : 1);
					} else if (queue.isEmpty()) {
						queue.wait();
					}
				} catch (InterruptedException e) {
				}
				if (queue.isEmpty()) {
					busy = false;
					RepaintHandler handler = WebClient.browserCore.getRepaintHandler();
					// Only the sub-loader's own state 3 is cleared.
					if (handler.state == 3) {
						handler.setState(0);
					}
					if (closing || cancelled) {
						break;
					}
					continue;
				}
				job = (Object[]) queue.elementAt(0);
				queue.removeElementAt(0);
				busy = true;
			}
			String target = (String) job[0];
			try {
				// Cancelled jobs and ad requests fetch nothing, but the finally block still wakes
				// a waiting owner.
				if (cancelled || target.startsWith("ucad://")) {
					continue;
				} else if (target.startsWith("ext:css:")) {
					String[] type = new String[1];
					// Drops the "ext:css:" prefix.
					byte[] css = get(target.substring(8), type);
					String cssCharset = StringUtils.splitContentType(type[0])[1];
					// Falls back to UTF-8 when the style sheet names no charset.
					if (owner instanceof HtmlParser) {
						((HtmlParser) owner).parseStyleSheet(new String(css, StringUtils.isEmpty(cssCharset) ? "UTF-8" : cssCharset));
					}
				} else {
					byte[] data = get(target, null);
					// A failed fetch or an undecodable image is dropped without notice; each image
					// that loads repaints the page.
					canvas.setImage(target, Image.createImage(data, 0, data.length));
					WebClient.browserCore.getRepaintHandler().requestRepaint();
				}
			} catch (Throwable t) {
			} finally {
				// The owner is woken even on failure, so a parser waiting on a style sheet never
				// hangs.
				if (job[1] == Boolean.TRUE && owner != null) {
					synchronized (owner) {
						owner.notify();
					}
				}
			}
		}
	}

	/** The body of a GET of target; type[0] gets its content type. */
	private byte[] get(String target, String[] type) throws IOException {
		HttpConnection c = (HttpConnection) Connector.open(target);
		InputStream in = null;
		try {
			// Any status but 200 is a failure, with the status in the message.
			if (c.getResponseCode() != HttpConnection.HTTP_OK) {
				throw new IOException("HTTP " + c.getResponseCode());
			}
			if (type != null) {
				type[0] = c.getType();
			}
			in = new CountingInputStream(c.openInputStream());
			return readAll(in);
		} finally {
			if (in != null) {
				in.close();
			}
			c.close();
		}
	}

	private byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		// Stops at end of stream, on a zero-length read, or on cancel; the bytes read so far are
		// returned.
		for (int n; (n = in.read(buffer, 0, buffer.length)) > 0 && !cancelled;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
