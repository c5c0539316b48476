import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

/**
 * A small CSS parser: style sheets, declaration lists and the value helpers HtmlParser uses.
 * Rule tables map a selector String to a Hashtable of property name -> StyleValue.
 */
public class CssParser {
    /** Selector -> declarations; parseSheet adds to it (and creates it when null). */
    public Hashtable styleTable;

    /**
     * parseFixed caps its result near a billion, so this value can never be a real result.
     */
    private static final int FAIL = Integer.MIN_VALUE;

    /**
     * Parallel to COLOR_VALUES by index, so both arrays must change together.
     */
    private static final String[] COLOR_NAMES = {
        "black", "silver", "gray", "grey", "white", "maroon", "red", "purple", "fuchsia",
        "green", "lime", "olive", "yellow", "navy", "blue", "teal", "aqua", "orange"
    };
    private static final int[] COLOR_VALUES = {
        0x000000, 0xc0c0c0, 0x808080, 0x808080, 0xffffff, 0x800000, 0xff0000, 0x800080, 0xff00ff,
        0x008000, 0x00ff00, 0x808000, 0xffff00, 0x000080, 0x0000ff, 0x008080, 0x00ffff, 0xffa500
    };

    public CssParser() {
    }

    // ---------------------------------------------------------------- sheets

    /**
     * Parses a style sheet into styleTable. Comments and HTML comment markers are dropped,
     * at-rules (with their blocks) are skipped, and a rule for a selector already in the table
     * is merged into it, later properties replacing earlier ones.
     */
    public void parseSheet(String text) {
        if (this.styleTable == null) {
            this.styleTable = new Hashtable();
        }
        if (text == null) {
            return;
        }
        String s = stripComments(text);
        int n = s.length();
        int i = 0;
        while (i < n) {
            char c = s.charAt(i);
            // Stray '}' and ';' left by broken or skipped rules are stepped over so they never
            // start a selector.
            if (c <= ' ' || c == '}' || c == ';') {
                i++;
                continue;
            }
            if (c == '@') {
                // An at-rule ends at ';' when that comes before any '{' (as in @import); otherwise
                // its whole brace block is skipped, nested braces included (as in @media).
                int semi = find(s, i, ';');
                int brace = find(s, i, '{');
                if (brace < 0 || (semi >= 0 && semi < brace)) {
                    i = semi < 0 ? n : semi + 1;
                } else {
                    i = skipBlock(s, brace);
                }
                continue;
            }
            int open = find(s, i, '{');
            // Trailing text with no '{' can't form a rule and is dropped.
            if (open < 0) {
                break;
            }
            // The first '}' outside quotes closes the rule, and an unclosed block runs to the end
            // of the sheet.
            int close = find(s, open + 1, '}');
            if (close < 0) {
                close = n;
            }
            addRule(s.substring(i, open), parseDeclarations(s.substring(open + 1, close)));
            i = close + 1;
        }
    }

    /** Stores decls under each selector of a comma separated list. */
    private void addRule(String selectors, Hashtable decls) {
        // An empty block adds nothing, so "p {}" creates no entry for p.
        if (decls.size() == 0) {
            return;
        }
        int n = selectors.length();
        int depth = 0;
        int start = 0;
        for (int i = 0; i <= n; i++) {
            // The extra comma at i == n flushes the last selector even when a '(' or '[' was never
            // closed.
            char c = i < n ? selectors.charAt(i) : ',';
            // Commas inside :not(a, b) or [x="a,b"] must not split the list.
            if (c == '(' || c == '[') {
                depth++;
            } else if ((c == ')' || c == ']') && depth > 0) {
                depth--;
            } else if (c == ',' && (depth == 0 || i == n)) {
                String key = normSelector(selectors.substring(start, i));
                start = i + 1;
                // Empty pieces from "a,,b" or a trailing comma are skipped.
                if (key.length() == 0) {
                    continue;
                }
                Hashtable t = (Hashtable) this.styleTable.get(key);
                if (t == null) {
                    t = new Hashtable();
                    this.styleTable.put(key, t);
                }
                // Merging overwrites only the properties this rule declares and keeps the rest of
                // the earlier rule.
                for (Enumeration e = decls.keys(); e.hasMoreElements();) {
                    Object k = e.nextElement();
                    t.put(k, decls.get(k));
                }
            }
        }
    }

