import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The browser screen: shows the page the parsers built (title, text, links, images, controls and
 * the loading status), scrolls it, moves the focus between its links and controls, and acts on
 * them; it also starts every page load and keeps the history.
 */
public final class BrowserContext extends BaseCanvas implements CommandListener {
	/** The camera screen while it is open. */
	static Object activeVideo = null;
	/** The screen the camera returns to. */
	static Displayable homeScreen = null;
	static long totalBytesRead = 0;
	/** Settings key of the stored alt-mode flag. */
	static final String altModeFlag = "altMode";
	static long lastPaintTime = 0;
	/** Ad service address; ads are off while it is empty. */
	static String ucadEnabled = null;
	static int ucadLimit = 0;

	final WebClient client;
	Display display;
	/** The page font size: Font.SIZE_SMALL, SIZE_MEDIUM or SIZE_LARGE. */
	int font = Font.SIZE_MEDIUM;
	RepaintHandler repaintHandler = null;
	/** The loading screen the start-page loads report to. */
	LoadingCanvas loadingScreen = null;

	CanvasWriter page = new CanvasWriter(new RenderSettings(), Font.SIZE_MEDIUM);
	RenderSettings pageSettings = page.settings;
	/** The pages before this one, oldest first. */
	Vector history = new Vector();
	/** The WML browser context's variables. */
	Hashtable wmlVars = new Hashtable();
	/** The charset of the page shown. */
	String pageCharset = null;
	int scrollY = 0;
	Object focus = null;
	private Timer timer = null;
	private CanvasWriter.Item editing = null;
	private Displayable editor = null;
	private boolean closed = false;

	/**
	 * The command labels come from WebClient's label tables by fixed index.
	 */
	private final Command backCommand = new Command(WebClient.buttonLabels[4], Command.BACK, 1);
	private final Command exitCommand = new Command(WebClient.menuLabels[5], Command.EXIT, 2);
	private final Command okCommand = new Command(WebClient.dialogLabels[0], Command.OK, 1);
	private final Command cancelCommand = new Command(WebClient.dialogLabels[1], Command.CANCEL, 1);

	public BrowserContext(WebClient client) {
		this.client = client;
		this.display = client.display;
		addCommand(backCommand);
		addCommand(exitCommand);
		setCommandListener(this);
	}

	static boolean supportsFullScreen() {
		return true;
	}

	static boolean supportsTables() {
		return true;
	}

	/** Whether the phone has the FileConnection API that file inputs read through. */
	static boolean supportsFileUpload() {
		return System.getProperty("microedition.io.file.FileConnection.version") != null;
	}

	/** Clears the session: the WML variables and the history. */
	static void clearSession() {
		if (WebClient.browserCore != null) {
			WebClient.browserCore.wmlVars.clear();
			WebClient.browserCore.history.removeAllElements();
		}
	}

	RepaintHandler getRepaintHandler() {
		return repaintHandler;
	}

	void loadingScreenState(int state) {
		if (loadingScreen != null) {
			loadingScreen.setState(state);
		}
	}

	/** Reads the configuration (state 2), then the dynamic data (state 3): the page view. */
	void initialize() {
		loadingScreenState(2);
		font = Bootstrap.getInt("fontSize", Font.SIZE_MEDIUM);
		AppState.state = Bootstrap.getInt("imageMode", 1);
		loadingScreenState(3);
		page = new CanvasWriter(new RenderSettings(), font);
		pageSettings = page.settings;
		pageSettings.maxWidth = contentWidth();
	}

	/**
	 * Loads the start page, reporting each try to the loading screen, and waits for it. altMode
	 * is the stored alt-mode flag, which the loading screen has already taken.
	 */
	void start(boolean altMode) {
		loadingScreen = client.pageView;
		navigate(null, "start.example", null, 0, null, 6, -1);
		try {
			repaintHandler.loader.join();
		} catch (InterruptedException e) {
		}
	}

	/** Ends the loading screen, whatever happened. */
	void finishStartup() {
		loadingScreenState(99);
		loadingScreen = null;
	}

	int contentWidth() {
		return getWidth() - 4;
	}

