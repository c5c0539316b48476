import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * String, encoding and font helpers shared by the parsers and screens. Font sizes are the MIDP
 * size constants (Font.SIZE_SMALL 8, SIZE_MEDIUM 0, SIZE_LARGE 16).
 */
final class StringUtils {
	/** 3 marks a platform whose text input takes no numeric constraint. */
	static int platformType = 0;

	private static Font[] fonts = new Font[3];
	/** Measured widths of the printable ASCII characters per font size, when measured. */
	static int[][] widths = null;

	static byte[] toBytes(String s) {
		if (s == null) {
			return null;
		}
		try {
			return s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Falls back to the platform's default encoding.
			return s.getBytes();
		}
	}

	static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	/** The leading number of s ("100px" is 100); 0 when there is none. */
	static int parseInt(String s) {
		if (s == null) {
			return 0;
		}
		s = s.trim();
		int i = s.startsWith("-") ? 1 : 0;
		int end = i;
		// At most nine digits are read, so the result fits an int: "1234567890" gives 123456789.
		// "-" alone and "+5" give 0.
		while (end < s.length() && end < i + 9 && Character.isDigit(s.charAt(end))) {
			end++;
		}
		return end == i ? 0 : Integer.parseInt(s.substring(0, end));
	}

	static String[] split(String s, String separator) {
		Vector parts = new Vector();
		int start = 0;
		int at;
		// Empty pieces are kept: "a,,b" gives three parts and "" gives one empty part.
		while ((at = s.indexOf(separator, start)) != -1) {
			parts.addElement(s.substring(start, at));
			start = at + separator.length();
		}
		parts.addElement(s.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	static String join(String a, String separator, String b) {
		return new StringBuffer(a).append(separator).append(b).toString();
	}

	static boolean hasFlag(int flags, int flag) {
		return (flags & flag) != 0;
	}

	static char[] toCharArray(StringBuffer buffer) {
		char[] chars = new char[buffer.length()];
		buffer.getChars(0, chars.length, chars, 0);
		return chars;
	}

	/** "text/html; charset=GB2312" gives {"text/html", "GB2312"}; a missing part is null. */
	static String[] splitContentType(String contentType) {
		String[] result = new String[2];
		if (contentType == null) {
			return result;
		}
		int semi = contentType.indexOf(';');
		// The type is trimmed and lowercased; the charset keeps its case.
		result[0] = (semi == -1 ? contentType : contentType.substring(0, semi)).trim().toLowerCase();
		int at = contentType.toLowerCase().indexOf("charset=");
		if (at != -1) {
			String charset = contentType.substring(at + 8);
			int end = charset.indexOf(';');
			charset = (end == -1 ? charset : charset.substring(0, end)).trim();
			// Quotes are stripped: charset="UTF-8" gives UTF-8. A lone quote stays.
			if (charset.startsWith("\"") && charset.endsWith("\"") && charset.length() > 1) {
				charset = charset.substring(1, charset.length() - 1);
			}
			result[1] = charset;
		}
		return result;
	}

	/** The bytes of s in the form's charset; UTF-8 when none is given or it is not supported. */
	static byte[] encodeFormValue(String s, String charset) {
		if (s == null) {
			s = "";
		}
		if (isNotEmpty(charset)) {
			try {
				return s.getBytes(charset);
			} catch (UnsupportedEncodingException e) {
			}
		}
		return toBytes(s);
	}

	/** application/x-www-form-urlencoded form of s in charset: space as +, reserved bytes as %XX. */
	static String urlEncode(String s, String charset) {
		byte[] bytes = encodeFormValue(s, charset);
		StringBuffer out = new StringBuffer(bytes.length + 8);
		for (int i = 0; i < bytes.length; i++) {
			// Masked to 0..255 so that b >> 4 indexes the hex digits; é in UTF-8 gives %C3%A9.
			int b = bytes[i] & 0xFF;
			if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || b == '-' || b == '_' || b == '.' || b == '*') {
				out.append((char) b);
			} else if (b == ' ') {
				out.append('+');
			} else {
				out.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
			}
		}
		return out.toString();
	}

	/**
	 * Replaces the WML variable references $name, $(name) and $(name:e|n|u) in text; $$ is a
	 * dollar sign. A name is looked up in values, then in vars. Mode 1 gives unknown names the
	 * empty string; mode 2 keeps every reference (and $$) as written, so that the action expands it
	 * when it runs, with the values of that moment. The conversion e (escape) URL-encodes the value.
	 */
	static String expandVariables(String text, int mode, Hashtable values, Hashtable vars) {
		if (text == null || text.indexOf('$') == -1) {
			return text;
		}
		StringBuffer out = new StringBuffer(text.length() + 16);
		int length = text.length();
		int i = 0;
		while (i < length) {
			char c = text.charAt(i);
			// A trailing lone $ stays as written.
			if (c != '$' || i + 1 == length) {
				out.append(c);
				i++;
				continue;
			}
			int start = i;
			String name;
			String conversion = "";
			if (text.charAt(i + 1) == '$') {
				// Mode 2 keeps $$ doubled so that the later expansion still yields one $.
				out.append(mode == 2 ? "$$" : "$");
				i += 2;
				continue;
			} else if (text.charAt(i + 1) == '(') {
				int close = text.indexOf(')', i);
				// An unclosed $( is copied as written and ends the scan.
				if (close == -1) {
					out.append(text.substring(i));
					break;
				}
				name = text.substring(i + 2, close).trim();
				int colon = name.indexOf(':');
				if (colon != -1) {
					// Only the first letter counts: e or escape URL-encodes, and anything else
					// inserts the value as is.
					conversion = name.substring(colon + 1).trim().toLowerCase();
					name = name.substring(0, colon).trim();
				}
				i = close + 1;
			} else {
				int end = i + 1;
				// A bare name runs over letters, digits and _, so "$a.b" names a.
				while (end < length && (Character.isDigit(text.charAt(end)) || text.charAt(end) == '_' || Character.isLowerCase(text.charAt(end)) || Character.isUpperCase(text.charAt(end)))) {
					end++;
				}
				name = text.substring(i + 1, end);
				i = end;
			}
			// values shadows vars.
			Object value = values == null ? null : values.get(name);
			if (value == null && vars != null) {
				value = vars.get(name);
			}
			// In every mode but 2, an unknown or empty name writes nothing, so "$ x" becomes " x".
			if (value == null || name.length() == 0 || mode == 2) {
				if (mode == 2) {
					out.append(text.substring(start, i));
				}
			} else if (conversion.startsWith("e")) {
				// Always UTF-8, whatever the page's charset.
				out.append(urlEncode(value.toString(), "UTF-8"));
			} else {
				out.append(value.toString());
			}
		}
		return out.toString();
	}

	static String getProperty(String key) {
		try {
			return System.getProperty(key);
		} catch (Throwable t) {
			// A key the platform refuses gives null instead of an exception.
			return null;
		}
	}

	/** Takes the font measurements stored by an earlier start, if there are any. */
	static void initialize() {
		String stored = Bootstrap.get("fontMetrics");
		// Widths already measured in this run are kept. The stored form is rows split by / with
		// cells split by commas.
		if (widths == null && isNotEmpty(stored)) {
			String[] rows = split(stored, "/");
			int[][] table = new int[rows.length][];
			for (int r = 0; r < rows.length; r++) {
				String[] cells = split(rows[r], ",");
				table[r] = new int[cells.length];
				for (int c = 0; c < cells.length; c++) {
					table[r][c] = parseInt(cells[c]);
				}
			}
			widths = table;
		}
	}

	/** Drops the cached fonts; they are fetched again on next use. */
	static void resetCache() {
		// The width table stays.
		fonts = new Font[3];
	}

	/**
	 * Measures the printable ASCII widths of the three font sizes, moving the font-test screen's
	 * bar as it goes, and stores them so that later starts need not measure again.
	 */
	static void measureFonts(LoadingCanvas progress) {
		int[][] table = new int[3][95];
		StringBuffer stored = new StringBuffer();
		for (int r = 0; r < 3; r++) {
			Font font = getFont(r == 0 ? Font.SIZE_SMALL : r == 1 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE);
			for (int c = 0; c < 95; c++) {
				table[r][c] = font.charWidth((char) (c + 32));
				// Writes 95 comma-separated widths per size, with rows split by /, in the form
				// initialize reads.
				stored.append(table[r][c]).append(c < 94 ? "," : r < 2 ? "/" : "");
			}
			if (progress != null) {
				// Called with 30, then 60, then 90.
				progress.addProgress(30 * (r + 1));
			}
		}
		widths = table;
		Bootstrap.put("fontMetrics", stored.toString());
		Bootstrap.save();
	}

	static Image loadImage(String name) {
		try {
			return Image.createImage("/" + name + ".png");
		} catch (Throwable t) {
			return null;
		}
	}

	static Font getFont(int size) {
		// Sizes other than small and large use the medium slot.
		int slot = size == Font.SIZE_SMALL ? 0 : size == Font.SIZE_LARGE ? 2 : 1;
		if (fonts[slot] == null) {
			fonts[slot] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
		}
		return fonts[slot];
	}

	static int charWidth(int size, char c) {
		int slot = size == Font.SIZE_SMALL ? 0 : size == Font.SIZE_LARGE ? 2 : 1;
		// Outside printable ASCII, or before any measuring, the font answers.
		if (widths != null && c >= 32 && c < 127) {
			return widths[slot][c - 32];
		}
		return getFont(size).charWidth(c);
	}

	static int measureChar(int size, char c) {
		return charWidth(size, c);
	}

	static int getFontHeight(int size) {
		return getFont(size).getHeight();
	}

	static int fontHeight(int size) {
		return getFontHeight(size);
	}

	static int lineHeight(int size) {
		return getFontHeight(size);
	}

	static int stringWidth(int size, String s) {
		int width = 0;
		// A sum of single-character widths, so it agrees with the measured table.
		for (int i = 0; i < s.length(); i++) {
			width += charWidth(size, s.charAt(i));
		}
		return width;
	}

	static int measureText(int size, String s) {
		return stringWidth(size, s);
	}

	/** Whether s starts with a digit, after spaces. */
	static boolean startsWithNumber(String s) {
		s = s.trim();
		return s.length() > 0 && Character.isDigit(s.charAt(0));
	}

	static boolean isNumber(String s) {
		return startsWithNumber(s);
	}

	static int leadingNumber(String s) {
		return parseInt(s);
	}

	static int headingLevel(String s) {
		return leadingNumber(s);
	}

	/** How many of len chars from off fit in width, broken after a space where one is. */
	static int fitChars(Font font, char[] chars, int off, int len, int width) {
		int used = 0;
		int fit = 0;
		// Stops at a newline, which is not counted.
		while (fit < len && chars[off + fit] != '\n') {
			used += font.charWidth(chars[off + fit]);
			if (used > width) {
				break;
			}
			fit++;
		}
		if (fit == len || chars[off + fit] == '\n') {
			return fit;
		}
		// A space that overflows is kept on this line so that the next line does not start with
		// it.
		if (chars[off + fit] == ' ') {
			return fit + 1;
		}
		// A space in the first position is not a break point; with no other space the line breaks
		// mid-word.
		for (int i = fit - 1; i > 0; i--) {
			if (chars[off + i] == ' ') {
				return i + 1;
			}
		}
		return fit;
	}

	/** Lines of text that each fit in width. */
	static char[][] wrapText(String text, int width, Font font) {
		char[] chars = text.toCharArray();
		Vector lines = new Vector();
		int off = 0;
		while (off < chars.length) {
			int fit = fitChars(font, chars, off, chars.length - off, width);
			// When nothing fits, one character is taken anyway so the loop moves on; a newline
			// gives an empty line.
			if (fit == 0) {
				fit = chars[off] == '\n' ? 0 : 1;
			}
			char[] line = new char[fit];
			System.arraycopy(chars, off, line, 0, fit);
			lines.addElement(line);
			off += fit;
			// The newline ending a line is skipped.
			if (off < chars.length && chars[off] == '\n') {
				off++;
			}
		}
		char[][] result = new char[lines.size()][];
		lines.copyInto(result);
		return result;
	}

	/** Whether s starts with a scheme, as "http:" or "ext:". */
	static boolean isAbsolute(String s) {
		if (s == null) {
			return false;
		}
		int colon = s.indexOf(':');
		// No colon, or a colon first, means no scheme. The first character must be a letter; later
		// ones may also be digits, +, - or a dot.
		if (colon < 1) {
			return false;
		}
		for (int i = 0; i < colon; i++) {
			char c = s.charAt(i);
			if (!(Character.isLowerCase(c) || Character.isUpperCase(c) || (i > 0 && (Character.isDigit(c) || c == '+' || c == '-' || c == '.')))) {
				return false;
			}
		}
		return true;
	}
}