    /**
     * Parses "name: value; ..." into a Hashtable of lower-cased name -> StyleValue. Declarations
     * without a name or value are skipped; a trailing !important is dropped.
     */
    public Hashtable parseDeclarations(String style) {
        Hashtable t = new Hashtable();
        if (style == null) {
            return t;
        }
        if (style.indexOf("/*") >= 0) {
            style = stripComments(style);
        }
        int n = style.length();
        int depth = 0;
        int start = 0;
        for (int i = 0; i <= n; i++) {
            char c = i < n ? style.charAt(i) : ';';
            // Quoted strings are jumped over so a ';' inside content: "a;b" does not split a
            // declaration.
            if (c == '"' || c == '\'') {
                i = endQuote(style, i);
            } else if (c == '(') {
                depth++;
            } else if (c == ')' && depth > 0) {
                depth--;
            } else if (c == ';' && (depth == 0 || i == n)) {
                addDeclaration(t, style.substring(start, i));
                start = i + 1;
            }
        }
        return t;
    }

    private static void addDeclaration(Hashtable t, String d) {
        // Only the first colon splits, so a value like url(a:b) keeps its own colon.
        int colon = d.indexOf(':');
        if (colon < 0) {
            return;
        }
        String name = d.substring(0, colon).trim().toLowerCase();
        String value = d.substring(colon + 1).trim();
        // "red !important" and "red ! IMPORTANT" both become "red".
        int bang = value.lastIndexOf('!');
        if (bang >= 0 && "important".equals(value.substring(bang + 1).trim().toLowerCase())) {
            value = value.substring(0, bang).trim();
        }
        if (name.length() > 0 && value.length() > 0) {
            t.put(name, new StyleValue(value));
        }
    }

    // ---------------------------------------------------------------- values

    /** Returns 0xRRGGBB for #rgb, #rrggbb, rgb(r, g, b) or a basic colour name, else -1. */
    public static int parseColor(String s) {
        if (s == null) {
            return -1;
        }
        s = s.trim().toLowerCase();
        int n = s.length();
        if (n == 0) {
            return -1;
        }
        // Every character after '#' must be a hex digit, else -1, which also rejects a lone "#".
        if (s.charAt(0) == '#') {
            int v = 0;
            for (int i = 1; i < n; i++) {
                int d = Character.digit(s.charAt(i), 16);
                if (d < 0) {
                    return -1;
                }
                v = (v << 4) | d;
            }
            // #rrggbb: n == 7 holds the '#' and six digits, and v is already 0xRRGGBB.
            if (n == 7) {
                return v;
            }
            if (n == 4) {
                // Each #rgb digit is scaled by 17, so #f80 gives 0xff8800 (15 * 17 = 255, 8 * 17 =
                // 136).
                return ((v >> 8) * 17) << 16 | ((v >> 4 & 15) * 17) << 8 | (v & 15) * 17;
            }
            // Any other length, such as #rrggbbaa, is rejected.
            return -1;
        }
        if (s.startsWith("rgb(") && s.endsWith(")")) {
            String in = s.substring(4, n - 1);
            int v = 0;
            for (int k = 0; k < 3; k++) {
                int comma = in.indexOf(',');
                // The first two parts need a following comma and the third must have none, so
                // rgb(1,2,3,4) fails.
                if ((k < 2) != (comma >= 0)) {
                    return -1;
                }
                String part = (k < 2 ? in.substring(0, comma) : in).trim();
                in = k < 2 ? in.substring(comma + 1) : "";
                int c;
                if (part.endsWith("%")) {
                    // Percentages in hundredths: "50%" is 5000, 5000 * 255 / 100 = 12750, rounded
                    // to 128.
                    c = parseFixed(part.substring(0, part.length() - 1));
                    c = c == FAIL ? FAIL : (c * 255 / 100 + 50) / 100;
                } else {
                    c = parseFixed(part);
                    // Rounds to the nearest integer: "127.6" is 12760 and becomes 128.
                    c = c == FAIL ? FAIL : (c + 50) / 100;
                }
                if (c == FAIL) {
                    return -1;
                }
                // Each channel is clamped to 0..255, so 300 gives 255 and -5 gives 0.
                v = v << 8 | (c < 0 ? 0 : c > 255 ? 255 : c);
            }
            return v;
        }
        // Names match exactly after trimming and lower-casing.
        for (int i = 0; i < COLOR_NAMES.length; i++) {
            if (COLOR_NAMES[i].equals(s)) {
                return COLOR_VALUES[i];
            }
        }
        return -1;
    }