	/**
	 * Loads url. postData is null, the urlencoded body (byte[]) or the multipart fields
	 * (String[][] names, values, {charset}); method 0 GET, 1 POST; reason 6 reports to the
	 * loading screen; historyIndex is -1 for a new page, else the length the history is cut to:
	 * the entry gone back to, or the whole history for a reload.
	 * The internal addresses ext:back, ext:refresh and ext:check_network act at once.
	 */
	public void navigate(Object postData, String url, String referer, int method, String contentType, int reason, int historyIndex) {
		if (StringUtils.isEmpty(url)) {
			return;
		}
		// The timer is cancelled first, so that a pending meta refresh or WML timer cannot fire
		// over this navigation. This includes ext:back.
		cancelTimer();
		if ("ext:back".equals(url)) {
			back();
			return;
		} else if ("ext:refresh".equals(url)) {
			url = pageSettings.url;
			// A reload passes the full history length. beginPage then keeps every entry and does
			// not push the current page again.
			historyIndex = history.size();
		} else if ("ext:check_network".equals(url)) {
			loadingScreen = client.pageView = new LoadingCanvas(client, 1);
			display.setCurrent(loadingScreen);
			return;
		}
		// url is null here only for ext:refresh with no page shown. Other ext: addresses do
		// nothing.
		if (url == null || url.startsWith("ext:")) {
			return;
		}
		if (!StringUtils.isAbsolute(url)) {
			url = "http://" + url;
		}
		if (url.indexOf('/', url.indexOf("://") + 3) == -1) {
			url += "/";
		}
		int hash = url.indexOf('#');
		String current = pageSettings.url == null ? "" : pageSettings.url;
		if (hash != -1 && method == 0 && !page.wml && url.substring(0, hash).equals(current.indexOf('#') == -1 ? current : current.substring(0, current.indexOf('#')))) {
			scrollTo(url.substring(hash + 1));
			return;
		}
		// Opening the page just left, by a plain GET, counts as going back. The history is cut to
		// drop that entry instead of growing.
		if (historyIndex == -1 && method == 0 && !history.isEmpty() && url.equals(((RenderSettings) history.lastElement()).url)) {
			historyIndex = history.size() - 1;
		}
		ResourceLoader loader = repaintHandler.loader;
		if (loader != null && loader.isLoading()) {
			// Only one loader runs at a time. The callbacks below ignore any loader that is no
			// longer repaintHandler.loader.
			loader.abort(false);
		}
		loader = new ResourceLoader(this, url, postData, referer, method, contentType, reason, historyIndex);
		repaintHandler.loader = loader;
		loader.start();
	}

	void back() {
		if (!history.isEmpty()) {
			// Going back reloads the last entry and passes size - 1, so beginPage removes that
			// entry.
			navigate(null, ((RenderSettings) history.lastElement()).url, null, 0, null, 0, history.size() - 1);
		}
	}

	/** Shows the page a loader has begun to build in place of the one before. */
	synchronized void beginPage(ResourceLoader loader, CanvasWriter writer, int historyIndex) {
		// Calls from a loader that a later navigation replaced are dropped.
		if (loader != repaintHandler.loader) {
			return;
		}
		if (historyIndex >= 0) {
			// A history index cuts the history to that length. With 3 entries, back passes 2 and
			// keeps the first two.
			history.setSize(Math.min(historyIndex, history.size()));
		} else if (pageSettings.url != null) {
			history.addElement(pageSettings);
		}
		page = writer;
		pageSettings = writer.settings;
		pageCharset = loader.charset;
		scrollY = 0;
		focus = null;
		repaint();
	}

	/** After an HTML page: focus its best link, go to its #anchor, start its meta refresh. */
	void endHtml(ResourceLoader loader, HtmlParser parser, String anchor) {
		if (loader != repaintHandler.loader) {
			return;
		}
		// bestPosition counts from 1. A value of 0 gives index -1, which leaves nothing focused.
		focusItem(parser.bestPosition - 1);
		if (anchor != null) {
			scrollTo(anchor);
		}
		if (parser.refreshUrls != null && !parser.refreshUrls.isEmpty()) {
			String entry = (String) parser.refreshUrls.elementAt(0);
			int bar = entry.indexOf('|');
			int semi = entry.indexOf(';', bar);
			schedule(StringUtils.parseInt(entry.substring(bar + 1, semi)), entry.substring(semi + 1), -1);
		}
		repaint();
	}

