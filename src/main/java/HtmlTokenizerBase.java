import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Pull tokenizer for both page parsers: kXML 2 in relaxed mode (mode 0 WML, mode 1 HTML), fed by
 * a Reader that decodes the bytes one tag or text run at a time, so reopen can switch the charset
 * right after a meta tag. The Reader also tidies what kXML would get wrong: loose '&' and '<'
 * become entities, attributes without a value get their name as value, and in HTML the void tags
 * are closed and script/style content is passed as plain text.
 */
public class HtmlTokenizerBase extends KXmlParser {
    /** Entities defined beyond XML's five, and their characters in the same order. */
    private static final String ENTITY_NAMES = " nbsp copy reg middot laquo raquo mdash ndash hellip yen times bull deg ldquo rdquo lsquo rsquo trade euro ";
    /**
     * One char per name of ENTITY_NAMES, in the same order; setInput pairs them by index.
     */
    private static final String ENTITY_CHARS = "\u00a0\u00a9\u00ae\u00b7\u00ab\u00bb\u2014\u2013\u2026\u00a5\u00d7\u2022\u00b0\u201c\u201d\u2018\u2019\u2122\u20ac";
    private static final String KNOWN = " amp lt gt quot apos" + ENTITY_NAMES;
    /**
     * Names sit between spaces so a lookup of " br " matches whole names only; KNOWN works the
     * same way.
     */
    private static final String VOID_TAGS = " area base br col embed hr img input link meta param source wbr ";

    /** The charset the server named for the body (may be null or empty). */
    public String charset;
    /** Bytes of the input handed to kXML so far. */
    public int position;

    private final boolean html;
    private InputStream in;
    private String decoding = "UTF-8";
    /**
     * peekByte sees at most buf.length - 1 bytes ahead: when the buffer is full, read gets no
     * room, returns 0, and that counts as end of input.
     */
    private byte[] buf = new byte[512];
    private int bufPos;
    private int bufLen;
    private boolean eof;
    private byte[] chunk = new byte[256];
    private int chunkLen;
    private String out = "";
    private int outPos;
    private String rawEnd;
    private boolean started;