    /** The colour of a StyleValue, or of the first colour word in a shorthand; -1 if none. */
    public static int colorValue(Object v) {
        String s = text(v);
        if (s == null) {
            return -1;
        }
        // The whole value is tried first; then each word, so "1px solid red" gives red.
        int c = parseColor(s);
        if (c != -1) {
            return c;
        }
        Vector w = words(s);
        for (int i = 0; i < w.size(); i++) {
            c = parseColor((String) w.elementAt(i));
            if (c != -1) {
                return c;
            }
        }
        return -1;
    }

    /** The MIDP font size (8 small, 0 medium, 16 large) of a font-size StyleValue; -1 if unknown. */
    public static int fontSizeValue(Object v) {
        String s = text(v);
        if (s == null) {
            return -1;
        }
        s = s.toLowerCase();
        if ("xx-small".equals(s) || "x-small".equals(s) || "small".equals(s) || "smaller".equals(s)) {
            return 8;
        }
        if ("medium".equals(s)) {
            return 0;
        }
        if ("large".equals(s) || "x-large".equals(s) || "xx-large".equals(s) || "larger".equals(s)) {
            return 16;
        }
        int n = s.length();
        boolean relative = true;
        int num;
        // "rem" is tested before "em" because every "rem" value also ends in "em".
        if (s.endsWith("rem")) {
            num = parseFixed(s.substring(0, n - 3));
        } else if (s.endsWith("em")) {
            num = parseFixed(s.substring(0, n - 2));
        } else if (s.endsWith("%")) {
            num = parseFixed(s.substring(0, n - 1));
            // "90%" is 9000 hundredths; dividing by 100 gives 90, the same scale as "0.9em".
            num = num == FAIL ? FAIL : num / 100;
        } else {
            relative = false;
            // Unitless numbers and pt are read like px, so "14" gives 1400 and lands on medium.
            num = parseFixed(s.endsWith("px") || s.endsWith("pt") ? s.substring(0, n - 2) : s);
        }
        if (num == FAIL) {
            return -1;
        }
        // em and % are compared in hundredths (90 = 0.9em = 90%), lengths too (1200 = 12px)
        if (relative) {
            // Inside 0.9 to 1.1 is medium; "0.89em" (89) is small and "1.11em" (111) is large.
            return num < 90 ? 8 : num > 110 ? 16 : 0;
        }
        return num <= 1200 ? 8 : num >= 1700 ? 16 : 0;
    }

    /**
     * Reads border, border-width, border-style, border-color, border-top and border-bottom into
     * {{top width, style, colour}, {bottom width, style, colour}}, -1 where not given; null when
     * none of them is present. Styles: none/hidden 0, solid 1, dashed 2, dotted 3, others 1.
     */
    public static int[][] parseBorders(Hashtable decls) {
        if (decls == null) {
            return null;
        }
        String all = text(decls.get("border"));
        String top = text(decls.get("border-top"));
        String bottom = text(decls.get("border-bottom"));
        String width = text(decls.get("border-width"));
        String style = text(decls.get("border-style"));
        String color = text(decls.get("border-color"));
        if (all == null && top == null && bottom == null && width == null && style == null && color == null) {
            return null;
        }
        // -1 in a slot means that value was not given.
        int[][] r = {{-1, -1, -1}, {-1, -1, -1}};
        // shorthand first, then the longhands, then the per-side shorthands, which win
        for (int row = 0; row < 2; row++) {
            borderWords(r[row], all, -1);
        }
        sideValues(r, width, 0);
        sideValues(r, style, 1);
        sideValues(r, color, 2);
        borderWords(r[0], top, -1);
        borderWords(r[1], bottom, -1);
        for (int row = 0; row < 2; row++) {
            // A none or hidden style forces width 0, so "border: none 3px" yields width 0.
            if (r[row][1] == 0) {
                r[row][0] = 0;
            }
        }
        return r;
    }