	/** After a WML card: focus its best link, run its enter event (a refresh shows it again), start its timer. */
	void endWml(ResourceLoader loader, WmlPageParser parser, boolean back) {
		if (loader != repaintHandler.loader) {
			return;
		}
		focusItem(parser.focusOffset - 1);
		repaint();
		for (int i = 0; parser.events != null && i < parser.events.size(); i++) {
			WmlEvent event = (WmlEvent) parser.events.elementAt(i);
			// A timer event starts the card timer in either direction. Enter events run only on a
			// load that is not a refresh, and only for the matching direction.
			if ("ontimer".equals(event.type) && parser.timerInterval >= 0 && event.actionId >= 0) {
				schedule((int) parser.timerInterval, null, event.actionId);
			} else if (!loader.refreshed && (back ? "onenterbackward".equals(event.type) : "onenterforward".equals(event.type))) {
				if (event.vars != null) {
					putAll(wmlVars, event.vars);
				}
				if (event.refresh > 0) {
					// The card is shown again by the refresh, so no further events run on this
					// pass.
					loader.refresh();
					return;
				}
				if (event.actionId >= 0) {
					runAction(event.actionId);
					return;
				}
			}
		}
	}

	private static void putAll(Hashtable to, Hashtable from) {
		for (Enumeration keys = from.keys(); keys.hasMoreElements();) {
			Object key = keys.nextElement();
			to.put(key, from.get(key));
		}
	}

