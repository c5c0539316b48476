import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The page a parser builds and the browser screen draws: text runs, breaks, blocks, rules,
 * images, links, tables as rows of cells, form controls and WML buttons, in document order. The
 * parsers add from the loader's thread while the screen lays the page out and paints it, so both
 * sides hold the writer's lock.
 */
final class CanvasWriter {
	static final byte TEXT = 1, BREAK = 2, IMAGE = 3, CONTROL = 4, RULE = 5, BLOCK = 6, CELL = 7, ANCHOR = 8;
	/**
	 * Control kinds besides the parsers' own: 0 text, 1 password, 2 checkbox, 3 radio, 4 submit
	 * (and WML do and anchor), 5 reset, 18 textarea.
	 */
	static final int SELECT = 20, HIDDEN = 21, FILE = 22, IMAGE_BUTTON = 23;
	static final int LINK_COLOR = 0x0000CC, FOCUS_COLOR = 0xE16100;

	/** One item of the page; a control keeps its state here too. */
	static final class Item {
		byte type;
		char[] chars;
		/**
		 * -1 means the item belongs to no link.
		 */
		int link = -1;
		int align, size, style, color, bg;
		String src, alt, name, value, initial;
		int w, h;
		Image image;
		boolean centered, checked, initialChecked, disabled, multiple;
		int kind, form = -1, maxLen, flags;
		/** Select options as the parsers give them: label, value bytes, then selected or onpick. */
		Vector options;
		boolean[] selected, initialSelected;
	}

	/** A link: its address, whether it holds WML variables, and whether it only wraps an image. */
	static final class Link {
		String url;
		boolean hasVariables, image;
	}

	final RenderSettings settings;
	Vector items = new Vector();
	Vector links = new Vector();
	String title = null;
	boolean wml = false;
	/** Items written so far, for the first paint of a loading page. */
	int pendingCount = 0;
	/** The background value that means "none". */
	int defaultLeading = 0;
	/** Items before this index belong to a WML template and are drawn after the card. */
	int templateEnd = 0;
	private int cards = 0;
	private final int baseSize;
	private int color = -1;
	private int background = 0;
	private Vector styles = new Vector();
	private Vector backgrounds = new Vector();
	/**
	 * Loaded pictures are kept by source, so every item with that source shares one picture. This
	 * includes items added after the load.
	 */
	private Hashtable loaded = new Hashtable();

	/** Layout: fragments {item, offset, length, x, y, w, h}, line backgrounds {y, h, colour}. */
	Vector fragments = new Vector();
	private Vector lineBackgrounds = new Vector();
	/** Focusable links (Integer) and controls (Item), in the order they show. */
	Vector focusables = new Vector();
	Hashtable focusRects = new Hashtable();
	Hashtable anchors = new Hashtable();
	int height = 0;
	private boolean dirty = true;
	private int layoutWidth = -1;
	private int x, y, lineHeight, lineStart, lineAlign, lineBackground;

	CanvasWriter(RenderSettings settings, int baseSize) {
		this.settings = settings;
		this.baseSize = baseSize;
	}

	synchronized void allocate(int itemCapacity, int linkCapacity) {
		// Only a sixteenth of the item capacity is reserved: 3200 reserves room for 200.
		items.ensureCapacity(itemCapacity >> 4);
		links.ensureCapacity(linkCapacity);
	}

	synchronized void clear() {
		items.removeAllElements();
		links.removeAllElements();
		styles.removeAllElements();
		backgrounds.removeAllElements();
		title = null;
		templateEnd = 0;
		cards = 0;
		color = -1;
		background = 0;
		pendingCount = 0;
		dirty = true;
	}

	void dispose() {
		clear();
		loaded.clear();
	}

	void release() {
		dispose();
	}

	private Item add(byte type) {
		Item item = new Item();
		item.type = type;
		// A new item takes its font from the top of the style stack, or the base size when the
		// stack is empty. It takes its colour and background from the current registers.
		int[] style = styles.isEmpty() ? null : (int[]) styles.lastElement();
		item.size = style == null ? baseSize : style[0];
		item.style = style == null ? 0 : style[1];
		item.color = color;
		item.bg = background;
		items.addElement(item);
		// The settings' position always holds the item count after each add.
		settings.position = items.size();
		pendingCount++;
		dirty = true;
		return item;
	}

