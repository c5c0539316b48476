/*
 * Checks WML decks end to end and through WmlPageParser directly. The served decks check anchors
 * that send variables by GET and POST, inputs whose value is read when the action runs, a select
 * that picks a value, and a card chosen by its #fragment. The static parse helper wraps a deck in
 * an XML declaration and <wml>, parses it for a chosen card, and keeps the parser in parser so
 * timerInterval can be read. Direct calls cover StringUtils.expandVariables and
 * CanvasWriter.optionValue.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import org.junit.Test;

public class WmlDeckTest {
	static WmlPageParser parser;

	/** Parses deck as the page loader does, showing card (null: the first). */
	static CanvasWriter parse(String deck, String card) throws Exception {
		BrowserContext browser = Emulator.start();
		RenderSettings settings = new RenderSettings();
		CanvasWriter page = new CanvasWriter(settings, 0);
		ResourceLoader session = new ResourceLoader(settings, page);
		parser = new WmlPageParser(browser, browser.getRepaintHandler(), session, page, settings);
		parser.baseUrl = "http://t.example/deck.wml";
		parser.currentCardId = card;
		parser.parse(new ByteArrayInputStream(("<?xml version=\"1.0\"?><wml>" + deck + "</wml>").getBytes("UTF-8")));
		return page;
	}

	@Test
	public void deckShowsAndItsAnchorSendsTheVariables() {
		BrowserContext browser = Emulator.open("start.example/wml/deck.wml");
		assertEquals("WML Deck", browser.page.title);
		assertTrue(Emulator.text(browser.page).startsWith("Bold|strong|italic|underlined|An image:|Name:"));
		browser.page.layout(browser.contentWidth());
		// Focusable 7 is expected to send name, colour and greeting by GET, and focusable 8 to
		// POST with an empty size.
		browser.activate(browser.page.focusables.elementAt(7));
		Emulator.idle();
		assertEquals("Echo", browser.page.title);
		assertEquals("method: GET|name = Ann Lee|colour = g|greeting = hello|", Emulator.text(browser.page));
		browser.back();
		Emulator.idle();
		browser.page.layout(browser.contentWidth());
		browser.activate(browser.page.focusables.elementAt(8));
		Emulator.idle();
		assertTrue(Emulator.text(browser.page).startsWith("method: POST|size =|sent = yes|"));
	}

	@Test
	public void actionsUseTheVariablesOfTheirMoment() throws Exception {
		BrowserContext browser = Emulator.open("start.example/wml/vars.wml");
		// The same card is submitted twice with different names. Each POST must carry the name
		// typed just before it, so a value taken once when the deck was parsed would fail the
		// second pass.
		for (String buyer : new String[] {"Kim Ode", "Lu Wen"}) {
			browser.activate(FormTest.control(browser, 0));
			TextBox editor = (TextBox) Emulator.shown(TextBox.class);
			editor.setString(buyer);
			Emulator.ok(editor);
			browser.activate(FormTest.control(browser, 2));
			Emulator.idle();
			assertTrue(Emulator.text(browser.page).startsWith("method: POST|buyer = " + buyer + "|"));
			browser.back();
			Emulator.idle();
		}
		browser.activate(FormTest.control(browser, 1));
		List list = (List) Emulator.shown(List.class);
		// Index 1 of the list is expected to give "kiwi", which the deck then shows in its next
		// card.
		list.setSelectedIndex(1, true);
		Emulator.ok(list);
		Emulator.idle();
		assertEquals("You picked [kiwi]|", Emulator.text(browser.page));
		assertEquals("Mood [sunny]|", Emulator.text(Emulator.open("start.example/wml/vars.wml#mood").page));
	}

	@Test
	public void variablesExpand() {
		Hashtable vars = new Hashtable();
		vars.put("name", "Ann & Bo");
		vars.put("n2", "x");
		// In mode 1, $(name) and $n2 are replaced and ":e" URL-escapes, so the space becomes '+'
		// and & becomes %26. "$$" gives a single '$'.
		assertEquals("Ann & Bo x Ann+%26+Bo $ y", StringUtils.expandVariables("$(name) $n2 $(name:e) $$ y", 1, null, vars));
		// An unknown variable expands to nothing, in both its forms, and a trailing lone '$' is
		// kept.
		assertEquals("[] [] $", StringUtils.expandVariables("[$(gone)] [$gone] $", 1, null, vars));
		// Passing 2 instead of 1 is expected to leave every form untouched, "$$" included.
		assertEquals("$(gone) $(n2) $n2 $$", StringUtils.expandVariables("$(gone) $(n2) $n2 $$", 2, null, vars));
	}

	@Test
	public void cardIsChosenByIdAndTimerCountsTenths() throws Exception {
		String deck = "<card id=\"one\" title=\"One\"><p>first</p></card><card id=\"two\" title=\"Two\" ontimer=\"#one\">"
				+ "<timer value=\"25\"/><p>second</p></card><card id=\"three\"><p>third</p></card>";
		CanvasWriter page = parse(deck, "two");
		assertEquals("Two", page.title);
		assertEquals("second|", Emulator.text(page));
		// A timer value of 25 is expected to give timerInterval 2. The first card has no timer, so
		// its parse gives -1.
		assertEquals(2, parser.timerInterval);
		assertEquals("first|", Emulator.text(parse(deck, null)));
		assertEquals(-1, parser.timerInterval);
	}

	@Test
	public void styleTagsNest() throws Exception {
		CanvasWriter page = parse("<card><p><b>a<em>b</em>c</b>d<i>e</i>f</p></card>", null);
		String styles = "";
		for (int i = 0; i < page.items.size(); i++) {
			CanvasWriter.Item item = (CanvasWriter.Item) page.items.elementAt(i);
			styles += item.chars == null ? "" : new String(item.chars) + item.style;
		}
		// Style values appear to combine as bits: b gives 1, i gives 2, and em inside b gives 3.
		// Each value is expected to drop back once its tag closes.
		assertEquals("a1b3c1d0e2f0", styles);
	}

	@Test
	public void optionsWithoutValueAreNumbered() throws Exception {
		CanvasWriter page = parse("<card><p><select name=\"s\"><option>A</option><option value=\"x\">B</option><option>C</option></select>"
				+ "<select name=\"t\"><option>D</option></select></p></card>", null);
		CanvasWriter.Item select = null;
		for (int i = 0; i < page.items.size() && select == null; i++) {
			CanvasWriter.Item item = (CanvasWriter.Item) page.items.elementAt(i);
			select = item.kind == CanvasWriter.SELECT ? item : null;
		}
		// Options without a value are numbered by counting only valueless options, so C becomes
		// "2" even though it is the third option. The one-option select t gives "1" as its value.
		assertEquals("1", CanvasWriter.optionValue(select, 0));
		assertEquals("x", CanvasWriter.optionValue(select, 1));
		assertEquals("2", CanvasWriter.optionValue(select, 2));
		assertEquals("1", page.controlValues().get("t"));
	}
}