	/** After seconds, loads url, or runs the page's action when url is null. */
	private synchronized void schedule(int seconds, final String url, final int action) {
		cancelTimer();
		// The task acts only if this page is still the one shown when it fires.
		final CanvasWriter shown = page;
		// State 5 is the status shown while a timer waits. cancelTimer clears only this state.
		repaintHandler.setState(5);
		timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				if (shown == page) {
					repaintHandler.setState(0);
					if (url != null) {
						navigate(null, url, null, 0, null, 0, -1);
					} else {
						runAction(action);
					}
				}
			}
		}, seconds * 1000L);
	}

	private synchronized void cancelTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
			// A loading status set meanwhile is left alone.
			if (repaintHandler != null && repaintHandler.state == 5) {
				repaintHandler.setState(0);
			}
		}
	}

	/** Frees what the page can do without, so that parsing goes on. */
	void onOutOfMemory() {
		page.freeImages();
		ResourceLoader loader = repaintHandler == null ? null : repaintHandler.loader;
		if (loader != null && loader.pendingLoader != null) {
			// The pending loader is released here; onOutOfMemory drops its own reference to it
			// afterwards.
			loader.pendingLoader.setActive(true);
			loader.pendingLoader = null;
		}
		System.gc();
	}

	/** Saves the settings and ends the MIDlet. */
	public void shutdown() {
		// Repeated exits do nothing, so the settings are saved once and notifyDestroyed is called
		// once.
		if (closed) {
			return;
		}
		closed = true;
		cancelTimer();
		// The font size and image mode are the settings this call stores before writing.
		Bootstrap.put("fontSize", String.valueOf(font));
		Bootstrap.put("imageMode", String.valueOf(AppState.state));
		Bootstrap.save();
		if (repaintHandler != null && repaintHandler.loader != null) {
			repaintHandler.loader.abort(false);
		}
		client.notifyDestroyed();
	}

	void pageChanged() {
		page.changed();
		repaint();
	}

	// Drawing.

	private int titleHeight() {
		return StringUtils.getFontHeight(font) + 4;
	}

	private int viewHeight() {
		// A status bar as tall as the title bar shows while the handler's state is not 0, and it
		// takes its height from the view.
		return getHeight() - titleHeight() * (repaintHandler != null && repaintHandler.state != 0 ? 2 : 1);
	}

	public void render(DrawContext gc) {
		int w = getWidth();
		int h = getHeight();
		int top = titleHeight();
		CanvasWriter shown = page;
		// The layout width leaves 2 px each side, matching contentWidth and the left offset 2
		// passed to paint.
		shown.layout(w - 4);
		gc.setClip(0, 0, w, h);
		gc.setColor(0xFFFFFF);
		gc.fillRect(0, 0, w, h);
		// The page is clipped to the band between the title bar and the status bar. The title is
		// then drawn over the top.
		gc.setClip(0, top, w, viewHeight());
		shown.paint(gc, 2, top, scrollY, viewHeight(), focus);
		gc.setClip(0, 0, w, h);
		gc.setFont(StringUtils.getFont(font));
		gc.setColor(0x680000);
		gc.fillRect(0, 0, w, top);
		gc.setColor(0xFFFFFF);
		gc.drawAlignedText(shown.title == null ? "" : shown.title, 2, 0, w - 4, top, 0, 2);
		int state = repaintHandler == null ? 0 : repaintHandler.state;
		if (state > 0) {
			gc.setColor(0xEEEEEE);
			gc.fillRect(0, h - top, w, top);
			gc.setColor(0);
			String status = WebClient.loadingStatus[state - 1];
			// loadingStatus is indexed by state - 1. State 2 adds the kilobytes read: 5120 bytes
			// shows "5KB".
			gc.drawAlignedText(status + (state == 2 ? (totalBytesRead >> 10) + "KB" : ""), 2, h - top, w - 4, top, 0, 2);
		}
	}

	// Focus and scrolling.

	private void focusItem(int index) {
		Object key = page.focusAt(index);
		if (key != null) {
			page.layout(contentWidth());
			focus = key;
			int[] rect = (int[]) page.focusRects.get(key);
			if (rect != null) {
				// The focused item is placed a third of the way down the view.
				scrollY = clampScroll(rect[1] - viewHeight() / 3);
			}
		}
	}

	private int clampScroll(int y) {
		// min is applied first, then max with 0, so a page shorter than the view always scrolls to
		// 0. With height 300 and view 200, asking for 250 gives 100.
		return Math.max(0, Math.min(y, page.height - viewHeight()));
	}

	/** Scrolls to the anchor or id named. */
	void scrollTo(String name) {
		page.layout(contentWidth());
		Integer y = (Integer) page.anchors.get(name);
		if (y != null) {
			scrollY = clampScroll(y.intValue());
			focus = null;
			repaint();
		}
	}

	/** Up (-1) or down (1): to the next link or control that shows, else scrolls. */
	void moveFocus(int direction) {
		page.layout(contentWidth());
		int view = viewHeight();
		Vector focusables = page.focusables;
		int index = focus == null ? -1 : focusables.indexOf(focus);
		// Moving up with nothing focused starts from the last focusable.
		if (index == -1 && direction < 0) {
			index = focusables.size();
		}
		for (int i = index + direction; i >= 0 && i < focusables.size(); i += direction) {
			int[] rect = (int[]) page.focusRects.get(focusables.elementAt(i));
			// Going down, an item qualifies when its top is in view. Going up, it qualifies when
			// its bottom is in view. The scroll then brings the whole item in.
			if (direction > 0 ? rect[1] >= scrollY && rect[1] < scrollY + view : rect[3] <= scrollY + view && rect[3] > scrollY) {
				focus = focusables.elementAt(i);
				if (rect[3] > scrollY + view || rect[1] < scrollY) {
					scrollY = clampScroll(direction > 0 ? rect[3] - view : rect[1]);
				}
				repaint();
				return;
			}
			// The search stops at the first item lying past the view edge in the direction of
			// travel. The page then scrolls instead.
			if (direction > 0 ? rect[1] >= scrollY + view : rect[3] <= scrollY) {
				break;
			}
		}
		// The page scrolls by a view less one line, so one line stays on screen. With a view of
		// 200 and a font of 16, it moves 184 px.
		scrollY = clampScroll(scrollY + direction * (view - StringUtils.getFontHeight(font)));
		int[] rect = focus == null ? null : (int[]) page.focusRects.get(focus);
		// A focus scrolled wholly out of view is dropped.
		if (rect != null && (rect[3] <= scrollY || rect[1] >= scrollY + view)) {
			focus = null;
		}
		repaint();
	}

	protected void keyRepeated(int keyCode) {
		handleKey(keyCode);
	}

	public void handleKey(int keyCode) {
		int action = 0;
		try {
			// Key codes with no game action throw, and they count as action 0.
			action = getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
		}
		if (action == Canvas.UP || action == Canvas.DOWN) {
			moveFocus(action == Canvas.UP ? -1 : 1);
		} else if (action == Canvas.LEFT || action == Canvas.RIGHT) {
			scrollY = clampScroll(scrollY + (action == Canvas.LEFT ? -1 : 1) * viewHeight());
			repaint();
		} else if (action == Canvas.FIRE && focus != null) {
			activate(focus);
		}
	}

	protected void pointerPressed(int x, int y) {
		page.layout(contentWidth());
		for (int i = 0; i < page.focusables.size(); i++) {
			Object key = page.focusables.elementAt(i);
			int[] rect = (int[]) page.focusRects.get(key);
			// Screen coordinates become page ones by taking away the title bar and the 2 px margin
			// and adding the scroll.
			int py = y - titleHeight() + scrollY;
			if (x - 2 >= rect[0] && x - 2 < rect[2] && py >= rect[1] && py < rect[3]) {
				focus = key;
				activate(key);
				return;
			}
		}
	}

	// Acting on links and controls.

	/** Follows a link, or acts on a control: edits, toggles, picks, submits or resets. */
	void activate(Object target) {
		if (target instanceof Integer) {
			// An Integer focus is an index into the page's links.
			CanvasWriter.Link link = (CanvasWriter.Link) page.links.elementAt(((Integer) target).intValue());
			String url = link.url;
			if (page.wml) {
				// On WML pages, the inputs' values become variables before the link's variables
				// are expanded.
				putAll(wmlVars, page.controlValues());
			}
			if (link.hasVariables) {
				url = StringUtils.expandVariables(url, 1, null, wmlVars);
			}
			navigate(null, url, null, 0, null, 0, -1);
			return;
		}
		CanvasWriter.Item item = (CanvasWriter.Item) target;
		if (item.disabled) {
			return;
		}
		switch (item.kind) {
		case 2:
			item.checked = !item.checked;
			pageChanged();
			break;
		case 3:
			page.check(item);
			repaint();
			break;
		case 4:
		case CanvasWriter.IMAGE_BUTTON:
			if (page.wml) {
				runAction(item.form);
			} else {
				submit(item.form, item);
			}
			break;
		case 5:
			page.reset(item.form);
			repaint();
			break;
		case CanvasWriter.SELECT:
			List list = new List(item.name, item.multiple ? Choice.MULTIPLE : Choice.EXCLUSIVE);
			for (int i = 0; i < item.options.size(); i++) {
				list.append(CanvasWriter.optionLabel(item, i), null);
			}
			list.setSelectedFlags(item.selected);
			edit(item, list);
			break;
		case CanvasWriter.FILE:
			// Flag 62 marks a camera photo input. The camera returns to homeScreen, and photoTaken
			// fills the item.
			if (item.flags == 62) {
				editing = item;
				homeScreen = this;
				VideoCanvas video = new VideoCanvas();
				video.addCommand(video.cancelCommand);
				activeVideo = video;
				display.setCurrent(video);
				break;
			}
			// Other file inputs take a typed path, which starts at "/".
			edit(item, new TextBox(WebClient.uiMessages[51], item.value == null ? "/" : item.value, 256, TextField.ANY));
			break;
		default:
			int constraints = item.kind == 1 ? TextField.PASSWORD : StringUtils.hasFlag(item.flags, 2) ? TextField.NUMERIC : TextField.ANY;
			// The starting text is cut to maxLen, since a TextBox refuses initial text longer than
			// its maximum size.
			String value = item.value.length() > item.maxLen ? item.value.substring(0, item.maxLen) : item.value;
			edit(item, new TextBox(item.name, value, item.maxLen, constraints));
		}
	}

	private void edit(CanvasWriter.Item item, Displayable screen) {
		editing = item;
		editor = screen;
		screen.addCommand(okCommand);
		screen.addCommand(cancelCommand);
		screen.setCommandListener(this);
		display.setCurrent(screen);
	}

	/** The camera's picture for the file input being chosen. */
	void photoTaken(String value) {
		if (editing != null) {
			editing.value = value;
			editing = null;
			pageChanged();
		}
	}

	public void commandAction(Command c, Displayable d) {
		if (c == backCommand) {
			navigate(null, "ext:back", null, 0, null, 0, -1);
		} else if (c == exitCommand) {
			shutdown();
		} else if (d == editor) {
			CanvasWriter.Item item = editing;
			String pick = null;
			if (c == okCommand && d instanceof TextBox) {
				item.value = ((TextBox) d).getString();
			} else if (c == okCommand) {
				List list = (List) d;
				list.getSelectedFlags(item.selected);
				// Only a single-choice list follows its picked option's onpick address.
				pick = item.multiple ? null : CanvasWriter.optionPick(item, list.getSelectedIndex());
			}
			// The edit state is cleared and the page shown again before any onpick navigation
			// starts.
			editing = null;
			editor = null;
			pageChanged();
			display.setCurrent(this);
			if (pick != null) {
				// The page's values become variables first, so the onpick load sees the new
				// choice.
				putAll(wmlVars, page.controlValues());
				navigate(null, pick, null, 0, null, 0, -1);
			}
		}
	}

	/** Submits HTML form: its fields to its action, by its method, encoding and charset. */
	void submit(int form, CanvasWriter.Item pressed) {
		// An index outside the actions, such as -1 for a control in no form, submits nothing.
		if (form < 0 || form >= pageSettings.actions.size()) {
			return;
		}
		ElementState action = (ElementState) pageSettings.actions.elementAt(form);
		String[][] fields = page.formFields(form, pressed);
		send(action, action.url, fields[0], fields[1]);
	}

	/** Runs a WML action: sets its variables, then goes to its address with its post fields. */
	void runAction(int id) {
		if (id < 0 || id >= pageSettings.actions.size()) {
			return;
		}
		ElementState action = (ElementState) pageSettings.actions.elementAt(id);
		putAll(wmlVars, page.controlValues());
		// Each setvar value is expanded against the variables as they stand at that point. These
		// include the ones set earlier in this loop.
		for (Enumeration keys = action.variables.keys(); keys.hasMoreElements();) {
			String key = (String) keys.nextElement();
			wmlVars.put(key, StringUtils.expandVariables((String) action.variables.get(key), 1, null, wmlVars));
		}
		int count = action.postFields.size();
		String[] names = new String[count];
		String[] values = new String[count];
		for (int i = 0; i < count; i++) {
			String[] field = (String[]) action.postFields.elementAt(i);
			names[i] = field[0];
			values[i] = StringUtils.expandVariables(field[1], 1, null, wmlVars);
		}
		send(action, StringUtils.expandVariables(action.url, 1, null, wmlVars), names, values);
	}

	private void send(ElementState action, String url, String[] names, String[] values) {
		// The charset comes from the action, then the page, then UTF-8.
		String charset = StringUtils.isNotEmpty(action.charset) ? action.charset : StringUtils.isNotEmpty(pageCharset) ? pageCharset : "UTF-8";
		String referer = action.sendReferer ? pageSettings.url : null;
		if (action.method == 1 && "multipart/form-data".equals(action.enctype)) {
			// The multipart fields go unencoded as names, values and {charset}. The content type
			// carries the boundary.
			navigate(new String[][] {names, values, {charset}}, url, referer, 1, "multipart/form-data; boundary=----------izQ290kHh6g3Yn2IeyJCoc", 0, -1);
			return;
		}
		String query = encodeQuery(names, values, charset);
		if (action.method == 1) {
			navigate(StringUtils.toBytes(query), url, referer, 1, "application/x-www-form-urlencoded; charset=" + charset, 0, -1);
		} else {
			int hash = url.indexOf('#');
			String fragment = hash == -1 ? "" : url.substring(hash);
			url = hash == -1 ? url : url.substring(0, hash);
			navigate(null, query.length() == 0 ? url + fragment : url + (url.indexOf('?') == -1 ? "?" : "&") + query + fragment, referer, 0, null, 0, -1);
		}
	}

	/** name=value pairs joined by &amp;, each URL-encoded in charset. */
	static String encodeQuery(String[] names, String[] values, String charset) {
		StringBuffer query = new StringBuffer();
		for (int i = 0; i < names.length; i++) {
			// Names and values are encoded separately, so an '=' or '&' inside one of them cannot
			// split a pair. names {a, b} with values {1, 2} give "a=1&b=2".
			query.append(i > 0 ? "&" : "").append(StringUtils.urlEncode(names[i], charset)).append('=').append(StringUtils.urlEncode(values[i], charset));
		}
		return query.toString();
	}
}