	/** Adds a run of text, its white space collapsed to single spaces. */
	synchronized void addText(char[] chars, int link, int align) {
		StringBuffer text = new StringBuffer(chars.length);
		for (int i = 0; i < chars.length; i++) {
			// Every character up to ' ', control characters included, becomes a space, and runs of
			// spaces collapse to one. "a \n\t b" becomes "a b". One leading space can stay, and
			// layout skips it at a line start.
			char c = chars[i] <= ' ' ? ' ' : chars[i];
			if (c != ' ' || text.length() == 0 || text.charAt(text.length() - 1) != ' ') {
				text.append(c);
			}
		}
		Item item = add(TEXT);
		item.chars = StringUtils.toCharArray(text);
		item.link = link;
		item.align = align;
	}

	void writeChars(char[] chars, int link, int align) {
		addText(chars, link, align);
	}

	synchronized void lineBreak() {
		add(BREAK);
	}

	void newLine() {
		lineBreak();
	}

	synchronized void setTitle(byte[] text) {
		title = string(text);
		dirty = true;
	}

	void addTitle(byte[] text) {
		setTitle(text);
	}

	// Font size and style form a stack; the colour is one register the parsers set and put back.

	private synchronized void push(int size, int style) {
		styles.addElement(new int[] {size, style});
	}

	private int[] top() {
		// An empty stack means the base size with no style bits.
		return styles.isEmpty() ? new int[] {baseSize, 0} : (int[]) styles.lastElement();
	}

	/** Pushes the current font with the style bits added: 1 bold, 2 italic, 4 underlined. */
	synchronized void pushStyle(int style) {
		push(top()[0], top()[1] | style);
	}

	synchronized void popStyle() {
		// A pop on an empty stack is ignored, so unbalanced closing tags do no harm.
		if (!styles.isEmpty()) {
			styles.removeElementAt(styles.size() - 1);
		}
	}

	void endInline() {
		popStyle();
	}

	synchronized void setFontSize(int size) {
		push(size, top()[1]);
	}

	/** Pushes a block's font: its size, bold for a heading (1). */
	synchronized void setBlockStyle(int heading, int size) {
		push(size, top()[1] | (heading == 1 ? Font.STYLE_BOLD : 0));
	}

	/** Sets the text colour; a value outside 0xRRGGBB means the default colour. */
	synchronized void setFontColor(int rgb) {
		// Any bit above 0xFFFFFF gives -1, the default colour. 0x01000000 is default, and 0xFF0000
		// is kept.
		color = (rgb & 0xFF000000) != 0 ? -1 : rgb;
	}

	synchronized void resetFont() {
		color = -1;
	}

	synchronized void beginBlock(boolean newLine, boolean inline) {
		// The background in force is saved here, and endBlock puts it back. setLinePosition
		// changes it in between.
		backgrounds.addElement(new Integer(background));
		add(BLOCK);
	}

	/** Sets the background of the open block; defaultLeading means none. */
	synchronized void setLinePosition(int rgb, boolean block) {
		background = rgb;
	}

	synchronized void endBlock(boolean newLine) {
		if (!backgrounds.isEmpty()) {
			background = ((Integer) backgrounds.lastElement()).intValue();
			backgrounds.removeElementAt(backgrounds.size() - 1);
		}
		add(BLOCK);
	}

	/** A horizontal border line of the given width, style (2 dashed, 3 dotted) and colour. */
	synchronized void setBorder(int width, int style, int rgb) {
		if (width > 0) {
			Item item = add(RULE);
			item.h = width;
			item.flags = style;
			item.color = rgb & 0xFFFFFF;
		}
	}

	synchronized void setAnchorName(String name) {
		add(ANCHOR).name = name;
	}

	synchronized void startTable() {
		add(BLOCK);
	}

	synchronized void startRow() {
		add(BLOCK);
	}

	synchronized void startCell() {
		add(CELL);
	}

