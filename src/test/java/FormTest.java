/*
 * Checks what forms send, mostly by reading the echo page the local web server builds from each
 * request. Controls are picked by their index in focusables after a layout. Text is edited through
 * the TextBox and confirmed with Emulator.ok. Direct calls check which fields formFields keeps,
 * how encodeQuery escapes in a given charset, the file input with no file API, and the multipart
 * body layout.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import javax.microedition.lcdui.TextBox;
import org.junit.Test;

public class FormTest {
	/**
	 * Lays the page out first and then returns the n-th focusable. The other test classes reuse
	 * this helper.
	 */
	static Object control(BrowserContext browser, int n) {
		browser.page.layout(browser.contentWidth());
		return browser.page.focusables.elementAt(n);
	}

	@Test
	public void formIsSentUrlencodedAsEdited() throws Exception {
		BrowserContext browser = Emulator.open("start.example/forms/form.html");
		browser.activate(control(browser, 0));
		TextBox editor = (TextBox) Emulator.shown(TextBox.class);
		editor.setString("new & value");
		Emulator.ok(editor);
		browser.activate(control(browser, 5));
		browser.activate(control(browser, 7));
		browser.activate(control(browser, 10));
		Emulator.idle();
		// The echo page gives one "name = value" run per field, in the order the fields were sent.
		// The & typed into the text field comes back whole, which shows it was escaped on the way
		// out.
		assertEquals("method: GET|text = new & value|pass = secret|area = two words|check = yes|unchecked = no|radio = b|single = 2|"
				+ "multi = x|multi = z|hidden = h&v|go = Send|", Emulator.text(browser.page));
		// After going back, control 14 submits the second form as POST. Its expected runs include
		// a CJK value and the image-button fields img.x and img.y.
		browser.back();
		Emulator.idle();
		browser.activate(control(browser, 14));
		Emulator.idle();
		assertTrue(Emulator.text(browser.page).startsWith("method: POST|word = \u4e2d\u6587 & more|empty =|img.x = 0|img.y = 0|"));
	}

	@Test
	public void fileIsUploadedMultipart() throws Exception {
		// Emulator points user.home at target/home, so this file is what FileConnection sees as
		// "/c/note.txt".
		File root = new File("target/home/.microemulator/filesystem/c");
		root.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(root, "note.txt"));
		out.write(new byte[1234]);
		out.close();
		BrowserContext browser = Emulator.open("start.example/forms/upload.html");
		browser.activate(control(browser, 1));
		TextBox editor = (TextBox) Emulator.shown(TextBox.class);
		editor.setString("/c/note.txt");
		Emulator.ok(editor);
		browser.activate(control(browser, 2));
		Emulator.idle();
		assertTrue(Emulator.text(browser.page).startsWith("method: POST|note = a file|upload = file note.txt (1234 bytes)|"));
	}

	@Test
	public void formSendsOnlyItsEnabledNamedFields() throws Exception {
		CanvasWriter page = HtmlPageTest.parse("<form action=\"/a\"><input name=\"t\" value=\"1\"><input name=\"d\" value=\"2\" disabled=\"true\">"
				+ "<input type=\"checkbox\" name=\"c\"><input type=\"checkbox\" name=\"k\" checked><input type=\"radio\" name=\"r\" value=\"x\">"
				+ "<input type=\"hidden\" name=\"clientAction\" value=\"no\"><input value=\"unnamed\"><select name=\"s\" multiple>"
				+ "<option>A</option><option selected value=\"b\">B</option></select><input type=\"submit\" name=\"go\" value=\"Go\">"
				+ "<input type=\"reset\" name=\"rs\"></form><form><input name=\"other\"></form>");
		// Of the first form, only t, the checked box k (sent as "on") and the selected option b
		// are expected. Left out are the disabled field, the unchecked box and radio,
		// clientAction, the unnamed input, submit, reset and the second form's field.
		String[][] fields = page.formFields(0, null);
		assertEquals("t=1&k=on&s=b", BrowserContext.encodeQuery(fields[0], fields[1], "UTF-8"));
		// With GB2312, the space becomes '+', each of "&=?/" is percent-escaped, the empty value
		// keeps its '=' ("e="), and the single CJK character encodes as two bytes, %D6%D0.
		assertEquals("a+b=%26%3D%3F%2F&e=&z=%D6%D0", BrowserContext.encodeQuery(new String[] {"a b", "e", "z"}, new String[] {"&=?/", "", "\u4e2d"}, "GB2312"));
	}

	@Test
	public void fileInputWithoutFileApiCannotBeChosen() throws Exception {
		// With the file API property gone, the file input gets flags 61, and activating it is
		// expected to leave the current screen as it was.
		System.clearProperty(Emulator.FILE_API);
		try {
			CanvasWriter page = HtmlPageTest.parse("<form><input type=\"file\" name=\"f\"></form>");
			CanvasWriter.Item file = (CanvasWriter.Item) page.items.elementAt(0);
			assertEquals(61, file.flags);
			Object shown = Emulator.current();
			Emulator.start().activate(file);
			assertSame(shown, Emulator.current());
		} finally {
			System.setProperty(Emulator.FILE_API, "1.0");
		}
	}

	@Test
	public void multipartBodyHasItsBoundaryAndClosingLine() throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Neither the clientAction field nor the field with an empty name should appear in the
		// body. That leaves one part for "a" and then the closing delimiter, written with a fixed
		// boundary.
		HtmlParser.buildMultipartBody(new String[] {"a", "clientAction", ""}, new String[] {"x y", "no", "z"}, "UTF-8", body,
				new RenderSettings(), new ResourceLoader(new RenderSettings(), null));
		String boundary = "----------izQ290kHh6g3Yn2IeyJCoc";
		assertEquals("--" + boundary + "\r\nContent-Disposition: form-data; name=\"a\"\r\n\r\nx y\r\n--" + boundary + "--\r\n", body.toString("UTF-8"));
	}
}