    /** Applies a 1-4 value longhand (top right bottom left) to the top and bottom rows. */
    private static void sideValues(int[][] r, String s, int slot) {
        if (s == null) {
            return;
        }
        Vector w = words(s);
        if (w.size() == 0) {
            return;
        }
        borderWords(r[0], (String) w.elementAt(0), slot);
        // Bottom is the third value with three or four values, else the first: "1px 2px" gives
        // 1px, "1px 2px 3px" gives 3px.
        borderWords(r[1], (String) w.elementAt(w.size() >= 3 ? 2 : 0), slot);
    }

    /** Sets row slots from border words in any order; slot -1 accepts any kind of word. */
    private static void borderWords(int[] row, String s, int slot) {
        if (s == null) {
            return;
        }
        Vector w = words(s);
        // Later words overwrite earlier ones of the same kind, and words that fit no allowed kind
        // are ignored.
        for (int i = 0; i < w.size(); i++) {
            String word = ((String) w.elementAt(i)).toLowerCase();
            int x;
            // With slot -1 a word is tried as width, then style, then colour, so "medium" is
            // always read as a width.
            if ((slot < 0 || slot == 0) && (x = borderWidth(word)) >= 0) {
                row[0] = x;
            } else if ((slot < 0 || slot == 1) && (x = borderStyle(word)) >= 0) {
                row[1] = x;
            } else if ((slot < 0 || slot == 2) && (x = parseColor(word)) >= 0) {
                row[2] = x;
            }
        }
    }

    private static int borderWidth(String w) {
        if ("thin".equals(w)) {
            return 1;
        }
        if ("medium".equals(w)) {
            return 2;
        }
        if ("thick".equals(w)) {
            return 3;
        }
        // Only px and pt are stripped; "1em" fails parseFixed and is ignored.
        int num = parseFixed(w.endsWith("px") || w.endsWith("pt") ? w.substring(0, w.length() - 2) : w);
        if (num == FAIL || num < 0) {
            return -1;
        }
        // Any width strictly between 0 and 1px becomes 1 so thin borders stay visible; 2.4px is
        // 240 and rounds to 2.
        return num > 0 && num < 100 ? 1 : (num + 50) / 100;
    }

    private static int borderStyle(String w) {
        if ("none".equals(w) || "hidden".equals(w)) {
            return 0;
        }
        if ("solid".equals(w)) {
            return 1;
        }
        if ("dashed".equals(w)) {
            return 2;
        }
        if ("dotted".equals(w)) {
            return 3;
        }
        // These styles are drawn as solid.
        if ("double".equals(w) || "groove".equals(w) || "ridge".equals(w) || "inset".equals(w) || "outset".equals(w)) {
            return 1;
        }
        return -1;
    }

    // ---------------------------------------------------------------- lookups

    /**
     * prop 1 colour, 2 background colour, 5 font size of the rule stored under selector;
     * -1 when there is no such rule or value.
     */
    public static int lookupInt(String selector, Hashtable rules, int prop) {
        Hashtable d = rule(selector, rules);
        if (d == null) {
            return -1;
        }
        if (prop == 1) {
            return colorValue(d.get("color"));
        }
        if (prop == 2) {
            // background-color wins; otherwise the first colour word of the background shorthand
            // is used.
            int c = colorValue(d.get("background-color"));
            return c != -1 ? c : colorValue(d.get("background"));
        }
        if (prop == 5) {
            return fontSizeValue(d.get("font-size"));
        }
        return -1;
    }