	void endCell() {
	}

	synchronized void endTable() {
		add(BLOCK);
	}

	synchronized int addLink(int card, int action, boolean unused, boolean hasVariables, byte flags, byte[] url) {
		Link link = new Link();
		link.url = string(url);
		link.hasVariables = hasVariables;
		links.addElement(link);
		return links.size() - 1;
	}

	int startLink(int card, int action, boolean unused, boolean hasVariables, byte flags, byte[] url) {
		return addLink(card, action, unused, hasVariables, flags, url);
	}

	/** A link that only holds a standalone image; it is not followed. */
	synchronized int addImageLink(int card, boolean image, byte flags, byte[] url) {
		int id = addLink(card, -1, false, false, flags, url);
		((Link) links.elementAt(id)).image = image;
		return id;
	}

	/** Negative sizes are provisional: the loaded image's size replaces them. */
	synchronized void addImage(byte[] src, int w, int h, boolean centered, int link, byte[] alt) {
		Item item = add(IMAGE);
		item.src = string(src);
		item.w = w;
		item.h = h;
		item.centered = centered;
		item.link = link;
		item.alt = string(alt);
		// An image whose source is already loaded gets its picture at once.
		setLoaded(item);
	}

	synchronized void addEmbed(String src) {
		int link = addLink(-1, -1, false, false, (byte) 1, StringUtils.toBytes(src));
		addText(src.toCharArray(), link, 0);
	}

	/** Gives every image of src its picture, once loaded; null keeps the boxes. */
	synchronized void setImage(String src, Image image) {
		// A failed load passes null. The alt boxes stay and nothing is marked for layout.
		if (image == null) {
			return;
		}
		loaded.put(src, image);
		for (int i = 0; i < items.size(); i++) {
			setLoaded((Item) items.elementAt(i));
		}
		dirty = true;
	}

	private void setLoaded(Item item) {
		Image image = item.src == null ? null : (Image) loaded.get(item.src);
		if (image != null && item.image == null && (item.type == IMAGE || item.kind == IMAGE_BUTTON)) {
			item.image = image;
			// Only sizes that are not positive are replaced. A positive width and height from the
			// page win over the picture's.
			if (item.w <= 0 || item.h <= 0) {
				item.w = image.getWidth();
				item.h = image.getHeight();
			}
		}
	}

	/** Drops the loaded pictures, keeping their boxes. */
	synchronized void freeImages() {
		loaded.clear();
		// Widths and heights taken from a picture stay, so boxes keep their size without it.
		for (int i = 0; i < items.size(); i++) {
			((Item) items.elementAt(i)).image = null;
		}
	}

	// Actions: an HTML form or a WML go, with its post fields and setvar variables.

	synchronized int addAction(byte[] url, byte[] enctype, byte[] charset, byte method, byte flags) {
		ElementState action = new ElementState();
		action.url = string(url);
		action.enctype = string(enctype);
		action.charset = string(charset);
		action.method = method;
		action.flags = flags;
		settings.actions.addElement(action);
		return settings.actions.size() - 1;
	}

	int beginForm(byte[] url, byte[] enctype, byte[] charset, byte method, byte flags) {
		return addAction(url, enctype, charset, method, flags);
	}

	synchronized int addGoAction(byte[] url, byte[] enctype, byte[] charset, byte method, byte flags, byte sendReferer) {
		int id = addAction(url, enctype, charset, method, flags);
		((ElementState) settings.actions.elementAt(id)).sendReferer = sendReferer == 1;
		return id;
	}

	synchronized void addPostField(byte[] name, byte[] value, int action, Object unused) {
		((ElementState) settings.actions.elementAt(action)).postFields.addElement(new String[] {string(name), string(value)});
	}

	int newCard() {
		// Cards are numbered from 0 in the order they are made.
		return cards++;
	}

	synchronized void endTemplate() {
		// Layout starts at this index and wraps round. With 10 items and templateEnd 3, the order
		// is 3 to 9, then 0, 1, 2.
		templateEnd = items.size();
	}

	// Controls.