    public HtmlTokenizerBase(int mode) {
        html = mode == 1;
        try {
            setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true);
        } catch (XmlPullParserException e) {
            throw fail(e);
        }
    }

    /** Declares no exception (kXML's signature), but throws UnsupportedEncodingException. */
    public void setInput(InputStream in, String charset) {
        // Decoding falls back to UTF-8; the charset field keeps what was passed, null or empty
        // included.
        String enc = charset == null || charset.length() == 0 ? "UTF-8" : charset;
        try {
            // Checked before any field changes, so a refused charset leaves the previous input in
            // place.
            check(enc);
        } catch (UnsupportedEncodingException e) {
            throw HtmlTokenizerBase.<RuntimeException>raise(e);
        }
        this.charset = charset;
        this.in = in;
        decoding = enc;
        position = bufPos = bufLen = chunkLen = outPos = 0;
        eof = in == null;
        out = "";
        rawEnd = null;
        started = false;
        try {
            super.setInput(new Feed());
            int k = 0;
            // i is a name's start, j the space after it, k the index of its char; the trailing
            // space of ENTITY_NAMES ends the last name.
            for (int i = 1, j; (j = ENTITY_NAMES.indexOf(' ', i)) > 0; i = j + 1) {
                defineEntityReplacementText(ENTITY_NAMES.substring(i, j), ENTITY_CHARS.substring(k, ++k));
            }
        } catch (XmlPullParserException e) {
            throw fail(e);
        }
    }

    /** Decodes the input from byte position on (at the current point at the earliest) with charset. */
    public void reopen(int position, String charset) throws UnsupportedEncodingException {
        check(charset);
        decoding = charset;
        try {
            // Only moves forward and stops at end of input; text already decoded keeps the old
            // charset.
            while (this.position < position && peekByte(0) >= 0) {
                bufPos++;
                this.position++;
            }
        } catch (IOException e) {
            throw fail(e);
        }
    }

    public String getEncoding() {
        return decoding;
    }

    // ---- events, delegating to kXML

    public int getEventType() {
        try {
            return super.getEventType();
        } catch (XmlPullParserException e) {
            throw fail(e);
        }
    }

    /** The event type, with every type the parsers do not handle as 998. */
    public int nextType() {
        int t = getEventType();
        // XmlPullParser constants: 1 END_DOCUMENT, 2 START_TAG, 3 END_TAG, 4 TEXT, 6 ENTITY_REF, 9
        // COMMENT; CDSECT (5) and the rest become 998.
        return t == 1 || t == 2 || t == 3 || t == 4 || t == 6 || t == 9 ? t : 998;
    }

    /** Moves to the next token; the comments kXML makes of relaxed-mode errors are passed over. */
    public int next() {
        try {
            int t;
            String s;
            do {
                // nextToken, not next, so comments and entity references arrive as events; page
                // comments pass, only empty ones and kXML's error notes are skipped.
                t = nextToken();
            } while (t == COMMENT && ((s = getText()) == null || s.length() == 0 || s.startsWith("ERR: ")
                    || s.startsWith("missing end tag /") && s.endsWith(" inserted")));
            return t;
        } catch (XmlPullParserException e) {
            throw fail(e);
        } catch (IOException e) {
            throw fail(e);
        }
    }

    public void advance() {
        next();
    }

    public boolean isEmptyElementTag() {
        try {
            return super.isEmptyElementTag();
        } catch (XmlPullParserException e) {
            throw fail(e);
        }
    }

    public void require(int type) {
        if (getEventType() != type) {
            throw new IllegalStateException("expected event " + type + ", got " + getEventType());
        }
    }

    public String tagName() {
        return getName();
    }

    public String text() {
        return getText();
    }

    public int attributeCount() {
        return getAttributeCount();
    }

    public String attributeName(int i) {
        return getAttributeName(i);
    }

    public String attributeValue(int i) {
        return getAttributeValue(i);
    }

    public String getAttributeValueAt(int i) {
        return getAttributeValue(i);
    }

    public void release() {
        close();
    }

    /** Closes the input; kXML then sees the end of it. */
    public void close() {
        // in is cleared first, so a second call, such as from Feed.close, does not close the
        // stream again.
        InputStream s = in;
        in = null;
        eof = true;
        bufPos = bufLen = 0;
        out = "";
        outPos = 0;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
            }
        }
    }

    // ---- the Reader kXML reads: one chunk (a tag, a comment or a text run) per call

    private final class Feed extends Reader {
        public int read(char[] cb, int off, int len) throws IOException {
            if (len <= 0) {
                return 0;
            }
            // nextChunk never returns an empty string, so this ends with text or -1; each call
            // hands out at most the rest of one chunk, and later chunks are decoded only when
            // asked for.
            while (outPos >= out.length()) {
                String s = nextChunk();
                if (s == null) {
                    return -1;
                }
                out = s;
                outPos = 0;
            }
            int n = Math.min(len, out.length() - outPos);
            out.getChars(outPos, outPos + n, cb, off);
            outPos += n;
            return n;
        }

        public void close() {
            HtmlTokenizerBase.this.close();
        }
    }

    /** Reads the next chunk of bytes and returns its text for kXML, or null at the end. */
    private String nextChunk() throws IOException {
        while (true) {
            chunkLen = 0;
            if (!started) {
                started = true;
                // A UTF-8 byte order mark (EF BB BF) is skipped once, at the start, and counted in
                // position.
                if (peekByte(0) == 0xef && peekByte(1) == 0xbb && peekByte(2) == 0xbf) {
                    bufPos += 3;
                    position += 3;
                }
            }
            int b = peekByte(0);
            if (b < 0) {
                return null;
            }
            String s;
            if (rawEnd != null) {
                // script or style content: everything up to the end tag is text
                while ((b = peekByte(0)) >= 0 && !(b == '<' && ahead(rawEnd))) {
                    take();
                }
                // Cleared so the end tag, such as "</script", is read next as an ordinary tag.
                rawEnd = null;
                s = raw(decode());
            } else if (b != '<') {
                while ((b = peekByte(0)) >= 0 && b != '<') {
                    take();
                }
                s = fix(decode(), true);
            } else {
                int c = peekByte(1);
                // The comment and CDATA openers are tested before the general '!' case, which
                // would take them as legacy tags.
                if (c == '!' && ahead("<!--")) {
                    // 7 is "<!--" plus "-->", so "<!-->" does not close itself; 12 does the same
                    // for "<![CDATA[" and "]]>".
                    s = takeUntil("-->", 7);
                } else if (c == '!' && ahead("<![CDATA[")) {
                    s = takeUntil("]]>", 12);
                } else if (c == '!' || c == '?') {
                    takeTag(true);
                    s = legacy(decode());
                } else if (letter(c) || c == '/' && letter(peekByte(2))) {
                    takeTag(false);
                    s = tag(decode());
                } else {
                    take();
                    s = "&lt;";
                }
            }
            // Counted also for chunks dropped as empty, so position follows every byte read.
            position += chunkLen;
            if (s.length() > 0) {
                return s;
            }
        }
    }

    private int peekByte(int k) throws IOException {
        while (bufLen - bufPos <= k) {
            if (eof || in == null) {
                return -1;
            }
            if (bufPos > 0) {
                System.arraycopy(buf, bufPos, buf, 0, bufLen - bufPos);
                bufLen -= bufPos;
                bufPos = 0;
            }
            int n;
            try {
                n = in.read(buf, bufLen, buf.length - bufLen);
            } catch (EOFException e) {
                n = -1;
            }
            if (n <= 0) {
                eof = true;
            } else {
                bufLen += n;
            }
        }
        return buf[bufPos + k] & 0xff;
    }

    /** Moves one byte from the input to the chunk. */
    private int take() throws IOException {
        int b = peekByte(0);
        if (b >= 0) {
            bufPos++;
            if (chunkLen == chunk.length) {
                byte[] t = new byte[chunkLen * 2];
                System.arraycopy(chunk, 0, t, 0, chunkLen);
                chunk = t;
            }
            chunk[chunkLen++] = (byte) b;
        }
        return b;
    }

    /** True if the input continues with s (ASCII, any letter case). */
    private boolean ahead(String s) throws IOException {
        for (int i = 0; i < s.length(); i++) {
            int b = peekByte(i);
            if (b < 0 || Character.toLowerCase((char) b) != Character.toLowerCase(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /** Takes bytes until the chunk (at least min long) ends with end; adds end if the input stops. */
    private String takeUntil(String end, int min) throws IOException {
        int n = end.length();
        while (take() >= 0) {
            int k = 0;
            // Compares the last n bytes with end; requiring min keeps end from overlapping the
            // opener.
            while (chunkLen >= min && k < n && chunk[chunkLen - n + k] == end.charAt(k)) {
                k++;
            }
            if (k == n) {
                return decode();
            }
        }
        // An unclosed comment or CDATA is closed at end of input, so kXML gets a whole token.
        return decode() + end;
    }

    /** Takes a tag up to its '>'; a quote opens a value only after '=' (anywhere in legacy tags). */
    private void takeTag(boolean legacy) throws IOException {
        int q = 0;
        int b;
        boolean eq = false;
        take();
        while ((b = take()) >= 0) {
            if (q != 0) {
                if (b == q) {
                    q = 0;
                }
            } else if (b == '>') {
                return;
            } else if (b == '"' || b == '\'') {
                // In a normal tag a quote with no '=' before it, as in <a b"c>, opens nothing.
                if (eq || legacy) {
                    q = b;
                }
                eq = false;
            } else if (b == '=') {
                eq = true;
            } else if (b > ' ') {
                eq = false;
            }
        }
    }

    private String decode() throws UnsupportedEncodingException {
        return new String(chunk, 0, chunkLen, decoding);
    }

    /** <?...?> and <!DOCTYPE ...> pass; other <!...> are dropped. */
    private String legacy(String s) {
        if (s.startsWith("<?")) {
            return s.endsWith("?>") ? s : (s.endsWith(">") ? s.substring(0, s.length() - 1) : s) + "?>";
        }
        if (s.length() >= 9 && s.substring(2, 9).equalsIgnoreCase("doctype")) {
            return s.endsWith(">") ? s : s + ">";
        }
        return "";
    }

    /** Rewrites a start or end tag as clean XML. */
    private String tag(String s) {
        int n = s.length();
        int i = s.charAt(1) == '/' ? 2 : 1;
        int st = i;
        char c;
        while (i < n && nameChar(s.charAt(i))) {
            i++;
        }
        String name = s.substring(st, i);
        if (html) {
            name = name.toLowerCase();
        }
        if (st == 2) {
            return "</" + name + ">";
        }
        StringBuffer sb = new StringBuffer(n + 16).append('<').append(name);
        boolean empty = false;
        while (true) {
            while (i < n && ((c = s.charAt(i)) <= ' ' || c == '/')) {
                if (c == '/') {
                    empty = true;
                }
                i++;
            }
            if (i >= n || s.charAt(i) == '>') {
                break;
            }
            // A later attribute resets empty, so only a '/' after the last one counts: <br/> is
            // empty, <a / href=x> is not.
            empty = false;
            st = i;
            while (i < n && (c = s.charAt(i)) > ' ' && c != '=' && c != '>' && c != '/') {
                i++;
            }
            if (i == st) {
                i++; // a '=' with no name before it
                continue;
            }
            StringBuffer an = new StringBuffer();
            for (int k = st; k < i; k++) {
                // Characters kXML refuses are dropped from the name; if none are left, the
                // attribute is dropped.
                if (nameChar(c = s.charAt(k))) {
                    an.append(html ? Character.toLowerCase(c) : c);
                }
            }
            while (i < n && s.charAt(i) <= ' ') {
                i++;
            }
            String v = null;
            if (i < n && s.charAt(i) == '=') {
                i++;
                while (i < n && s.charAt(i) <= ' ') {
                    i++;
                }
                if (i < n && ((c = s.charAt(i)) == '"' || c == '\'')) {
                    st = ++i;
                    while (i < n && s.charAt(i) != c) {
                        i++;
                    }
                    v = s.substring(st, i++);
                } else {
                    st = i;
                    // An unquoted value ends at whitespace or '>', so '/' stays in it, as in
                    // href=a/b.
                    while (i < n && (c = s.charAt(i)) > ' ' && c != '>') {
                        i++;
                    }
                    v = s.substring(st, i);
                }
            }
            if (an.length() > 0) {
                String a = an.toString();
                // A value-less attribute gets its name: checked becomes checked="checked".
                sb.append(' ').append(a).append("=\"").append(fix(v == null ? a : v, false)).append('"');
            }
        }
        // Void tags are closed even without '/', so kXML waits for no end tag.
        if (html && VOID_TAGS.indexOf(" " + name + " ") >= 0) {
            empty = true;
        }
        // Only a tag left open enters raw mode; <script/> does not.
        if (html && !empty && ("script".equals(name) || "style".equals(name))) {
            rawEnd = "</" + name;
        }
        return sb.append(empty ? "/>" : ">").toString();
    }

    /**
     * Escapes what kXML would misread: a '&' that starts no known entity becomes &amp;, and in text
     * a known entity missing its ';' gets one; in attribute values '"' and '<' are escaped too.
     */
    private static String fix(String s, boolean text) {
        if (text && s.indexOf('&') < 0) {
            return s;
        }
        int n = s.length();
        StringBuffer sb = new StringBuffer(n + 8);
        for (int i = 0; i < n; i++) {
            char c = s.charAt(i);
            if (c == '&') {
                int j = i + 1;
                String ent = null;
                if (j < n && s.charAt(j) == '#') {
                    boolean hex = ++j < n && (s.charAt(j) | 0x20) == 'x';
                    if (hex) {
                        j++;
                    }
                    int d = j;
                    while (j < n && (s.charAt(j) >= '0' && s.charAt(j) <= '9' || hex && (s.charAt(j) | 0x20) >= 'a' && (s.charAt(j) | 0x20) <= 'f')) {
                        j++;
                    }
                    // At most 6 hex or 7 decimal digits; with none, as in "&#;", the '&' becomes
                    // &amp;.
                    if (j > d && j - d <= (hex ? 6 : 7)) {
                        ent = (hex ? "#x" : "#") + s.substring(d, j);
                    }
                } else {
                    while (j < n && j - i <= 10 && (Character.isDigit(c = s.charAt(j)) || (c | 0x20) >= 'a' && (c | 0x20) <= 'z')) {
                        j++;
                    }
                    String nm = s.substring(i + 1, j);
                    // Attribute values need the ';': "?a=1&copy=2" keeps its '&' literal, while
                    // text "&copy x" becomes "&copy; x".
                    if (nm.length() > 0 && KNOWN.indexOf(" " + nm + " ") >= 0 && (text || j < n && s.charAt(j) == ';')) {
                        ent = nm;
                    }
                }
                if (ent == null) {
                    sb.append("&amp;");
                } else {
                    sb.append('&').append(ent).append(';');
                    i = j < n && s.charAt(j) == ';' ? j : j - 1;
                }
            } else if (!text && c == '"') {
                sb.append("&quot;");
            } else if (!text && c == '<') {
                sb.append("&lt;");
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Script or style content as text: '<' and '&' escaped, the <!-- --> wrappers dropped. */
    private static String raw(String s) {
        StringBuffer sb = new StringBuffer(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (s.startsWith("<!--", i)) {
                sb.append(' ');
                i += 3;
            } else if (s.startsWith("-->", i)) {
                sb.append(' ');
                i += 2;
            } else if (c == '<') {
                sb.append("&lt;");
            } else if (c == '&') {
                sb.append("&amp;");
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static boolean letter(int c) {
        return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z';
    }

    /** The characters kXML accepts in a name. */
    private static boolean nameChar(char c) {
        return letter(c) || c >= '0' && c <= '9' || c == '_' || c == '-' || c == ':' || c == '.' || c >= 0xb7;
    }

    private static void check(String charset) throws UnsupportedEncodingException {
        if (charset == null || charset.length() == 0) {
            throw new UnsupportedEncodingException("no charset");
        }
        try {
            // Decoding one space probes the charset; an unchecked refusal also counts as
            // unsupported.
            new String(new byte[] {32}, charset);
        } catch (RuntimeException e) {
            throw new UnsupportedEncodingException(charset);
        }
    }

    private static RuntimeException fail(Exception e) {
        return new RuntimeException(e.toString());
    }

    // Throws a checked exception unchecked: kXML's setInput cannot gain a throws clause.
    private static <T extends Throwable> RuntimeException raise(Throwable t) throws T {
        // T is erased, so the cast does nothing and t is thrown unchanged; the return type lets
        // callers write throw.
        throw (T) t;
    }
}