    /**
     * prop 3 borders (int[2][3]), 4 text-align (String) of the rule stored under selector; props
     * 1, 2 and 5 give an Integer. null when there is no such rule or value.
     */
    public static Object lookupObject(String selector, Hashtable rules, int prop) {
        Hashtable d = rule(selector, rules);
        if (d == null) {
            return null;
        }
        if (prop == 3) {
            return parseBorders(d);
        }
        if (prop == 4) {
            return text(d.get("text-align"));
        }
        // This looks the rule up again, and -1 becomes null so callers test one value.
        int v = lookupInt(selector, rules, prop);
        return v == -1 ? null : new Integer(v);
    }

    /** lookupInt for ".c" of each class c in a class attribute; the first found wins. */
    public static int lookupColor(String className, Hashtable rules, int prop) {
        if (className == null || rules == null) {
            return -1;
        }
        // Classes are tried in the order written in the attribute, so with class="a b", ".a" is
        // tried before ".b".
        Vector w = words(className);
        for (int i = 0; i < w.size(); i++) {
            int v = lookupInt("." + w.elementAt(i), rules, prop);
            if (v != -1) {
                return v;
            }
        }
        return -1;
    }

    /** lookupObject for ".c" of each class c in a class attribute; the first found wins. */
    public static Object lookupRaw(String className, Hashtable rules, int prop) {
        if (className == null || rules == null) {
            return null;
        }
        Vector w = words(className);
        for (int i = 0; i < w.size(); i++) {
            Object v = lookupObject("." + w.elementAt(i), rules, prop);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    private static Hashtable rule(String selector, Hashtable rules) {
        if (selector == null || rules == null) {
            return null;
        }
        // The exact key is tried first, then its normalized form, because stored keys went through
        // normSelector.
        Object o = rules.get(selector);
        if (o == null) {
            String key = normSelector(selector);
            if (!key.equals(selector)) {
                o = rules.get(key);
            }
        }
        // Entries that are not Hashtables count as missing.
        return o instanceof Hashtable ? (Hashtable) o : null;
    }

    // ---------------------------------------------------------------- descendant selectors

    /**
     * Merges the declarations of every descendant rule ("div p", "#nav a", "ul > li") whose last
     * part matches the element (selector is its "#id", ".classes" or tag) and whose earlier parts
     * match the open ancestors on the stacks, in order. More specific rules win. null if none.
     */
    public static Hashtable collectRules(String selector, Stack idStack, Stack classStack, Stack tagStack, Hashtable rules) {
        if (selector == null || rules == null || idStack == null || classStack == null || tagStack == null) {
            return null;
        }
        // The stacks are read in step up to the shortest; index 0 is the outermost ancestor.
        int depth = Math.min(idStack.size(), Math.min(classStack.size(), tagStack.size()));
        // A descendant rule needs at least one ancestor, so no open ancestor means no match.
        if (depth == 0) {
            return null;
        }
        selector = selector.trim();
        String[] tags = new String[depth + 1];
        String[] ids = new String[depth + 1];
        Vector[] classes = new Vector[depth + 1];
        // the element itself sits at index depth
        if (selector.startsWith("#")) {
            ids[depth] = selector.substring(1);
        } else if (selector.startsWith(".")) {
            classes[depth] = words(selector.substring(1));
        } else {
            tags[depth] = selector.toLowerCase();
        }
        for (int i = 0; i < depth; i++) {
            Object t = tagStack.elementAt(i);
            Object d = idStack.elementAt(i);
            Object c = classStack.elementAt(i);
            tags[i] = t == null ? null : t.toString().toLowerCase();
            // Ancestor ids and classes count only when the stack entry carries its '#' or '.'
            // prefix.
            ids[i] = d instanceof String && ((String) d).startsWith("#") ? ((String) d).substring(1) : null;
            classes[i] = c instanceof String && ((String) c).startsWith(".") ? words(((String) c).substring(1)) : null;
        }
        Vector keys = new Vector();
        Vector scores = new Vector();
        for (Enumeration e = rules.keys(); e.hasMoreElements();) {
            Object k = e.nextElement();
            // Keys without a space are simple selectors; normSelector stores "ul>li" as "ul > li",
            // so child rules pass this test.
            if (!(k instanceof String) || ((String) k).indexOf(' ') < 0) {
                continue;
            }
            String key = (String) k;
            int score = matchRule(key, tags, ids, classes, depth);
            if (score < 0) {
                continue;
            }
            int pos = keys.size();
            // Insertion keeps keys in ascending order of compare, so the result does not depend on
            // Hashtable enumeration order.
            while (pos > 0 && compare(score, key, ((Integer) scores.elementAt(pos - 1)).intValue(), (String) keys.elementAt(pos - 1)) < 0) {
                pos--;
            }
            keys.insertElementAt(key, pos);
            scores.insertElementAt(new Integer(score), pos);
        }
        if (keys.size() == 0) {
            return null;
        }
        Hashtable out = new Hashtable();
        // Rules are merged from least to most specific, so the more specific rules overwrite
        // shared properties.
        for (int i = 0; i < keys.size(); i++) {
            Object o = rules.get(keys.elementAt(i));
            if (o instanceof Hashtable) {
                Hashtable d = (Hashtable) o;
                for (Enumeration e = d.keys(); e.hasMoreElements();) {
                    Object p = e.nextElement();
                    out.put(p, d.get(p));
                }
            }
        }
        return out;
    }

    private static int compare(int sa, String ka, int sb, String kb) {
        // Ties in score go to the longer key, then to String order.
        if (sa != sb) {
            return sa < sb ? -1 : 1;
        }
        if (ka.length() != kb.length()) {
            return ka.length() - kb.length();
        }
        return ka.compareTo(kb);
    }

    /**
     * Returns the specificity of a descendant rule key matching the element at index depth with
     * ancestors 0..depth-1, or -1. "+" and "~" combinators never match.
     */
    private static int matchRule(String key, String[] tags, String[] ids, Vector[] classes, int depth) {
        Vector w = words(key);
        int m = 0;
        String[] parts = new String[w.size()];
        boolean[] child = new boolean[w.size()];
        // child[k] is true when '>' came before part k, so part k must be the direct child of the
        // element matched by part k - 1.
        boolean pendingChild = false;
        for (int i = 0; i < w.size(); i++) {
            String p = (String) w.elementAt(i);
            if (">".equals(p)) {
                pendingChild = true;
            } else if ("+".equals(p) || "~".equals(p)) {
                return -1;
            } else {
                child[m] = pendingChild;
                parts[m++] = p;
                pendingChild = false;
            }
        }
        // A rule needs at least two simple parts, and a trailing '>' rejects it.
        if (m < 2 || pendingChild || !matchPart(parts[m - 1], tags[depth], ids[depth], classes[depth])
                || !matchAncestor(parts, child, m - 2, depth, child[m - 1], tags, ids, classes)) {
            return -1;
        }
        int idCount = 0;
        int classCount = 0;
        int tagCount = 0;
        for (int i = 0; i < m; i++) {
            String p = parts[i];
            char c = p.charAt(0);
            // A part such as "div.x" counts once as a tag and once as a class.
            if (c != '#' && c != '.' && c != '*') {
                tagCount++;
            }
            for (int j = 0; j < p.length(); j++) {
                c = p.charAt(j);
                if (c == '#') {
                    idCount++;
                } else if (c == '.') {
                    classCount++;
                }
            }
        }
        // "#nav a" scores 1000102 and "div p" scores 202; the part count m lets "div div p" beat
        // "div p".
        return idCount * 1000000 + classCount * 10000 + tagCount * 100 + m;
    }

    /** Part k must match an ancestor below index hi (exactly hi - 1 when child), then part k-1 on. */
    private static boolean matchAncestor(String[] parts, boolean[] child, int k, int hi, boolean direct,
            String[] tags, String[] ids, Vector[] classes) {
        // Without '>', any farther ancestor may match; with '>', only the one directly above.
        int lo = direct ? hi - 1 : 0;
        // Nearer ancestors are tried first, and a failed match of the earlier parts falls back to
        // a farther one.
        for (int j = hi - 1; j >= lo && j >= 0; j--) {
            if (matchPart(parts[k], tags[j], ids[j], classes[j])
                    && (k == 0 || matchAncestor(parts, child, k - 1, j, child[k], tags, ids, classes))) {
                return true;
            }
        }
        return false;
    }

    /** Whether a simple selector like "div", "#x", ".a.b" or "div.x" matches an element. */
    private static boolean matchPart(String part, String tag, String id, Vector classes) {
        int n = part.length();
        int j = 0;
        while (j < n && "#.:[".indexOf(part.charAt(j)) < 0) {
            j++;
        }
        String t = part.substring(0, j);
        // An empty type or "*" matches any tag, and tags compare ignoring case.
        if (t.length() > 0 && !"*".equals(t) && (tag == null || !t.equalsIgnoreCase(tag))) {
            return false;
        }
        while (j < n) {
            char c = part.charAt(j);
            int k = j + 1;
            while (k < n && "#.:[".indexOf(part.charAt(k)) < 0) {
                k++;
            }
            String name = part.substring(j + 1, k);
            if (c == '#') {
                // Ids and class names compare case-sensitively.
                if (id == null || !id.equals(name)) {
                    return false;
                }
            } else if (c == '.') {
                if (classes == null || !classes.contains(name)) {
                    return false;
                }
            } else {
                return false; // pseudo-classes and attribute selectors are not supported here
            }
            j = k;
        }
        return true;
    }

    // ---------------------------------------------------------------- text helpers

    /**
     * Trims a selector, collapses whitespace, spaces out the > + ~ combinators and lower-cases
     * everything but #id and .class names and the insides of [..] and (..).
     */
    static String normSelector(String s) {
        // "UL>LI.Item" becomes "ul > li.Item".
        int n = s.length();
        StringBuffer sb = new StringBuffer(n);
        int depth = 0;
        boolean keep = false;
        boolean space = false;
        char comb = 0;
        for (int i = 0; i < n; i++) {
            char c = s.charAt(i);
            // Text inside brackets or parentheses is copied unchanged.
            if (depth > 0) {
                if (c == '(' || c == '[') {
                    depth++;
                } else if (c == ')' || c == ']') {
                    depth--;
                }
                sb.append(c);
                continue;
            }
            if (c <= ' ') {
                space = true;
                // A space or combinator ends an id or class name, so the next word is lower-cased
                // again.
                keep = false;
                continue;
            }
            if (c == '>' || c == '+' || c == '~') {
                comb = c;
                keep = false;
                continue;
            }
            // Whitespace and combinators are emitted only before the next real character, so they
            // are dropped at the start and end.
            if (sb.length() > 0) {
                if (comb != 0) {
                    // A combinator takes the place of surrounding whitespace, so "a > b" and "a>b"
                    // give the same key.
                    sb.append(' ').append(comb).append(' ');
                } else if (space) {
                    sb.append(' ');
                }
            }
            comb = 0;
            space = false;
            if (c == '#' || c == '.') {
                keep = true;
            } else if (c == ':') {
                keep = false;
            } else if (c == '(' || c == '[') {
                keep = false;
                depth++;
            }
            sb.append(keep ? c : Character.toLowerCase(c));
        }
        return sb.toString();
    }

    /** Replaces comments and the HTML comment markers with a space. */
    private static String stripComments(String s) {
        int n = s.length();
        StringBuffer sb = new StringBuffer(n);
        int i = 0;
        while (i < n) {
            char c = s.charAt(i);
            if (c == '/' && i + 1 < n && s.charAt(i + 1) == '*') {
                int e = s.indexOf("*/", i + 2);
                i = e < 0 ? n : e + 2;
            } else if (c == '<' && s.startsWith("<!--", i)) {
                i += 4;
            } else if (c == '-' && s.startsWith("-->", i)) {
                i += 3;
            } else {
                sb.append(c);
                i++;
                continue;
            }
            sb.append(' ');
        }
        return sb.toString();
    }

    /** Index of the quote closing the one at i (a string also ends at a line break). */
    private static int endQuote(String s, int i) {
        char q = s.charAt(i);
        int n = s.length();
        for (int j = i + 1; j < n; j++) {
            char c = s.charAt(j);
            // A backslash escapes the next character, so \" does not end the string.
            if (c == '\\') {
                j++;
            } else if (c == q || c == '\n') {
                return j;
            }
        }
        // An unclosed string ends at the last index, so callers stepping one past it leave their
        // loops.
        return n - 1;
    }

    /** Index of c at or after from, outside quoted strings; -1 if none. */
    private static int find(String s, int from, char c) {
        int n = s.length();
        for (int i = from; i < n; i++) {
            char ch = s.charAt(i);
            if (ch == '"' || ch == '\'') {
                i = endQuote(s, i);
            } else if (ch == c) {
                return i;
            }
        }
        return -1;
    }

    /** Index after the block whose '{' is at open, counting nested braces. */
    private static int skipBlock(String s, int open) {
        int n = s.length();
        int depth = 0;
        // The '{' at open brings depth to 1; an unclosed block skips to the end.
        for (int i = open; i < n; i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\'') {
                i = endQuote(s, i);
            } else if (c == '{') {
                depth++;
            } else if (c == '}' && --depth == 0) {
                return i + 1;
            }
        }
        return n;
    }

    /** Splits on whitespace, keeping "(...)" groups such as rgb(1, 2, 3) in one word. */
    private static Vector words(String s) {
        Vector v = new Vector();
        if (s == null) {
            return v;
        }
        int n = s.length();
        int depth = 0;
        int start = -1;
        for (int i = 0; i <= n; i++) {
            // The sentinel at i == n flushes the last word even inside an unclosed '('.
            char c = i < n ? s.charAt(i) : ' ';
            if (i == n || (c <= ' ' && depth == 0)) {
                if (start >= 0) {
                    v.addElement(s.substring(start, i));
                    start = -1;
                }
            } else {
                if (start < 0) {
                    start = i;
                }
                // Spaces inside parentheses do not split, so "rgb(1, 2, 3) solid" gives two words.
                if (c == '(') {
                    depth++;
                } else if (c == ')' && depth > 0) {
                    depth--;
                }
            }
        }
        return v;
    }

    /** The trimmed text of a StyleValue (or String), or null. */
    private static String text(Object v) {
        // Values of any other type count as absent.
        String s = v instanceof StyleValue ? ((StyleValue) v).value : v instanceof String ? (String) v : null;
        return s == null ? null : s.trim();
    }

    /** Parses "-12.5" as hundredths (-1250); FAIL when not a plain number. */
    private static int parseFixed(String s) {
        s = s.trim();
        int n = s.length();
        int i = 0;
        boolean neg = false;
        if (i < n && (s.charAt(i) == '-' || s.charAt(i) == '+')) {
            neg = s.charAt(i) == '-';
            i++;
        }
        int whole = 0;
        int frac = 0;
        int fracDigits = 0;
        boolean digits = false;
        boolean dot = false;
        for (; i < n; i++) {
            char c = s.charAt(i);
            if (c == '.' && !dot) {
                dot = true;
            } else if (c >= '0' && c <= '9') {
                digits = true;
                if (!dot) {
                    // Digits stop adding once the whole part reaches a million, so whole * 100
                    // stays within int.
                    whole = whole < 1000000 ? whole * 10 + (c - '0') : whole;
                } else if (fracDigits < 2) {
                    frac = frac * 10 + (c - '0');
                    fracDigits++;
                }
            } else {
                // A second '.', an exponent or a unit makes it fail.
                return FAIL;
            }
        }
        // A lone sign or "." is not a number, while "5." gives 500 and ".5" gives 50.
        if (!digits) {
            return FAIL;
        }
        // One fraction digit is tenths: "1.5" gives 150.
        if (fracDigits == 1) {
            frac *= 10;
        }
        int v = whole * 100 + frac;
        return neg ? -v : v;
    }
}