	private Item control(int kind, byte[] name, int form, boolean disabled) {
		Item item = add(CONTROL);
		item.kind = kind;
		item.name = string(name);
		item.form = form;
		item.disabled = disabled;
		return item;
	}

	synchronized void addInput(byte[] name, String value, byte[] id, int size, int style, int maxLen, int kind, int form, int card, boolean unused, boolean disabled, int flags) {
		Item item = control(kind, name, form, disabled);
		item.value = item.initial = value == null ? "" : value;
		// A maxLen that is 0 or negative means 8192.
		item.maxLen = maxLen <= 0 ? 8192 : maxLen;
		item.flags = flags;
	}

	void addTextInput(byte[] name, byte[] value, byte[] id, int size, int style, int maxLen, int kind, int form, int card, boolean disabled) {
		addInput(name, string(value), id, size, style, maxLen, kind, form, card, false, disabled, 0);
	}

	synchronized void addCheckInput(byte[] name, byte[] value, int form, boolean checked, int kind, byte[] id, boolean unused, boolean disabled) {
		Item item = control(kind, name, form, disabled);
		item.value = string(value);
		item.checked = item.initialChecked = checked;
		// A checked radio turns off the earlier radios of its form and name, so the last one
		// checked wins.
		if (checked && kind == 3) {
			check(item);
		}
	}

	/** flag 6 a file, 62 a camera photo, 61 a file input that cannot be chosen. */
	synchronized void addFileInput(byte[] name, int form, byte[] id, byte[] value, int flag) {
		Item item = control(FILE, name, form, flag == 61);
		item.value = item.initial = string(value);
		item.flags = flag;
	}

	synchronized void addHiddenInput(byte[] name, byte[] value, int form, byte[] id) {
		control(HIDDEN, name, form, false).value = string(value);
	}

	/** A submit (4) or reset (5) button, or a WML do or anchor running action; disabled is {2}. */
	synchronized void addButton(byte[] name, byte[] label, byte[] unused, int action, int kind, byte[] disabled, byte[] id) {
		// Only a first byte of 2 marks the button disabled.
		Item item = control(kind, name, action, disabled != null && disabled.length > 0 && disabled[0] == 2);
		item.value = string(label);
		// An empty label falls back to a stock text: uiMessages[1] for reset, uiMessages[0]
		// otherwise.
		item.alt = StringUtils.isNotEmpty(item.value) ? item.value : WebClient.uiMessages[kind == 5 ? 1 : 0];
	}

	synchronized void addImageButton(int action, byte[] name, byte[] id, byte[] src, byte[] alt, int w, int h, boolean centered) {
		Item item = control(IMAGE_BUTTON, name, action, false);
		item.src = string(src);
		item.alt = string(alt);
		item.w = w;
		item.h = h;
		item.centered = centered;
		setLoaded(item);
	}

	void addImageInput(int form, byte[] name, byte[] id, byte[] src, byte[] alt, int w, int h, boolean centered) {
		addImageButton(form, name, id, src, alt, w, h, centered);
	}

	/** A select; with no option marked selected, option selectedIndex is. */
	synchronized void addSelect(byte[] name, byte[] value, boolean multiple, int card, int action, byte selectedIndex, Vector options, int width) {
		Item item = control(SELECT, name, action, false);
		item.multiple = multiple;
		item.options = options == null ? new Vector() : options;
		item.w = width;
		int count = item.options.size();
		item.selected = new boolean[count];
		boolean any = false;
		for (int i = 0; i < count; i++) {
			Object[] option = (Object[]) item.options.elementAt(i);
			// Only Boolean.TRUE in slot 2 marks an option selected. A String in that slot is its
			// onpick.
			any |= item.selected[i] = option.length > 2 && Boolean.TRUE.equals(option[2]);
		}
		// The fallback index applies only to a single select with no option marked. A multiple
		// select may start empty.
		if (!any && !multiple && selectedIndex >= 0 && selectedIndex < count) {
			item.selected[selectedIndex] = true;
		}
		item.initialSelected = new boolean[count];
		// The first selection is copied, so that reset can restore it later.
		System.arraycopy(item.selected, 0, item.initialSelected, 0, count);
	}

