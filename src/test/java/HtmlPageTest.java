/*
 * Checks HTML handling both through the emulator and by parsing strings directly. Pages from the
 * local server show the title, the styles from a linked sheet, images and links, and back
 * navigation restores the earlier URL. parse runs HtmlParser on a fresh page with a fixed base URL
 * and keeps the parser in parsed. That lets tests read refreshUrls, CSS colours, alignment,
 * resolved image sources and item types. Direct calls cover CountingInputStream and
 * UrlUtils.resolve.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import org.junit.Test;

public class HtmlPageTest {
	/** Parses html as the page loader does, into a page of its own. */
	static CanvasWriter parse(byte[] html, String charset) throws Exception {
		BrowserContext browser = Emulator.start();
		RenderSettings settings = new RenderSettings();
		settings.maxWidth = 170;
		CanvasWriter page = new CanvasWriter(settings, 0);
		ResourceLoader loader = new ResourceLoader(settings, page);
		loader.baseUrl = "http://t.example/dir/page.html";
		HtmlParser parser = new HtmlParser(browser, loader, settings, browser.getRepaintHandler(), page);
		parser.tokenizer = new HtmlTokenizerBase(1);
		parser.tokenizer.setInput(new ByteArrayInputStream(html), charset);
		parser.baseUrl = loader.baseUrl;
		parser.parseTokens();
		parsed = parser;
		return page;
	}

	static HtmlParser parsed;

	static CanvasWriter parse(String html) throws Exception {
		return parse(html.getBytes("UTF-8"), "UTF-8");
	}

	/**
	 * Matches the trimmed text of an item exactly, and fails the test when no item matches.
	 */
	static CanvasWriter.Item find(CanvasWriter page, String text) {
		for (int i = 0; i < page.items.size(); i++) {
			CanvasWriter.Item item = (CanvasWriter.Item) page.items.elementAt(i);
			if (item.chars != null && new String(item.chars).trim().equals(text)) {
				return item;
			}
		}
		throw new AssertionError("no text " + text);
	}

	@Test
	public void pageFromTheServerShowsWithItsSheetImagesAndLinks() {
		// totalBytesRead is static and counts across the run, so only the increase during this
		// load is checked against 800.
		long before = BrowserContext.totalBytesRead;
		BrowserContext browser = Emulator.open("start.example/html/style.html");
		CanvasWriter page = browser.page;
		assertEquals("Styles", page.title);
		CanvasWriter.Item linked = find(page, "From the linked sheet (grey background, centred).");
		assertEquals(0x333333, linked.color);
		assertEquals(0xdddddd, linked.bg);
		assertEquals(1, linked.align);
		assertTrue(BrowserContext.totalBytesRead - before > 800);

		page = Emulator.open("start.example/html/images.html").page;
		CanvasWriter.Item image = null;
		// Takes the first IMAGE item whose image has loaded, and the loop condition stops at that
		// item.
		for (int i = 0; i < page.items.size() && image == null; i++) {
			CanvasWriter.Item item = (CanvasWriter.Item) page.items.elementAt(i);
			image = item.type == CanvasWriter.IMAGE && item.image != null ? item : null;
		}
		assertNotNull(image);
		assertEquals(20, image.w);
		page = Emulator.open("start.example/html/links.html").page;
		assertEquals("http://start.example/html/text.html", ((CanvasWriter.Link) page.links.elementAt(1)).url);
		// On the links page the focus is expected to start on link 3. Activating it should open
		// style.html, and going back should return to links.html.
		assertEquals(new Integer(3), browser.focus);
		browser.activate(browser.focus);
		Emulator.idle();
		assertEquals("http://start.example/html/style.html", browser.pageSettings.url);
		browser.back();
		Emulator.idle();
		assertEquals("http://start.example/html/links.html", browser.pageSettings.url);
		browser.activate(new Integer(0));
		assertTrue(browser.scrollY > 0);
	}

	@Test
	public void cssRulesApplyInTheirOrder() throws Exception {
		// Each p expects the colour equal to its position in "abcdefg". That gives a = inline
		// style 1, b = p#b 2, c = #c 3, d = p.c 4, e = .e 5, f = div p 6 and g = p 7. So a more
		// specific selector is expected to win regardless of where it sits in the sheet.
		CanvasWriter page = parse("<style>p { color: #000007 } div p { color: #000006 } .c, .e { color: #000005 }"
				+ " p.c { color: #000004 } #b, #c { color: #000003 } p#b { color: #000002 }</style><body><div>"
				+ "<p id=\"a\" class=\"c\" style=\"color: #000001\">a</p><p id=\"b\" class=\"c\">b</p><p id=\"c\" class=\"c\">c</p>"
				+ "<p class=\"c\">d</p><p class=\"e\">e</p><p>f</p></div><p>g</p></body>");
		String order = "abcdefg";
		for (int i = 0; i < order.length(); i++) {
			assertEquals(order.substring(i, i + 1), i + 1, find(page, order.substring(i, i + 1)).color);
		}
	}

	@Test
	public void alignAndBaseReachOnlyWhatTheyShould() throws Exception {
		CanvasWriter page = parse("<head><base href=\"https://s.example/i/\"></head><body><div align=\"center\">a</div><p>b</p><img src=\"c.png\"></body>");
		assertEquals(1, find(page, "a").align);
		assertEquals(0, find(page, "b").align);
		String src = null;
		for (int i = 0; i < page.items.size() && src == null; i++) {
			src = ((CanvasWriter.Item) page.items.elementAt(i)).src;
		}
		assertEquals("https://s.example/i/c.png", src);
	}

	@Test
	public void countedStreamKeepsToItsByteCount() throws Exception {
		// With a count of 4, a read asking for 10 bytes gets 4. After that, a further read is
		// expected to throw EOFException rather than return -1.
		CountingInputStream in = new CountingInputStream(new ByteArrayInputStream("abcdef".getBytes()), 4);
		byte[] buf = new byte[10];
		assertEquals(4, in.read(buf, 0, 10));
		assertEquals(0, in.remaining);
		try {
			in.read(buf, 0, 10);
			throw new AssertionError("read past the count");
		} catch (java.io.EOFException e) {
		}
	}

	@Test
	public void refreshContentForms() throws Exception {
		// Each case is stored as "refresh|delay;url". A bare delay uses the page's own URL, "url="
		// and quoted targets are resolved against the base, and an absolute target is kept as it
		// is.
		String[][] cases = {{"5", "refresh|5;http://t.example/dir/page.html"}, {"2; url=next.html", "refresh|2;http://t.example/dir/next.html"},
				{"3;URL='/x.html'", "refresh|3;http://t.example/x.html"}, {"0;http://o.example/", "refresh|0;http://o.example/"}};
		for (int i = 0; i < cases.length; i++) {
			parse("<head><meta http-equiv=\"refresh\" content=\"" + cases[i][0] + "\"></head>");
			assertEquals(cases[i][1], parsed.refreshUrls.elementAt(0));
		}
	}

	@Test
	public void urlsResolveAgainstThePage() {
		// The base carries both a query and a fragment. A new query replaces the old one, "#top"
		// keeps the query, and an empty href gives the base without its fragment.
		String base = "http://h.example/a/b/c.html?q=1#f";
		String[][] cases = {{"d.html", "http://h.example/a/b/d.html"}, {"../d.html", "http://h.example/a/d.html"},
				{"./", "http://h.example/a/b/"}, {"/x/y.html", "http://h.example/x/y.html"}, {"?z=2", "http://h.example/a/b/c.html?z=2"},
				{"#top", "http://h.example/a/b/c.html?q=1#top"}, {"//o.example/p", "http://o.example/p"}, {"ext:back", "ext:back"},
				{"", "http://h.example/a/b/c.html?q=1"}};
		for (int i = 0; i < cases.length; i++) {
			assertEquals(cases[i][1], UrlUtils.resolve(base, cases[i][0]));
		}
		assertEquals("http://h.example/d.html", UrlUtils.resolve("http://h.example", "d.html"));
	}

	@Test
	public void tokenizerTakesVoidUnclosedAndStrayTags() throws Exception {
		// Text items print as their text, BLOCK items print nothing, and all other items print as
		// "<type>". The stray </b> and </div> are expected to produce nothing, and the unclosed p
		// and i must not lose the text that follows them.
		CanvasWriter page = parse("<body><p>a<br>b<img src=x.png alt=y></b>c<p>d<i>e</div>f<hr>g</body>");
		StringBuffer types = new StringBuffer();
		for (int i = 0; i < page.items.size(); i++) {
			CanvasWriter.Item item = (CanvasWriter.Item) page.items.elementAt(i);
			types.append(item.type == CanvasWriter.TEXT ? new String(item.chars) : item.type == CanvasWriter.BLOCK ? "" : "<" + item.type + ">");
		}
		assertEquals("a<2>b<3>cdef<5>g", types.toString());
		// The bytes are GB2312 and no charset is passed, so the CJK text can only match if the
		// meta content-type charset is used.
		page = parse("<html><head><meta http-equiv=\"content-type\" content=\"text/html; charset=gb2312\"></head><body>\u4e2d\u6587</body></html>".getBytes("GB2312"), null);
		find(page, "\u4e2d\u6587");
	}
}