	void addSelect(byte[] name, byte[] value, boolean multiple, boolean unused, int form, int card, byte selectedIndex, Vector options, int width) {
		addSelect(name, value, multiple, card, form, selectedIndex, options, width);
	}

	static String optionLabel(Item select, int i) {
		Object label = ((Object[]) select.options.elementAt(i))[0];
		return label == null ? "" : label.toString();
	}

	/** An option's value; one with none sends its label. */
	static String optionValue(Item select, int i) {
		String value = string((byte[]) ((Object[]) select.options.elementAt(i))[1]);
		// A null or empty value falls back to the label.
		return StringUtils.isEmpty(value) ? optionLabel(select, i) : value;
	}

	/** A WML option's onpick address, or null. */
	static String optionPick(Item select, int i) {
		Object[] option = (Object[]) select.options.elementAt(i);
		return option.length > 2 && option[2] instanceof String && ((String) option[2]).length() > 0 ? (String) option[2] : null;
	}

	/** What a select shows and sends as one value: the selected options' values joined by ';'. */
	static String selectValue(Item select, boolean labels) {
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < select.selected.length; i++) {
			if (select.selected[i]) {
				// With options A and B selected and values "1" and "2", the shown text is "A, B"
				// and the sent value is "1;2".
				out.append(out.length() > 0 ? (labels ? ", " : ";") : "").append(labels ? optionLabel(select, i) : optionValue(select, i));
			}
		}
		return out.toString();
	}

	/** Turns radio on and the other radios of its form and name off. */
	synchronized void check(Item radio) {
		for (int i = 0; i < items.size(); i++) {
			Item item = (Item) items.elementAt(i);
			if (item.type == CONTROL && item.kind == 3 && item.form == radio.form && item.name.equals(radio.name)) {
				item.checked = item == radio;
			}
		}
		dirty = true;
	}

	/** Puts the first values of the form's controls back. */
	synchronized void reset(int form) {
		for (int i = 0; i < items.size(); i++) {
			Item item = (Item) items.elementAt(i);
			if (item.type == CONTROL && item.form == form) {
				if (item.kind != HIDDEN && item.initial != null) {
					item.value = item.initial;
				}
				item.checked = item.initialChecked;
				if (item.selected != null) {
					System.arraycopy(item.initialSelected, 0, item.selected, 0, item.selected.length);
				}
			}
		}
		dirty = true;
	}

	/**
	 * The names and values the form sends, in document order: its enabled, named controls; a
	 * checkbox or radio only when on, a select its selected options, a submit or image button
	 * only when it is the one pressed; a field named clientAction never.
	 */
	synchronized String[][] formFields(int form, Item pressed) {
		Vector names = new Vector();
		Vector values = new Vector();
		for (int i = 0; i < items.size(); i++) {
			Item item = (Item) items.elementAt(i);
			// Controls outside the form, disabled, unnamed or named clientAction are never sent.
			if (item.type != CONTROL || item.form != form || item.disabled || StringUtils.isEmpty(item.name) || "clientAction".equals(item.name)) {
				continue;
			}
			if (item.kind == SELECT) {
				for (int j = 0; j < item.selected.length; j++) {
					if (item.selected[j]) {
						names.addElement(item.name);
						values.addElement(optionValue(item, j));
					}
				}
			} else if (item.kind == IMAGE_BUTTON && item == pressed) {
				// An image button sends name.x and name.y, both 0.
				names.addElement(item.name + ".x");
				values.addElement("0");
				names.addElement(item.name + ".y");
				values.addElement("0");
			} else if ((item.kind == 2 || item.kind == 3) ? item.checked : item.kind == 4 ? item == pressed : item.kind != 5 && item.kind != IMAGE_BUTTON) {
				names.addElement(item.name);
				// A checkbox or radio with no value sends "on".
				values.addElement(StringUtils.isEmpty(item.value) ? (item.kind == 2 || item.kind == 3 ? "on" : "") : item.value);
			}
		}
		String[][] fields = new String[2][names.size()];
		names.copyInto(fields[0]);
		values.copyInto(fields[1]);
		return fields;
	}

	/** The WML variables the page's inputs and selects set: name to value. */
	synchronized Hashtable controlValues() {
		Hashtable values = new Hashtable();
		for (int i = 0; i < items.size(); i++) {
			Item item = (Item) items.elementAt(i);
			// Kinds 0 and 1 are text and password, and 18 is textarea.
			if (item.type == CONTROL && StringUtils.isNotEmpty(item.name) && (item.kind <= 1 || item.kind == 18 || item.kind == SELECT)) {
				values.put(item.name, item.kind == SELECT ? selectValue(item, false) : item.value);
			}
		}
		return values;
	}

	synchronized void changed() {
		dirty = true;
	}

	static String string(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		try {
			return new String(bytes, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			// Without UTF-8, the platform's default encoding is used.
			return new String(bytes);
		}
	}

	// Layout and drawing.

	static Font font(Item item) {
		// Only bold and italic reach the Font. Underline, bit 4, is drawn by paint.
		return Font.getFont(Font.FACE_SYSTEM, item.style & 3, item.size);
	}

	/** The size a control, image or rule takes. */
	private int[] box(Item item, int width) {
		Font font = font(item);
		int h = font.getHeight() + 4;
		if (item.type == IMAGE || item.kind == IMAGE_BUTTON) {
			// An image with no picture and a zero size gets a one-line box: the alt text's width
			// plus 4, or 12 with no alt. It never exceeds the width.
			if (item.image == null && (item.w == 0 || item.h == 0)) {
				int w = StringUtils.isNotEmpty(item.alt) ? font.stringWidth(item.alt) + 4 : 12;
				return new int[] {Math.min(w, width), font.getHeight()};
			}
			// Negative provisional sizes are drawn at their absolute value.
			return new int[] {Math.min(Math.abs(item.w), width), Math.abs(item.h)};
		}
		switch (item.kind) {
		case 2:
		case 3:
			return new int[] {h - 4, h - 4};
		case 4:
		case 5:
			return new int[] {Math.min(font.stringWidth(item.alt) + 10, width), h};
		case 18:
			return new int[] {width, h * 3 - 8};
		case SELECT:
			return new int[] {Math.min(Math.max(item.w, 40), width), h};
		case HIDDEN:
			return new int[] {0, 0};
		default:
			// Text inputs take two thirds of the width.
			return new int[] {Math.min(width * 2 / 3, width), h};
		}
	}

	private Object focusKey(Item item) {
		if (item.type == CONTROL) {
			return item.kind == HIDDEN ? null : item;
		}
		if (item.link < 0 || item.link >= links.size()) {
			return null;
		}
		Link link = (Link) links.elementAt(item.link);
		// Image-only links and links with no address are not focusable.
		return link.image || StringUtils.isEmpty(link.url) ? null : new Integer(item.link);
	}

	private void fragment(int index, Item item, int offset, int length, int w, int h) {
		fragments.addElement(new int[] {index, offset, length, x, y, w, h});
		// The first fragment of a line sets that line's alignment and background.
		if (x == 0 || fragments.size() - 1 == lineStart) {
			lineAlign = item.align == 1 || item.centered ? 1 : 0;
			lineBackground = item.bg;
		}
		x += w;
		lineHeight = Math.max(lineHeight, h);
	}

	private void endLine(int width, int emptyHeight) {
		// Centring shifts the whole line by half the space left. With width 200 and 150 used, it
		// shifts by 25.
		if (lineAlign == 1 && x < width) {
			for (int i = lineStart; i < fragments.size(); i++) {
				((int[]) fragments.elementAt(i))[3] += (width - x) / 2;
			}
		}
		// An empty line is emptyHeight tall. A break gives it one font height, and anything else
		// gives 0.
		int h = lineHeight == 0 ? emptyHeight : lineHeight;
		// A background of 0 draws no band.
		if (lineBackground != 0 && h > 0) {
			lineBackgrounds.addElement(new int[] {y, h, lineBackground});
		}
		y += h;
		x = 0;
		lineHeight = 0;
		lineStart = fragments.size();
		lineAlign = 0;
		lineBackground = 0;
	}

	/** Lays the page out in width, when it changed since the last layout. */
	synchronized void layout(int width) {
		// Layout is redone only after a change or at a new width.
		if (!dirty && width == layoutWidth) {
			return;
		}
		dirty = false;
		layoutWidth = width;
		fragments = new Vector();
		lineBackgrounds = new Vector();
		focusables = new Vector();
		focusRects = new Hashtable();
		anchors = new Hashtable();
		x = y = lineHeight = lineStart = lineAlign = lineBackground = 0;
		int count = items.size();
		for (int n = 0; n < count; n++) {
			int index = (n + templateEnd) % count;
			Item item = (Item) items.elementAt(index);
			Font font = font(item);
			if (item.type == TEXT) {
				char[] chars = item.chars;
				int offset = 0;
				while (offset < chars.length) {
					// Spaces at the start of a line are skipped.
					if (x == 0 && chars[offset] == ' ') {
						offset++;
						continue;
					}
					int fit = StringUtils.fitChars(font, chars, offset, chars.length - offset, width - x);
					boolean broken = offset + fit < chars.length;
					// On a line that already holds something, a run that would break inside a
					// word, or that fits nothing, moves to the next line. At a line start a word
					// may break anywhere.
					if (x > 0 && (fit == 0 || (broken && chars[offset + fit - 1] != ' '))) {
						endLine(width, 0);
						continue;
					}
					// At least one character is placed, so a character wider than the line still
					// moves forward.
					fit = Math.max(fit, 1);
					fragment(index, item, offset, fit, font.charsWidth(chars, offset, fit), font.getHeight());
					offset += fit;
					if (offset < chars.length) {
						endLine(width, 0);
					}
				}
			} else if (item.type == BREAK) {
				endLine(width, font.getHeight());
			} else if (item.type == BLOCK || item.type == RULE) {
				if (x > 0) {
					endLine(width, 0);
				}
				if (item.type == RULE) {
					fragment(index, item, 0, 0, width, item.h + 2);
					endLine(width, 0);
				}
			} else if (item.type == CELL) {
				// Cells after the first on a line are 6 px apart.
				x += x > 0 ? 6 : 0;
			} else if (item.type == ANCHOR) {
				// An anchor records the y of the current line.
				anchors.put(item.name, new Integer(y));
			} else {
				int[] box = box(item, width);
				if (box[0] == 0) {
					// Zero-width boxes, such as hidden inputs, take no place.
					continue;
				}
				if (x > 0 && x + box[0] > width) {
					endLine(width, 0);
				}
				fragment(index, item, 0, 0, box[0], box[1]);
				// A 2 px gap follows every box.
				x += 2;
			}
		}
		if (x > 0) {
			endLine(width, 0);
		}
		height = y;
		// A link or control split over several fragments gets one rectangle that covers them all,
		// so a link wrapped onto two lines spans both. focusables follow the order of first
		// fragments.
		for (int i = 0; i < fragments.size(); i++) {
			int[] f = (int[]) fragments.elementAt(i);
			Object key = focusKey((Item) items.elementAt(f[0]));
			if (key != null) {
				int[] rect = (int[]) focusRects.get(key);
				if (rect == null) {
					focusables.addElement(key);
					focusRects.put(key, new int[] {f[3], f[4], f[3] + f[5], f[4] + f[6]});
				} else {
					rect[0] = Math.min(rect[0], f[3]);
					rect[1] = Math.min(rect[1], f[4]);
					rect[2] = Math.max(rect[2], f[3] + f[5]);
					rect[3] = Math.max(rect[3], f[4] + f[6]);
				}
			}
		}
	}

	/** The focusable that holds item index, or null. */
	synchronized Object focusAt(int index) {
		return index >= 0 && index < items.size() ? focusKey((Item) items.elementAt(index)) : null;
	}

	/** Paints the laid-out page, its top at screen y top, scrolled by scrollY. */
	synchronized void paint(DrawContext gc, int left, int top, int scrollY, int viewHeight, Object focus) {
		Graphics g = gc.graphics;
		for (int i = 0; i < lineBackgrounds.size(); i++) {
			int[] b = (int[]) lineBackgrounds.elementAt(i);
			g.setColor(b[2]);
			g.fillRect(0, top + b[0] - scrollY, layoutWidth + 2 * left, b[1]);
		}
		for (int i = 0; i < fragments.size(); i++) {
			int[] f = (int[]) fragments.elementAt(i);
			int fy = top + f[4] - scrollY;
			// Fragments wholly outside the view are skipped.
			if (fy + f[6] < top || fy > top + viewHeight) {
				continue;
			}
			Item item = (Item) items.elementAt(f[0]);
			int fx = left + f[3];
			Object key = focusKey(item);
			boolean link = key instanceof Integer;
			g.setFont(font(item));
			if (item.type == TEXT) {
				// An explicit colour wins. Links default to LINK_COLOR and other text to black.
				g.setColor(item.color != -1 ? item.color : link ? LINK_COLOR : 0);
				g.drawChars(item.chars, f[1], f[2], fx, fy, Graphics.TOP | Graphics.LEFT);
				if (link || (item.style & 4) != 0) {
					g.drawLine(fx, fy + f[6] - 1, fx + f[5] - 1, fy + f[6] - 1);
				}
			} else if (item.type == RULE) {
				g.setColor(item.color);
				// Dashed and dotted rules (flags 2 and up) draw 3 px segments every 6 px. A solid
				// rule is one fill.
				for (int x = 0; x < f[5]; x += item.flags >= 2 ? 6 : f[5]) {
					g.fillRect(left + x, fy + 1, item.flags >= 2 ? 3 : f[5], item.h);
				}
			} else {
				paintBox(g, item, fx, fy, f[5], f[6]);
			}
			if (focus != null && focus.equals(key)) {
				g.setColor(FOCUS_COLOR);
				g.drawRect(fx - 1, fy - 1, f[5] + 1, f[6] + 1);
			}
		}
	}

	private void paintBox(Graphics g, Item item, int x, int y, int w, int h) {
		if (item.image != null) {
			g.drawImage(item.image, x, y, Graphics.TOP | Graphics.LEFT);
			return;
		}
		String text;
		// Images go to the default branch and show their alt text inside a frame.
		switch (item.type == IMAGE ? IMAGE_BUTTON : item.kind) {
		case 2:
		case 3:
			g.setColor(0xFFFFFF);
			g.fillRect(x, y, w, h);
			g.setColor(item.disabled ? 0x999999 : 0);
			if (item.kind == 2) {
				g.drawRect(x, y, w - 1, h - 1);
			} else {
				g.drawArc(x, y, w - 1, h - 1, 0, 360);
			}
			if (item.checked) {
				g.fillRect(x + 3, y + 3, w - 6, h - 6);
			}
			return;
		case 4:
		case 5:
			g.setColor(0xDDDDDD);
			g.fillRect(x, y, w, h);
			text = item.alt;
			break;
		case SELECT:
			text = selectValue(item, true) + " \u25bc";
			break;
		case FILE:
			text = StringUtils.isNotEmpty(item.value) ? item.value : WebClient.uiMessages[51];
			break;
		case 0:
		case 1:
		case 18:
			text = item.value;
			if (item.kind == 1) {
				char[] mask = new char[text.length()];
				for (int i = 0; i < mask.length; i++) {
					mask[i] = '*';
				}
				text = new String(mask);
			}
			break;
		default:
			text = item.alt;
		}
		g.setColor(item.disabled ? 0x999999 : 0x666666);
		g.drawRect(x, y, w - 1, h - 1);
		if (text != null) {
			// The clip is saved and restored, so the narrowed clip for this text does not cut the
			// fragments painted after it.
			int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
			g.clipRect(x + 1, y + 1, w - 2, h - 2);
			g.setColor(item.disabled ? 0x999999 : 0);
			g.drawString(text, item.kind == 4 || item.kind == 5 ? x + 5 : x + 2, y + 2, Graphics.TOP | Graphics.LEFT);
			g.setClip(clipX, clipY, clipW, clipH);
		}
	}
}
