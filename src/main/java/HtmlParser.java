import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

public final class HtmlParser {
    public HtmlTokenizerBase tokenizer;
    private BrowserContext context;
    private RepaintHandler repaintHandler;
    private RenderSettings settings;
    CanvasWriter canvas;
    public ResourceLoader resourceLoader;
    public ResourceLoader scriptLoader;
    public int bestPosition;
    private int minHeadingLevel;
    boolean finished;
    private boolean inSelect;
    private String selectName;
    private boolean selectMultiple;
    private Vector selectOptions;
    private boolean inOption;
    private String optionLabel;
    private String optionValue;
    private boolean optionSelected;
    private int anchorIndex;
    private StringBuffer pendingText;
    String baseUrl;
    private int formId;
    private boolean inTextarea;
    private String textareaText;
    private String textareaName;
    private boolean firstPaint;
    private int paintCounter;
    private boolean inTitle;
    private boolean inStyle;
    private boolean inScript;
    private boolean inList;
    private boolean orderedList;
    private int listItemNumber;
    private boolean pendingBullet;
    private boolean inTable;
    private boolean inCell;
    private String baseHref;
    public Vector refreshUrls;
    public FormHandler inputHandler;
    private Hashtable cssRules;
    private int textAlign;
    private int backgroundColor;
    private int fontColor;
    private int fontSize;
    private int[][] borderWidths;
    private int styleFlagsSet;
    private int backgroundFlagsSet;
    private Stack tagStack;

    private Stack idStack;
    private Stack classStack;

    private byte ucadCount;
    public HtmlParser(BrowserContext context, ResourceLoader resourceLoader, RenderSettings settings, RepaintHandler repaintHandler, CanvasWriter canvas) {
        this.tokenizer = null;
        this.context = null;
        this.repaintHandler = null;
        this.settings = null;
        this.canvas = null;
        this.resourceLoader = null;
        this.scriptLoader = null;
        this.bestPosition = -1;
        this.minHeadingLevel = 999;
        this.finished = false;
        this.inSelect = true;
        this.selectName = null;
        this.selectMultiple = false;
        this.selectOptions = null;
        this.inOption = false;
        this.optionLabel = null;
        this.optionValue = null;
        this.optionSelected = false;
        this.anchorIndex = -1;
        this.pendingText = new StringBuffer();
        this.formId = -1;
        this.inTextarea = false;
        this.textareaText = null;
        this.textareaName = null;
        this.firstPaint = true;
        this.paintCounter = 0;
        this.inTitle = false;
        this.inStyle = false;
        this.inScript = false;
        this.inList = false;
        this.orderedList = false;
        this.listItemNumber = 1;
        this.pendingBullet = false;
        this.inTable = false;
        this.inCell = false;
        this.baseHref = "";
        this.refreshUrls = null;
        this.inputHandler = null;
        this.cssRules = null;
        this.textAlign = 0;
        this.backgroundColor = -1;
        this.fontColor = -1577058305;
        this.fontSize = 0;
        this.borderWidths = new int[][]{{-1, -1, -1}, {-1, -1, -1}};
        this.styleFlagsSet = 0;
        this.backgroundFlagsSet = 0;
        this.tagStack = new Stack();
        this.idStack = new Stack();
        this.classStack = new Stack();
        this.ucadCount = 0;
        this.textBuffer = new StringBuffer();
        this.context = context;
        this.resourceLoader = resourceLoader;
        this.settings = settings;
        this.repaintHandler = repaintHandler;
        this.canvas = canvas;
        this.fontSize = StringUtils.toVector(this.context.font).getSize();
    }

    /**
     * Drives nested parsing: when the tokenizer still has input it recurses into parseTokens so
     * child elements are handled before the caller restores its style; the nested call returns at
     * an end-tag token.
     */
    private void yieldIfNeeded() {
        if (this.tokenizer.isDone()) {
            this.tokenizer.advance();
        } else {
            this.tokenizer.advance();
            this.parseTokens();
        }
    }

    private StringBuffer textBuffer = new StringBuffer();

    /**
     * Main token loop. Type 1 is end of input, 2 a start tag, 3 an end tag that ends this nesting
     * level, 4 and 6 text, 9 a UCAD marker, 998 a token to skip. Text is gathered in textBuffer
     * and flushed before each tag so it is rendered with the style in force before that tag.
     */
    final void parseTokens() {
        boolean done = false;
        StringBuffer buffer = this.textBuffer;
        // textBuffer is shared between nested calls; clearing it on entry is safe only because
        // callers flush it before any tag triggers recursion.
        buffer.setLength(0);

        do {
            try {
                // Stopping the loader ends parsing at the next token without marking the document
                // finished.
                if (this.resourceLoader != null && !this.resourceLoader.isRunning()) {
                    return;
                }

                int tokenType = this.tokenizer.nextType();
                String tag;
                switch(tokenType) {
                    case 1:
                        done = true;
                        this.finished = true;
                        break;
                    case 2:
                        if (buffer != null && buffer.length() > 0) {
                            this.appendText(buffer.toString());
                            buffer.setLength(0);
                        }

                        tag = this.tokenizer.tagName().toLowerCase();
                        String tagLow = tag;
                        HtmlParser self = this;
                        boolean handled = false;
                        // Inside a script only a script tag is acted on; all other tags are passed
                        // over so script text is not rendered as markup.
                        if (!self.inScript || "script".equals(tagLow)) {
                            int count;
                            int i;
                            String action;
                            String method;
                            String charset;
                            String enctype;
                            if ("form".equals(tagLow)) {
                                action = "";
                                method = "";
                                charset = "";
                                enctype = "";
                                count = self.tokenizer.attributeCount();

                                for(i = 0; i < count; ++i) {
                                    String attrName = self.tokenizer.attributeName(i);
                                    String attrValue = self.tokenizer.attributeValue(i);
                                    if ("action".equals(attrName)) {
                                        action = UrlUtils.resolve(self.baseUrl, self.tokenizer.attributeValue(i));
                                    } else if ("method".equals(attrName)) {
                                        method = self.tokenizer.attributeValue(i);
                                    } else if ("charset".equals(attrName)) {
                                        charset = self.tokenizer.attributeValue(i);
                                    } else if ("enctype".equals(attrName)) {
                                        enctype = self.tokenizer.attributeValue(i);
                                    }
                                }

                                boolean isPost = "post".equals(method.toLowerCase());
                                // The method comparison is case insensitive; any value other than
                                // "post", including an empty one, gives 0.
                                self.formId = self.canvas.beginForm(StringUtils.toBytes(action), StringUtils.toBytes(enctype), StringUtils.toBytes(charset), (byte)(isPost ? 1 : 0), (byte)1);
                            } else if ("input".equals(tagLow)) {
                                self.handleInput();
                            } else if ("br".equals(tagLow)) {
                                self.canvas.newLine();
                            } else {
                                int h;
                                if ("a".equals(tagLow)) {
                                    action = "";
                                    method = null;
                                    charset = null;
                                    h = self.tokenizer.attributeCount();

                                    for(i = 0; i < h; ++i) {
                                        enctype = self.tokenizer.attributeName(i);
                                        if ("href".equals(enctype)) {
                                            action = UrlUtils.resolve(self.baseUrl, self.tokenizer.attributeValue(i));
                                        } else if ("name".equals(enctype)) {
                                            method = self.tokenizer.attributeValue(i);
                                        } else if ("id".equals(enctype)) {
                                            charset = self.tokenizer.attributeValue(i);
                                        }
                                    }

                                    // id takes priority over name when both are present on an
                                    // anchor.
                                    if (StringUtils.isNotEmpty(charset)) {
                                        self.canvas.setAnchorName(charset);
                                    } else if (StringUtils.isNotEmpty(method)) {
                                        self.canvas.setAnchorName(method);
                                    }

                                    // action starts as "" so this branch runs even without href,
                                    // and an empty link target is started in that case.
                                    if (action != null) {
                                        self.flushPendingText();
                                        self.anchorIndex = self.canvas.startLink(-1, -1, false, false, (byte)1, StringUtils.toBytes(action));
                                    }

                                    self.openInline("a");
                                    handled = true;
                                } else if ("img".equals(tagLow)) {
                                    self.handleImg();
                                } else if ("font".equals(tagLow)) {
                                    count = self.tokenizer.attributeCount();
                                    method = null;
                                    charset = null;

                                    for(h = 0; h < count; ++h) {
                                        String attrName = self.tokenizer.attributeName(h);
                                        if ("color".equals(attrName)) {
                                            method = self.tokenizer.attributeValue(h);
                                        }

                                        if ("size".equals(attrName)) {
                                            charset = self.tokenizer.attributeValue(h);
                                        }
                                    }

                                    int fontColor = self.fontColor;
                                    if (StringUtils.isNotEmpty(method)) {
                                        int c = CssParser.parseColor(method);
                                        if (c != -1) {
                                            fontColor = c;
                                        }
                                    }

                                    self.canvas.setFontColor(fontColor);
                                    int size = 1;
                                    if (StringUtils.isNotEmpty(charset)) {
                                        size = StringUtils.parseInt(charset);
                                    }

                                    // Sizes above 4 give 16 px, everything else including the
                                    // default of 1 gives 8 px.
                                    int fontPx = size > 4 ? 16 : 8;
                                    self.canvas.setFontSize(fontPx);
                                } else if ("select".equals(tagLow)) {
                                    count = self.tokenizer.attributeCount();
                                    self.inSelect = true;
                                    // A select with no attributes is given the name "emptyName"
                                    // and keeps the previous multiple setting.
                                    if (count <= 0) {
                                        self.selectName = "emptyName";
                                    } else {
                                        String selName = "";
                                        boolean multiple = false;

                                        for(h = 0; h < count; ++h) {
                                            enctype = self.tokenizer.attributeName(h);
                                            if ("name".equals(enctype)) {
                                                selName = self.tokenizer.attributeValue(h);
                                            } else if ("multiple".equals(enctype)) {
                                                String mval = self.tokenizer.attributeValue(h);
                                                if (mval != null) {
                                                    String m = mval.toLowerCase();
                                                    // A multiple attribute counts only when
                                                    // absent-valued, "true" or "multiple", in any case.
                                                    multiple = "true".equals(m) || "multiple".equals(m);
                                                } else {
                                                    multiple = true;
                                                }
                                            }
                                        }

                                        if (selName == null) {
                                            selName = "";
                                        }

                                        self.selectName = selName;
                                        self.selectMultiple = multiple;
                                    }
                                } else if ("option".equals(tagLow)) {
                                    count = self.tokenizer.attributeCount();
                                    method = "";
                                    self.inOption = true;
                                    boolean selected = false;

                                    for(h = 0; h < count; ++h) {
                                        enctype = self.tokenizer.attributeName(h);
                                        String val = self.tokenizer.attributeValue(h);
                                        if ("value".equals(enctype)) {
                                            method = val;
                                        } else if ("selected".equals(enctype)) {
                                            selected = true;
                                        }
                                    }

                                    self.optionValue = method;
                                    self.optionSelected = selected;
                                } else if ("title".equals(tagLow)) {
                                    self.inTitle = true;
                                } else if ("style".equals(tagLow)) {
                                    self.inStyle = true;
                                } else if ("script".equals(tagLow)) {
                                    self.inScript = true;
                                } else if ("hr".equals(tagLow)) {
                                    self.handleHr();
                                } else if (!"big".equals(tagLow) && !"small".equals(tagLow)) {
                                    if (!"b".equals(tagLow) && !"strong".equals(tagLow)) {
                                        if (!"i".equals(tagLow) && !"italic".equals(tagLow) && !"u".equals(tagLow)) {
                                            if ("p".equals(tagLow)) {
                                                self.openBlock("p");
                                                handled = true;
                                            } else if ("div".equals(tagLow)) {
                                                self.openBlock("div");
                                                handled = true;
                                            } else if ("span".equals(tagLow)) {
                                                self.openInline("span");
                                                handled = true;
                                            } else if ("base".equals(tagLow)) {
                                                count = self.tokenizer.attributeCount();

                                                for(h = 0; h < count; ++h) {
                                                    enctype = self.tokenizer.attributeName(h);
                                                    String valx = self.tokenizer.attributeValue(h);
                                                    if ("href".equals(enctype)) {
                                                        if (valx == null || valx.length() == 0) {
                                                            valx = "";
                                                        }

                                                        self.baseHref = valx;
                                                    }
                                                }
                                            } else if ("meta".equals(tagLow)) {
                                                self.handleMeta();
                                            } else if ("textarea".equals(tagLow)) {
                                                self.handleTextarea();
                                            } else if ("ucf".equals(tagLow)) {
                                                self.handleButton();
                                            } else if (!"h1".equals(tagLow) && !"h2".equals(tagLow) && !"h3".equals(tagLow) && !"h4".equals(tagLow) && !"h5".equals(tagLow) && !"h6".equals(tagLow)) {
                                                if ("link".equals(tagLow)) {
                                                    self.handleLink();
                                                } else if ("li".equals(tagLow)) {
                                                    self.pendingBullet = true;
                                                } else if ("ul".equals(tagLow)) {
                                                    self.inList = true;
                                                    self.orderedList = false;
                                                    self.canvas.newLine();
                                                } else if ("ol".equals(tagLow)) {
                                                    self.startOrderedList();
                                                } else if ("table".equals(tagLow)) {
                                                    if (BrowserContext.supportsTables()) {
                                                        self.inTable = true;
                                                        self.inCell = false;
                                                        self.canvas.startTable();
                                                    }
                                                } else if ("tr".equals(tagLow)) {
                                                    self.canvas.startRow();
                                                } else if (!"td".equals(tagLow) && !"th".equals(tagLow)) {
                                                    if ("body".equals(tagLow)) {
                                                        self.openBlock("body");
                                                        handled = true;
                                                    } else if ("embed".equals(tagLow)) {
                                                        self.handleEmbed();
                                                    }
                                                } else {
                                                    self.inCell = true;
                                                    self.canvas.startCell();
                                                    if ("th".equals(tagLow)) {
                                                        self.insertNewline();
                                                    }
                                                }
                                            } else {
                                                self.openBlock(tagLow);
                                                handled = true;
                                            }
                                        }
                                    } else {
                                        self.insertNewline();
                                    }
                                }
                            }
                        }

                        // Tags not opened through openBlock or openInline are closed right away,
                        // after any nested content is parsed, so their close handling runs once
                        // here.
                        if (!handled) {
                            this.yieldIfNeeded();
                            this.closeTag(tag);
                        }

                        // Mode 3 is set before advancing past the tag; finished means the end of
                        // input was already reached during recursion.
                        if (!this.finished) {
                            this.tokenizer.setMode(3);
                            this.tokenizer.advance();
                        }
                        break;
                    case 3:
                        if (buffer != null && buffer.length() > 0) {
                            this.appendText(buffer.toString());
                            buffer.setLength(0);
                        }

                        done = true;
                        break;
                    default:
                        String text = this.tokenizer.text();
                        // Both null and empty text are skipped; the tokenizer is advanced either
                        // way so the loop keeps moving.
                        if (text != null && text.length() > 0 && text != null && text.length() > 0) {
                            if (tokenType == 4 || tokenType == 6 && this.tokenizer.tagName() != null) {
                                if (buffer == null) {
                                    buffer = new StringBuffer();
                                }

                                buffer.append(text);
                            } else if (tokenType == 9) {
                                this.handleUcad(text);
                            }
                        }

                        this.tokenizer.advance();
                        break;
                    case 998:
                        this.tokenizer.advance();
                }
            } catch (OutOfMemoryError e) {
                if (this.context != null) {
                    this.context.onOutOfMemory();
                }
            }
        } while(!done && !this.finished);

    }

    private void appendText(String text) {
        if (text != null && text.length() != 0) {
            // Text inside a table but outside a cell is dropped.
            if (!this.inTable || this.inCell) {
                if (this.inStyle) {
                    this.parseStyleSheet(text);
                } else if (this.inTitle) {
                    this.canvas.addTitle(StringUtils.toBytes(text));
                } else if (!this.inScript) {
                    if (this.inOption) {
                        this.optionLabel = text;
                    } else if (this.inTextarea) {
                        this.textareaText = text;
                    } else {
                        // The list marker is added to the first text after an li, then cleared so
                        // the rest of the item has none; ordered items use the counter, such as
                        // "3.".
                        if (this.inList && this.pendingBullet) {
                            if (this.orderedList) {
                                text = (new StringBuffer()).append(this.listItemNumber).append(".").append(text).toString();
                            } else {
                                text = (new StringBuffer()).append("\u25c7").append(text).toString();
                            }

                            this.pendingBullet = false;
                        }

                        // While a link is open its text is held in pendingText and written by
                        // flushPendingText when the anchor closes.
                        if (this.anchorIndex != -1) {
                            this.pendingText.append(text);
                        } else {
                            this.canvas.writeChars(text.toCharArray(), this.anchorIndex, this.inTable ? 0 : this.textAlign);
                        }

                        this.yieldIfNeededTimer();
                    }
                }
            }
        }
    }

    /**
     * Writes buffered link text. Text passing the number check updates bestPosition when its
     * heading level is the smallest so far; ties also update, so the last of equal level wins.
     */
    private final void flushPendingText() {
        if (this.pendingText.length() > 0) {
            char[] chars = StringUtils.toCharArray(this.pendingText);
            this.canvas.writeChars(chars, this.anchorIndex, this.inTable ? 0 : this.textAlign);
            String asStr = new String(chars);
            if (StringUtils.isNumber(asStr)) {
                int hl = StringUtils.headingLevel(asStr);
                if (hl <= this.minHeadingLevel) {
                    this.minHeadingLevel = hl;
                    this.bestPosition = this.settings.position;
                }
            }

            this.pendingText.setLength(0);
        }

    }

    private void yieldIfNeededTimer() {
        if (this.resourceLoader == null || !this.resourceLoader.isStopped()) {
            // Repaints every 32nd call once more than 1000 ms have passed since the last paint, or
            // once on the first paint when enough canvas items are pending.
            if (System.currentTimeMillis() - BrowserContext.lastPaintTime > 1000L && ++this.paintCounter % 32 == 0 || this.firstPaint && this.canvas.pendingCount > this.settings.flushThreshold) {
                if (this.firstPaint) {
                    this.firstPaint = false;
                }

                this.repaintHandler.requestRepaint();
            }

        }
    }

    /**
     * Ends the effect of a tag. While inside a script, every close except script is ignored,
     * matching the start-tag rule.
     */
    private void closeTag(String tag) {
        if (this.inScript && !"script".equals(tag)) {
            return;
        }

        HtmlParser self;
        if ("form".equals(tag)) {
            self = this;
            self.formId = -1;
            self.canvas.newLine();
        } else if (!"a".equals(tag)) {
            if ("font".equals(tag)) {
                self = this;
                self.canvas.resetFont();
                self.canvas.endInline();
            } else if ("select".equals(tag)) {
                self = this;
                // inSelect starts true, so a select end without a start tag still adds a control,
                // using whatever options have been collected.
                if (self.inSelect) {
                    self.inSelect = false;
                    byte[] nameBytes = StringUtils.toBytes(self.selectName);
                    self.canvas.addSelect(nameBytes, nameBytes, self.selectMultiple, false,
                            self.formId, -1, (byte)0, self.selectOptions, self.settings.maxWidth >> 1);

                    self.selectOptions = null;
                }
            } else if ("option".equals(tag)) {
                self = this;
                if (self.selectOptions == null) {
                    self.selectOptions = new Vector();
                }

                // Each option is stored as label, value bytes and selected flag, in that order,
                // for addSelect.
                Object[] opt = new Object[]{self.optionLabel, StringUtils.toBytes(self.optionValue),
                        new Boolean(self.optionSelected)};
                self.selectOptions.addElement(opt);
                self.inOption = false;
                self.optionValue = null;
                self.optionLabel = null;
            } else if ("title".equals(tag)) {
                this.inTitle = false;
            } else if ("style".equals(tag)) {
                this.inStyle = false;
            } else if ("script".equals(tag)) {
                this.inScript = false;
            } else if (!"big".equals(tag) && !"small".equals(tag)) {
                if (!"b".equals(tag) && !"strong".equals(tag)) {
                    if (!"i".equals(tag) && !"em".equals(tag) && !"u".equals(tag)) {
                        if (!"p".equals(tag) && !"div".equals(tag)) {
                            if (!"span".equals(tag)) {
                                if ("textarea".equals(tag)) {
                                    self = this;
                                    byte[] nameBytes = StringUtils.toBytes(self.textareaName);
                                    byte[] valueBytes = StringUtils.toBytes(self.textareaText);
                                    if (nameBytes == null) {
                                        nameBytes = new byte[0];
                                    }

                                    // The control is added only if a textarea start was seen; the
                                    // fields are cleared either way.
                                    if (self.inTextarea) {
                                        self.canvas.addTextInput(nameBytes, valueBytes, nameBytes, 0, 0, -1, 18, self.formId, -1, false);
                                    }

                                    self.inTextarea = false;
                                    self.textareaText = null;
                                    self.textareaName = null;
                                } else if (!"h1".equals(tag) && !"h2".equals(tag) && !"h3".equals(tag) && !"h4".equals(tag) && !"h5".equals(tag) && !"h6".equals(tag)) {
                                    if ("li".equals(tag)) {
                                        self = this;
                                        // Only ordered lists advance the counter; each li still
                                        // ends its line.
                                        if (self.orderedList) {
                                            ++self.listItemNumber;
                                        }

                                        self.canvas.newLine();
                                    } else if ("ul".equals(tag)) {
                                        this.inList = false;
                                    } else if ("ol".equals(tag)) {
                                        this.inList = false;
                                    } else if ("table".equals(tag)) {
                                        this.inTable = false;
                                        this.canvas.endTable();
                                    } else if (!"tr".equals(tag)) {
                                        if ("td".equals(tag) || "th".equals(tag)) {
                                            if ("th".equals(tag)) {
                                                this.canvas.endInline();
                                            }

                                            this.inCell = false;
                                            this.canvas.endCell();
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    this.canvas.endInline();
                }
            }
        }
    }

    /**
     * Handles "ucf" tags: the type attribute is passed to the input handler as the name, with the
     * value attribute, and nothing happens without a type.
     */
    private void handleButton() {
        String name = null;
        String value = null;
        int attrCount = this.tokenizer.attributeCount();

        for(int i = 0; i < attrCount; ++i) {
            String attrName = this.tokenizer.attributeName(i);
            String attrValue = this.tokenizer.attributeValue(i);
            if ("type".equals(attrName)) {
                name = attrValue;
            }

            if ("value".equals(attrName)) {
                value = attrValue;
            }
        }

        if (name != null) {
            this.inputHandler.onInput(name, value);
        }

    }

    private final void handleTextarea() {
        String name = null;
        int attrCount = this.tokenizer.attributeCount();

        for(int i = 0; i < attrCount; ++i) {
            String attrName = this.tokenizer.attributeName(i);
            String attrValue = this.tokenizer.attributeValue(i);
            if ("name".equals(attrName)) {
                name = attrValue;
            }
        }

        this.inTextarea = true;
        this.textareaName = name;
    }

    private void handleMeta() {
        String httpEquiv = null;
        String content = null;
        int attrCount = this.tokenizer.attributeCount();

        for(int i = 0; i < attrCount; ++i) {
            String attrName = this.tokenizer.attributeName(i);
            String attrValue = this.tokenizer.attributeValue(i);
            if ("http-equiv".equals(attrName)) {
                httpEquiv = attrValue;
            } else if ("content".equals(attrName)) {
                content = attrValue;
            }
        }

        // A refresh entry is stored as "http-equiv|delay;url". A missing delay becomes "0" and a
        // missing url the loader's base url; for example content "5; url=next.html" gives delay
        // "5" and url next.html resolved against the base.
        if (StringUtils.isNotEmpty(httpEquiv) && "refresh".equals(httpEquiv.toLowerCase())) {
            HtmlParser self = this;
            if (self.refreshUrls == null) {
                self.refreshUrls = new Vector();
            }

            try {
                String delay = null;
                String url = null;
                if (StringUtils.isNotEmpty(content)) {
                    int i = 0;
                    int len = content.length();

                    // Leading spaces are skipped, then the delay runs up to a comma, semicolon or
                    // space.
                    for(; i != len && content.charAt(i) == ' '; ++i) {
                    }

                    while(i != len && content.charAt(i) != ',' && content.charAt(i) != ';' && content.charAt(i) != ' ') {
                        ++i;
                    }

                    if (i == len) {
                        delay = content.trim();
                    } else {
                        delay = content.substring(0, i).trim();
                        ++i;

                        for(; i != len && content.charAt(i) == ' '; ++i) {
                        }

                        int start = i;
                        int urlIndex;
                        if ((urlIndex = content.indexOf("url", i)) == -1) {
                            urlIndex = content.indexOf("URL", i);
                        }

                        // skip an optional "url =" prefix before the target
                        if (urlIndex == start) {
                            start += 3;

                            for(; start != len && content.charAt(start) == ' '; ++start) {
                            }

                            // When "url" has no "=" after it, parsing restarts at the text after
                            // the separator.
                            if (start != len && content.charAt(start) == '=') {
                                ++start;

                                for(; start != len && content.charAt(start) == ' '; ++start) {
                                }
                            } else {
                                start = i;
                            }
                        }

                        int end = len;
                        // For a quoted target, end is moved back to the last matching quote; if
                        // none is found end meets start and is reset to the full length below.
                        if (start < len && (content.charAt(start) == '"' || content.charAt(start) == '\'')) {
                            char quote = content.charAt(start);
                            ++start;

                            do {
                                if (end <= start) {
                                    break;
                                }

                                --end;
                            } while (content.charAt(end) != quote);
                        }

                        if (end == start) {
                            end = len;
                        }

                        if (start < len) {
                            url = content.substring(start, end).trim();
                            url = UrlUtils.resolve(self.resourceLoader.baseUrl, url);
                        }
                    }
                }

                String entry = StringUtils.join(StringUtils.isEmpty(delay) ? "0" : delay, ";", StringUtils.isEmpty(url) ? self.resourceLoader.baseUrl : url);
                self.refreshUrls.addElement(StringUtils.join(httpEquiv, "|", entry));
            } catch (Exception e) {
            }
        } else if (StringUtils.isNotEmpty(httpEquiv) && "content-type".equals(httpEquiv.toLowerCase()) && content != null && StringUtils.isEmpty(this.tokenizer.charset)) {
            String[] contentTypeParts = StringUtils.splitContentType(content);
            if (StringUtils.isEmpty(contentTypeParts[1])) {
                return;
            }

            if ("gb2312".equals(contentTypeParts[1].toLowerCase())) {
                try {
                    this.tokenizer.reopen(this.tokenizer.position, contentTypeParts[1]);
                } catch (UnsupportedEncodingException e) {
                }
            }
        }

    }

    private void insertNewline() {
        this.canvas.addBreak(1);
    }

    private void handleHr() {
        String id = null;
        String className = null;
        int attrCount = this.tokenizer.attributeCount();
        // 65793 is the default style; when no id or class rule replaces it the second setBorder
        // argument is 0.
        int borderStyle = 65793;

        int nextStyle;
        for(int i = 0; i < attrCount; ++i) {
            String key = this.tokenizer.attributeName(i);
            String val = this.tokenizer.attributeValue(i);
            if ("id".equals(key)) {
                id = val;
            } else if ("class".equals(key)) {
                className = val;
            }
        }

        if (id != null && (nextStyle = CssParser.lookupInt("#" + id, this.cssRules, 1)) != -1) {
            borderStyle = nextStyle;
        }

        if (className != null) {
            nextStyle = CssParser.lookupColor(className, this.cssRules, 1);
            if (nextStyle != -1) {
                borderStyle = nextStyle;
            }
        }

        this.canvas.setBorder(1, borderStyle == 65793 ? 0 : 1, borderStyle);
    }

    private void handleImg() {
        int attrCount;
        if ((attrCount = this.tokenizer.attributeCount()) <= 0) {
            return;
        }

        String src = "";
        int w = 0;
        int h = 0;
        String alt = "";
        boolean noSelect = false;

        for (int i = 0; i < attrCount; ++i) {
            String attrName = this.tokenizer.attributeName(i);
            if ("src".equals(attrName)) {
                if (this.baseHref != null && this.baseHref.length() > 0) {
                    String imgBase = this.baseUrl;
                    String base = imgBase;
                    if (!this.baseHref.startsWith("http://") && !this.baseHref.startsWith("https://")) {
                        int slash = imgBase.lastIndexOf('/');
                        if (slash > 0) {
                            base = (new StringBuffer()).append(imgBase.substring(0, slash + 1)).append(this.baseHref).append(imgBase.substring(slash + 1, imgBase.length())).toString();
                        }
                    } else {
                        base = this.baseHref;
                    }

                    src = UrlUtils.resolve(base, this.tokenizer.attributeValue(i));
                } else {
                    src = UrlUtils.resolve(this.baseUrl, this.tokenizer.attributeValue(i));
                }
            } else if ("width".equals(attrName)) {
                w = StringUtils.parseInt(this.tokenizer.attributeValue(i));
            } else if ("height".equals(attrName)) {
                h = StringUtils.parseInt(this.tokenizer.attributeValue(i));
            } else if ("alt".equals(attrName)) {
                alt = this.tokenizer.attributeValue(i);
            } else if ("noselect".equals(attrName)) {
                noSelect = "true".equals(this.tokenizer.attributeValue(i));
            }
        }
        if (src == null || src.length() == 0) {
            return;
        }

        // In app state 0 image sizes come from the font and alt text rather than attributes,
        // capped at the maximum width minus 2.
        if (AppState.state == 0) {
            w = StringUtils.measureChar(this.context.font, '\u7f2c') + 2;
            h = StringUtils.lineHeight(this.context.font);
            if (StringUtils.isNotEmpty(alt)) {
                w = StringUtils.measureText(this.context.font, alt) + 4;
            }

            if (w > this.settings.maxWidth - 2) {
                w = this.settings.maxWidth - 2;
            }
        }

        // Sizes are passed negated to addImage.
        int negWidth = -w;
        int negHeight = -h;
        boolean centered = !this.inTable && this.textAlign == 1;
        if (noSelect) {
            this.canvas.addImage(StringUtils.toBytes(src), negWidth, negHeight, centered, -1, StringUtils.toBytes(alt));
        } else if (this.anchorIndex != -1) {
            this.canvas.addImage(StringUtils.toBytes(src), negWidth, negHeight, centered, this.anchorIndex, StringUtils.toBytes(alt));
        } else {
            this.anchorIndex = this.canvas.startInline(-1, true, (byte)1, StringUtils.toBytes("img"));
            this.canvas.addImage(StringUtils.toBytes(src), negWidth, negHeight, centered, this.anchorIndex, StringUtils.toBytes(alt));
            this.anchorIndex = -1;
        }


        boolean blockImages;
        blockImages = (this.settings.renderMode == 2 || this.settings.renderMode == 4) && StringUtils.isAbsolute(this.settings.docType);

        // Images are fetched only outside state 0, when not blocked by render mode 2 or 4 with an
        // absolute doc type, and when a loader exists.
        if (!blockImages && AppState.state != 0 && src != null && src.length() != 0 && this.resourceLoader != null) {
            this.loadResource(src, 1);
        }

        this.yieldIfNeededTimer();
    }

    /**
     * Frees everything the parser holds; the parser cannot be used afterward because tokenizer,
     * canvas and buffers become null.
     */
    public final void release() {
        if (this.tokenizer != null) {
            this.tokenizer.release();
        }

        this.tokenizer = null;
        this.baseHref = null;
        this.repaintHandler = null;
        this.context = null;
        if (this.canvas != null) {
            this.canvas.release();
            this.canvas = null;
        }

        this.textareaName = null;
        this.textareaText = null;
        this.selectName = null;
        this.inputHandler = null;
        this.settings = null;
        this.selectOptions = null;
        this.optionValue = null;
        this.optionLabel = null;
        this.refreshUrls = null;
        this.scriptLoader = null;
        this.baseUrl = null;
        if (this.textBuffer != null) {
            this.textBuffer.setLength(0);
        }

        this.textBuffer = null;
        if (this.pendingText != null) {
            this.pendingText.setLength(0);
        }

        this.pendingText = null;
        if (this.cssRules != null) {
            this.cssRules.clear();
            this.cssRules = null;
        }

        if (this.idStack != null) {
            this.idStack.removeAllElements();
            this.idStack = null;
        }

        if (this.classStack != null) {
            this.classStack.removeAllElements();
            this.classStack = null;
        }

        if (this.tagStack != null) {
            this.tagStack.removeAllElements();
            this.tagStack = null;
        }

        this.borderWidths = null;
    }

    private void handleLink() {
        String linkHref = null;
        String linkRel = null;
        String linkType = null;
        int attrCount = this.tokenizer.attributeCount();

        for(int i = 0; i < attrCount; ++i) {
            String attr = this.tokenizer.attributeName(i);
            if ("href".equals(attr)) {
                linkHref = UrlUtils.resolve(this.baseUrl, this.tokenizer.attributeValue(i));
            } else if ("rel".equals(attr)) {
                linkRel = this.tokenizer.attributeValue(i);
            } else if ("type".equals(attr)) {
                linkType = this.tokenizer.attributeValue(i);
            }
        }

        if ("stylesheet".equals(linkRel) && "text/css".equals(linkType) && StringUtils.isNotEmpty(linkHref)) {
            try {
                // Parsing blocks on this monitor until the stylesheet loader notifies it, so later
                // elements see the loaded rules.
                synchronized(this) {
                    this.loadResource(linkHref, 2);
                    this.wait();
                }
            } catch (Exception e) {
            }

        }
    }

    private void handleInput() {
        String name = "";
        String val = "";
        String id = "";
        String type = "text";
        int maxLen = 8192;
        boolean isCheck = false;
        boolean disabled = false;
        boolean ucadFlag = false;
        String src = "";
        int widthVal = 0;
        int heightVal = 0;
        String altText = "";
        int attrCount = this.tokenizer.attributeCount();

        for(int i = 0; i < attrCount; ++i) {
            String attrName = this.tokenizer.attributeName(i);
            if ("name".equals(attrName)) {
                name = this.tokenizer.attributeValue(i);
            } else if ("value".equals(attrName)) {
                val = this.tokenizer.attributeValue(i);
            } else if ("type".equals(attrName)) {
                type = this.tokenizer.attributeValue(i);
            } else if ("maxlength".equals(attrName)) {
                maxLen = StringUtils.parseInt(this.tokenizer.attributeValue(i));
            } else if ("disabled".equals(attrName)) {
                if ("true".equals(this.tokenizer.attributeValue(i))) {
                    disabled = true;
                }
            } else if ("checked".equals(attrName)) {
                isCheck = true;
            } else if ("id".equals(attrName)) {
                id = this.tokenizer.attributeValue(i);
            } else if ("src".equals(attrName)) {
                src = this.tokenizer.attributeValue(i);
            } else if ("width".equals(attrName)) {
                widthVal = StringUtils.parseInt(this.tokenizer.attributeValue(i));
            } else if ("height".equals(attrName)) {
                heightVal = StringUtils.parseInt(this.tokenizer.attributeValue(i));
            } else if ("alt".equals(attrName)) {
                altText = this.tokenizer.attributeValue(i);
            } else if ("extend".equals(attrName)) {
                String extendVal = this.tokenizer.attributeValue(i);
                if (StringUtils.isNotEmpty(extendVal)) {
                    ucadFlag = extendVal.equals("cameraModel");
                }
            }
        }

        byte[] nameBytes = StringUtils.toBytes(name);
        // id starts as "", so the name bytes are used only if an id attribute is present with a
        // null value.
        byte[] idBytes = id == null ? nameBytes : StringUtils.toBytes(id);
        byte[] valueBytes = StringUtils.toBytes(val);
        byte disabledFlag;
        int kind;
        // Text and password inputs differ only in kind 0 and 1; unknown types fall through to a
        // plain text input.
        if ("text".equals(type) || "password".equals(type)) {
            disabledFlag = -1;
            kind = 0;
            if ("password".equals(type)) {
                kind = 1;
            }

            this.canvas.addTextInput(nameBytes, valueBytes, idBytes, 1, disabledFlag, maxLen, kind, this.formId, -1, disabled);
        } else if ("checkbox".equals(type) || "radio".equals(type)) {
            kind = 3;
            if ("checkbox".equals(type)) {
                kind = 2;
            }

            this.canvas.addCheckInput(nameBytes, valueBytes, this.formId, isCheck, kind, idBytes, false, disabled);
        } else if (!"reset".equals(type) && !"submit".equals(type) && !"button".equals(type)) {
            if ("file".equals(type)) {
                disabledFlag = 6;
                if (ucadFlag) {
                    disabledFlag = 62;
                }

                // File inputs use flag 6, or 62 for extend="cameraModel", and 61 when uploads are
                // not supported.
                if (BrowserContext.supportsFileUpload()) {
                    this.canvas.addFileInput(nameBytes, this.formId, idBytes, (byte[])null, disabledFlag);
                } else {
                    this.canvas.addFileInput(nameBytes, this.formId, idBytes, (byte[])null, (byte)61);
                }
            } else if ("hidden".equals(type)) {
                this.canvas.addHiddenInput(nameBytes, valueBytes, this.formId, idBytes);
            } else if ("image".equals(type)) {
                src = UrlUtils.resolve(this.baseUrl, src);
                this.canvas.addImageInput(this.formId, nameBytes, idBytes, StringUtils.toBytes(src), StringUtils.toBytes(altText), widthVal, heightVal, false);
                if (src != null && src.length() != 0) {
                    this.loadResource(src, 1);
                }
            } else {
                this.canvas.addTextInput(nameBytes, valueBytes, idBytes, 1, -1, maxLen, 0, this.formId, -1, disabled);
            }
        } else {
            // Disabled buttons pass 2 and enabled ones 0; submit and button use kind 4, reset kind
            // 5.
            byte[] dis = new byte[]{disabled ? (byte)2 : (byte)0};
            kind = 4;
            if ("reset".equals(type)) {
                kind = 5;
            }

            this.canvas.addButton(nameBytes, valueBytes, (byte[])null, this.formId, kind, dis, idBytes);
        }

    }

    public static final byte[] buildMultipartBody(String[] names, String[] values, String charset, OutputStream outputStream, RenderSettings settings, ResourceLoader loader) {
        try {
            int fileCount = 0;

            int i;
            String name;
            String value;
            // The first pass only counts file parts so MultipartWriter learns each file's index
            // and the total.
            for(i = 0; i < names.length && loader.isRunning(); ++i) {
                name = names[i];
                value = values[i];
                if (!StringUtils.isEmpty(name) && value != null && (value.startsWith("/") && !value.endsWith("/") || value.startsWith("photo://"))) {
                    ++fileCount;
                }
            }

            i = 0;

            for(int j = 0; j < names.length && loader.isRunning(); ++j) {
                name = names[j];
                value = values[j];
                if (!StringUtils.isEmpty(name)) {
                    String path = value == null ? "" : value;
                    // The "clientAction" field is never sent.
                    if (!"clientAction".equals(name)) {
                        if (path != null && (path.startsWith("/") && !path.endsWith("/") || path.startsWith("photo://"))) {
                            int fileIndex = i++;
                            if (!StringUtils.isEmpty(path)) {
                                String fileName = null;
                                boolean fromPhoto = path.startsWith("photo://");
                                StringBuffer partBuf = new StringBuffer();
                                partBuf.append("--").append("----------izQ290kHh6g3Yn2IeyJCoc").append("\r\n");
                                partBuf.append("Content-Disposition: form-data; name=\"").append(name).append("\";");
                                if (fromPhoto) {
                                    fileName = path.substring("photo://".length());
                                } else {
                                    fileName = path.substring(path.lastIndexOf('/') + 1, path.length());
                                }

                                partBuf.append(" filename=\"").append(fileName).append("\"").append("\r\n");
                                // Content type is picked from the file extension in any case,
                                // defaulting to application/octet-stream.
                                if (path.toLowerCase().endsWith(".jpg") || path.toLowerCase().endsWith(".jpeg")) {
                                    partBuf.append("Content-Type: image/jpeg").append("\r\n");
                                } else if (path.toLowerCase().endsWith(".png")) {
                                    partBuf.append("Content-Type: image/png").append("\r\n");
                                } else if (path.toLowerCase().endsWith(".gif")) {
                                    partBuf.append("Content-Type: image/gif").append("\r\n");
                                } else if (path.toLowerCase().endsWith(".bmp")) {
                                    partBuf.append("Content-Type: image/bmp").append("\r\n");
                                } else {
                                    partBuf.append("Content-Type: application/octet-stream").append("\r\n");
                                }

                                partBuf.append("\r\n");
                                byte[] headerBytes = StringUtils.encodeFormValue(partBuf.toString(), charset);
                                outputStream.write(headerBytes);
                                MultipartWriter.write(path, outputStream, loader, settings, fileIndex, fileCount, fromPhoto);
                                outputStream.write("\r\n".getBytes());
                            }
                        } else {
                            ByteArrayOutputStream outputStream2 = new ByteArrayOutputStream();
                            StringBuffer stringBuffer = new StringBuffer();
                            stringBuffer.append("--").append("----------izQ290kHh6g3Yn2IeyJCoc").append("\r\n");
                            stringBuffer.append("Content-Disposition: form-data; name=\"").append(name).append("\"");
                            stringBuffer.append("\r\n\r\n");
                            outputStream2.write(stringBuffer.toString().getBytes());
                            outputStream2.write(StringUtils.encodeFormValue(path, charset));
                            outputStream2.write("\r\n".getBytes());
                            outputStream.write(outputStream2.toByteArray());
                        }
                    }
                }
            }

            // The closing boundary is the boundary followed by "--".
            outputStream.write("--".getBytes());
            outputStream.write("----------izQ290kHh6g3Yn2IeyJCoc".getBytes());
            outputStream.write("--\r\n".getBytes());
        } catch (IOException e) {
        }

        return new byte[0];
    }

    private void startOrderedList() {
        this.inList = true;
        this.orderedList = true;
        this.listItemNumber = 1;
        this.canvas.newLine();
    }

    private void openBlock(String tag) {
        String id = null;
        String className = null;
        String inlineStyle = null;
        int attrCount = this.tokenizer.attributeCount();
        // Saved before align="center" sets it, so the alignment does not leak to the siblings.
        int prevAlign = this.textAlign;

        for(int i = 0; i < attrCount; ++i) {
            String key = this.tokenizer.attributeName(i);
            String val = this.tokenizer.attributeValue(i);
            if ("style".equals(key)) {
                inlineStyle = val;
            } else if ("class".equals(key)) {
                className = val;
            } else if ("id".equals(key)) {
                id = val;
            } else if ("align".equals(key) && "center".equals(val)) {
                this.textAlign = 1;
            }
        }

        HtmlParser self = this;
        // Both flag sets are cleared per element so that the first, most specific rule to set a
        // property wins for this element only; rules are tried inline style, then tag#id, #id,
        // tag.class, class, collected ancestor rules, and finally the bare tag.
        this.backgroundFlagsSet = 0;
        self.styleFlagsSet = 0;
        // Style fields are saved before the rules change them and restored after the block's
        // content has been parsed, so a block's styling does not leak to its siblings.
        int prevFontColor = self.fontColor;
        int prevFontSize = self.fontSize;
        int prevBgColor = self.backgroundColor;
        self.borderWidths[0][0] = -1;
        self.borderWidths[0][1] = -1;
        self.borderWidths[0][2] = -1;
        self.borderWidths[1][0] = -1;
        self.borderWidths[1][1] = -1;
        self.borderWidths[1][2] = -1;
        boolean isHeading = false;
        // h1 and h2 use 16, h3 and h4 use 0, h5 and h6 use 8, matching the 16 and 8 sizes the font
        // tag picks.
        if (!"h1".equals(tag) && !"h2".equals(tag)) {
            if (!"h3".equals(tag) && !"h4".equals(tag)) {
                if ("h5".equals(tag) || "h6".equals(tag)) {
                    self.fontSize = 8;
                    isHeading = true;
                }
            } else {
                self.fontSize = 0;
                isHeading = true;
            }
        } else {
            self.fontSize = 16;
            isHeading = true;
        }

        if (this.inTable) {
            self.styleFlagsSet |= 4;
        }

        if (inlineStyle != null) {
            CssParser parser = new CssParser();

            try {
                Hashtable rules = parser.parseDeclarations(inlineStyle);
                self.applyFontTable(rules);
                self.applyBackgroundTable(rules);
            } catch (Exception e) {
            }
        }

        if (id != null) {
            if (!StringUtils.hasFlag(self.styleFlagsSet, 1)) {
                self.applyStyle((new StringBuffer()).append(tag).append("#").append(id).toString());
            }

            if (!StringUtils.hasFlag(self.backgroundFlagsSet, 1)) {
                self.applyBorderStyle((new StringBuffer()).append(tag).append("#").append(id).toString());
            }
        }

        if (id != null) {
            if (!StringUtils.hasFlag(self.styleFlagsSet, 1)) {
                self.applyIdStyle(id);
            }

            if (!StringUtils.hasFlag(self.backgroundFlagsSet, 1)) {
                self.applyBorderStyle((new StringBuffer()).append("#").append(id).toString());
            }
        }

        if (className != null) {
            String firstClass;
            // 32 is the space character; for a multi-class attribute only the first class is used
            // for the tag.class selectors, while the later lookups still receive the whole
            // attribute.
            if (className.indexOf(32) == -1) {
                firstClass = className;
            } else {
                firstClass = ((String[])StringUtils.split(className, " "))[0];
            }

            if (!StringUtils.hasFlag(self.styleFlagsSet, 1)) {
                self.applyStyle((new StringBuffer()).append(tag).append(".").append(firstClass).toString());
            }

            if (!StringUtils.hasFlag(self.backgroundFlagsSet, 1)) {
                self.applyBorderStyle((new StringBuffer()).append(tag).append(".").append(firstClass).toString());
            }
        }

        if (className != null) {
            if (!StringUtils.hasFlag(self.styleFlagsSet, 1)) {
                self.applyFontStyle(className);
            }

            if (!StringUtils.hasFlag(self.backgroundFlagsSet, 1)) {
                self.applyBorderStyleById(className);
            }
        }

        Hashtable merged;
        if (id != null && (!StringUtils.hasFlag(self.styleFlagsSet, 1) || !StringUtils.hasFlag(self.backgroundFlagsSet, 1))) {
            merged = CssParser.collectRules("#" + id, self.idStack, self.classStack, self.tagStack, self.cssRules);
            self.applyFontTable(merged);
            self.applyBackgroundTable(merged);
        }

        if (className != null && (!StringUtils.hasFlag(self.styleFlagsSet, 1) || !StringUtils.hasFlag(self.backgroundFlagsSet, 1))) {
            merged = CssParser.collectRules("." + className, self.idStack, self.classStack, self.tagStack, self.cssRules);
            self.applyFontTable(merged);
            self.applyBackgroundTable(merged);
        }

        if (!StringUtils.hasFlag(self.styleFlagsSet, 1) || !StringUtils.hasFlag(self.backgroundFlagsSet, 1)) {
            merged = CssParser.collectRules(tag, self.idStack, self.classStack, self.tagStack, self.cssRules);
            self.applyFontTable(merged);
            self.applyBackgroundTable(merged);
        }

        if (!StringUtils.hasFlag(self.styleFlagsSet, 1)) {
            self.applyStyle(tag);
        }

        if (!StringUtils.hasFlag(self.backgroundFlagsSet, 1)) {
            self.applyBorderStyle(tag);
        }

        self.pushStyleContext(tag, id, className);
        // Only the second border row is saved and restored after the block; the first row is
        // applied on entry and not put back.
        int[] prevBorderWidths = new int[]{self.borderWidths[1][0], self.borderWidths[1][1], self.borderWidths[1][2]};
        if (self.borderWidths[0][0] != -1 && self.borderWidths[0][1] != -1) {
            self.canvas.setBorder(self.borderWidths[0][0], self.borderWidths[0][1], self.borderWidths[0][2]);
        }

        if (self.fontSize != -1) {
            self.canvas.setBlockStyle(isHeading ? 1 : 0, self.fontSize);
        }

        if (self.fontColor != -1) {
            self.canvas.setFontColor(self.fontColor);
        }

        self.canvas.beginBlock(true, false);
        if (self.backgroundColor != -1) {
            // A background value of 0 is passed as 1, so 0 never reaches setLinePosition; -1 means
            // no background and the canvas default leading is used instead.
            self.canvas.setLinePosition(self.backgroundColor == 0 ? self.backgroundColor + 1 : self.backgroundColor, true);
        } else {
            self.canvas.setLinePosition(self.canvas.defaultLeading, true);
        }

        // Content of the block is parsed recursively here, so everything up to the matching close
        // tag is rendered while this block's style is active.
        self.yieldIfNeeded();
        if (prevFontColor != -1) {
            self.canvas.setFontColor(prevFontColor);
        }

        if (prevFontSize != -1) {
            self.canvas.endInline();
        }

        self.fontColor = prevFontColor;
        self.fontSize = prevFontSize;
        self.textAlign = prevAlign;
        self.backgroundColor = prevBgColor;
        self.canvas.endBlock(true);
        if (prevBorderWidths[0] != -1 && prevBorderWidths[1] != -1) {
            self.canvas.setBorder(prevBorderWidths[0], prevBorderWidths[1], prevBorderWidths[2]);
        }

        self.popStyleContext();
    }

    private void openInline(String tag) {
        String id = null;
        String className = null;
        String inlineStyle = null;
        int attrCount = this.tokenizer.attributeCount();

        for(int i = 0; i < attrCount; ++i) {
            String key = this.tokenizer.attributeName(i);
            String val = this.tokenizer.attributeValue(i);
            if ("style".equals(key)) {
                inlineStyle = val;
            } else if ("class".equals(key)) {
                className = val;
            } else if ("id".equals(key)) {
                id = val;
            }
        }

        HtmlParser self = this;
        int prevAlign = self.textAlign;
        int prevFontColor = self.fontColor;
        int prevFontSize = self.fontSize;
        self.styleFlagsSet = 0;
        if (this.inTable) {
            self.styleFlagsSet |= 4;
        }

        // Inline styles are parsed only when they mention one of the three properties an inline
        // element uses; background and border are ignored here.
        if (inlineStyle != null && (inlineStyle.indexOf("color") != -1 || inlineStyle.indexOf("font-size") != -1 || inlineStyle.indexOf("text-align") != -1)) {
            CssParser parser = new CssParser();

            try {
                self.applyFontTable(parser.parseDeclarations(inlineStyle));
            } catch (Exception e) {
            }
        }

        if (id != null && !StringUtils.hasFlag(self.styleFlagsSet, 1)) {
            self.applyIdStyle(id);
        }

        if (className != null && !StringUtils.hasFlag(self.styleFlagsSet, 1)) {
            self.applyFontStyle(className);
        }

        if (!StringUtils.hasFlag(self.styleFlagsSet, 1)) {
            if (id != null) {
                Hashtable merged = CssParser.collectRules("#" + id, self.idStack, self.classStack, self.tagStack, self.cssRules);
                self.applyFontTable(merged);
            }

            if (className != null && !StringUtils.hasFlag(self.styleFlagsSet, 1)) {
                Hashtable mergedx = CssParser.collectRules("." + className, self.idStack, self.classStack, self.tagStack, self.cssRules);
                self.applyFontTable(mergedx);
            }

            if (!StringUtils.hasFlag(self.styleFlagsSet, 1)) {
                Hashtable mergedxx = CssParser.collectRules(tag, self.idStack, self.classStack, self.tagStack, self.cssRules);
                self.applyFontTable(mergedxx);
            }
        }

        if (!StringUtils.hasFlag(self.styleFlagsSet, 1)) {
            self.applyStyle(tag);
        }

        // Anchors also try the "a:link" rule after the plain "a" rule, so it applies only to
        // properties the "a" rule left unset.
        if ("a".equals(tag) && !StringUtils.hasFlag(self.styleFlagsSet, 1)) {
            self.applyStyle("a:link");
        }

        self.pushStyleContext(tag, id, className);
        if (self.fontSize != -1) {
            self.canvas.setFontSize(self.fontSize);
        }

        if (self.fontColor != -1) {
            self.canvas.setFontColor(self.fontColor);
        }

        // As in openBlock, the element's content is parsed recursively before the saved style is
        // put back.
        self.yieldIfNeeded();
        // Link text collected in pendingText is written once the anchor content ends, then
        // anchorIndex goes back to -1 so later text is written directly instead of buffered.
        if ("a".equals(tag) && self.anchorIndex != -1) {
            self.flushPendingText();
            self.anchorIndex = -1;
        }

        self.textAlign = prevAlign;
        self.fontColor = prevFontColor;
        self.fontSize = prevFontSize;
        if (prevFontColor != -1) {
            self.canvas.setFontColor(prevFontColor);
        }

        if (prevFontSize != -1) {
            self.canvas.endInline();
        }

        self.popStyleContext();
    }

    public final void parseStyleSheet(String cssText) {
        if (this.cssRules == null) {
            // Rules from every style block and stylesheet go into one table, so later sheets add
            // to or replace earlier rules under the same keys.
            this.cssRules = new Hashtable(60);
        }

        CssParser parser = new CssParser();
        parser.styleTable = this.cssRules;

        try {
            parser.parseSheet(cssText);
        } catch (Exception e) {
        }

    }

    /**
     * Each stack is popped only if non-empty, keeping the three stacks in step with
     * pushStyleContext.
     */
    private void popStyleContext() {
        HtmlParser self = this;
        if (!self.tagStack.empty()) {
            self.tagStack.pop();
        }

        self = this;
        if (!self.classStack.empty()) {
            self.classStack.pop();
        }

        self = this;
        if (!self.idStack.empty()) {
            self.idStack.pop();
        }

    }

    private void pushStyleContext(String tag, String id, String className) {
        // Elements without id or class push placeholder keys so all three stacks stay the same
        // depth.
        String idKey = id == null ? "default-id" : (new StringBuffer()).append("#").append(id).toString();
        String classKey = className == null ? "default-class" : (new StringBuffer()).append(".").append(className).toString();
        this.idStack.push(idKey);
        this.classStack.push(classKey);
        this.tagStack.push(tag);
    }

    private void applyFontStyle(String className) {
        if (className == null) {
            return;
        }

        if (!StringUtils.hasFlag(this.styleFlagsSet, 2)) {
            int color = CssParser.lookupColor(className, this.cssRules, 1);
            if (color != -1) {
                this.fontColor = color;
                this.styleFlagsSet |= 2;
            }
        }

        if (!StringUtils.hasFlag(this.styleFlagsSet, 4)) {
            String alignStr = (String)CssParser.lookupRaw(className, this.cssRules, 4);
            if ("center".equals(alignStr)) {
                this.textAlign = 1;
                this.styleFlagsSet |= 4;
            }
        }

        if (!StringUtils.hasFlag(this.styleFlagsSet, 8)) {
            int fontPx = CssParser.lookupColor(className, this.cssRules, 5);
            if (fontPx != -1) {
                this.fontSize = fontPx;
                this.styleFlagsSet |= 8;
            }
        }

        // Same rule as the 14 mask in applyStyle: colour, alignment and size all found means no
        // further rule may override them.
        if (StringUtils.hasFlag(this.styleFlagsSet, 2) && StringUtils.hasFlag(this.styleFlagsSet, 4) && StringUtils.hasFlag(this.styleFlagsSet, 8)) {
            this.styleFlagsSet |= 1;
        }

    }

    private void applyIdStyle(String id) {
        this.applyStyle("#" + id);
    }

    private void applyStyle(String selector) {
        if (selector == null) {
            return;
        }

        if (!StringUtils.hasFlag(this.styleFlagsSet, 2)) {
            int color = CssParser.lookupInt(selector, this.cssRules, 1);
            if (color != -1) {
                this.fontColor = color;
                this.styleFlagsSet |= 2;
            }
        }

        if (!StringUtils.hasFlag(this.styleFlagsSet, 4)) {
            String alignStr = (String)CssParser.lookupObject(selector, this.cssRules, 4);
            if ("center".equals(alignStr)) {
                this.textAlign = 1;
                this.styleFlagsSet |= 4;
            }
        }

        if (!StringUtils.hasFlag(this.styleFlagsSet, 8)) {
            int fontPx = CssParser.lookupInt(selector, this.cssRules, 5);
            if (fontPx != -1) {
                this.fontSize = fontPx;
                this.styleFlagsSet |= 8;
            }
        }

        // 14 is bits 2, 4 and 8 (colour, alignment, font size). Once all three are set the "done"
        // bit 1 is raised, and every later selector lookup in openBlock and openInline is skipped.
        int mask = this.styleFlagsSet & 14;
        if (mask == 14) {
            this.styleFlagsSet |= 1;
        }

    }

    private void applyFontTable(Hashtable table) {
        if (table == null) {
            return;
        }

        if (!StringUtils.hasFlag(this.styleFlagsSet, 2)) {
            int color = CssParser.colorValue(table.get("color"));
            if (color != -1) {
                this.fontColor = color;
                this.styleFlagsSet |= 2;
            }
        }

        if (!StringUtils.hasFlag(this.styleFlagsSet, 4)) {
            Object align = table.get("text-align");
            if ("center".equals(align != null ? ((StyleValue)align).value : null)) {
                this.textAlign = 1;
                this.styleFlagsSet |= 4;
            }
        }

        if (!StringUtils.hasFlag(this.styleFlagsSet, 8)) {
            int fontPx = CssParser.fontSizeValue(table.get("font-size"));
            if (fontPx != -1) {
                this.fontSize = fontPx;
                this.styleFlagsSet |= 8;
            }
        }

        // Bits 2, 4 and 8 together equal 14; reaching it marks font styling complete for the
        // current element.
        int mask = this.styleFlagsSet & 14;
        if (mask == 14) {
            this.styleFlagsSet |= 1;
        }

    }

    private void applyBackgroundTable(Hashtable table) {
        if (table == null) {
            return;
        }

        if (!StringUtils.hasFlag(this.backgroundFlagsSet, 2)) {
            int color = CssParser.colorValue(table.get("background-color"));
            if (color != -1) {
                this.backgroundColor = color;
                this.backgroundFlagsSet |= 2;
            }

            // A background value found after background-color replaces it within the same table.
            int background = CssParser.colorValue(table.get("background"));
            if (background != -1) {
                this.backgroundColor = background;
                this.backgroundFlagsSet |= 2;
            }
        }

        int[][] borders = CssParser.parseBorders(table);
        if (borders != null) {
            // one flag bit per border value, starting at bit 2
            int mask = 4;

            for(int row = 0; row < borders.length; ++row) {
                for(int col = 0; col < borders[row].length; ++col) {
                    if (!StringUtils.hasFlag(this.backgroundFlagsSet, mask) && borders[row][col] != -1) {
                        this.borderWidths[row][col] = borders[row][col];
                        this.backgroundFlagsSet |= mask;
                    }

                    mask <<= 1;
                }
            }
        }

        // The low bit is the "fully styled" flag; bits 1 to 7 are background colour plus the six
        // border slots, so 0xfe (254) means every one of them has been set by some rule and later,
        // less specific rules are skipped.
        int allSet = this.backgroundFlagsSet & 0xfe;
        if (allSet == 254) {
            this.backgroundFlagsSet |= 1;
        }

    }

    private void applyBorderStyle(String selector) {
        if (!StringUtils.hasFlag(this.backgroundFlagsSet, 2)) {
            int color = CssParser.lookupInt(selector, this.cssRules, 2);
            if (color != -1) {
                this.backgroundColor = color;
                this.backgroundFlagsSet |= 2;
            }
        }

        int[][] borders = (int[][])CssParser.lookupObject(selector, this.cssRules, 3);
        if (borders != null) {
            int mask = 4;

            for(int j = 0; j < borders.length; ++j) {
                for(int i = 0; i < borders[j].length; ++i) {
                    int width = borders[j][i];
                    if (width != -1) {
                        if (!StringUtils.hasFlag(this.backgroundFlagsSet, mask)) {
                            this.borderWidths[j][i] = width;
                            this.backgroundFlagsSet |= mask;
                        }
                    }

                    mask <<= 1;
                }
            }
        }

        int allSet = this.backgroundFlagsSet & 0xfe;
        if (allSet == 254) {
            this.backgroundFlagsSet |= 1;
        }

    }

    private void applyBorderStyleById(String id) {
        if (!StringUtils.hasFlag(this.backgroundFlagsSet, 2)) {
            int color = CssParser.lookupColor(id, this.cssRules, 2);
            if (color != -1) {
                this.backgroundColor = color;
                this.backgroundFlagsSet |= 2;
            }
        }

        int[][] borders = (int[][])CssParser.lookupRaw(id, this.cssRules, 3);
        if (borders != null) {
            int mask = 4;

            for(int j = 0; j < borders.length; ++j) {
                for(int i = 0; i < borders[j].length; ++i) {
                    int width = borders[j][i];
                    if (!StringUtils.hasFlag(this.backgroundFlagsSet, mask) && width != -1) {
                        this.borderWidths[j][i] = width;
                        this.backgroundFlagsSet |= mask;
                    }

                    mask <<= 1;
                }
            }
        }

        int allSet = this.backgroundFlagsSet & 0xfe;
        if (allSet == 254) {
            this.backgroundFlagsSet |= 1;
        }

    }

    private void handleEmbed() {
        String src = "";
        int attrCount = this.tokenizer.attributeCount();

        for(int i = 0; i < attrCount; ++i) {
            String attrName = this.tokenizer.attributeName(i);
            if ("src".equals(attrName)) {
                src = UrlUtils.resolve(this.baseUrl, this.tokenizer.attributeValue(i));
            }
        }

        if (StringUtils.isNotEmpty(src)) {
            this.canvas.addEmbed(src);
        }

    }

    private void handleUcad(String text) {
        // At most ucadLimit markers are handled, and only when the feature is enabled; the count
        // still rises for rejected markers once the earlier checks pass.
        if (text.startsWith("UCAD[") && StringUtils.isNotEmpty(BrowserContext.ucadEnabled) && ucadCount++ < BrowserContext.ucadLimit) {
            if (text.length() < 7) {
                return;
            }

            boolean parsed = false;
            // The "UCAD[" prefix and the last character are removed; only version "1" triggers a
            // load.
            String inner = text.substring(5, text.length() - 1).trim();
            String version = null;
            String ad = null;

            try {
                String[] param = StringUtils.split(inner, ";");

                for(int i = 0; i < param.length; ++i) {
                    int eq = param[i].indexOf(61);
                    String key = param[i].substring(0, eq);
                    if ("v".equals(key.toLowerCase())) {
                        version = param[i].substring(eq + 1, param[i].length());
                    }

                    if ("ad".equals(key.toLowerCase())) {
                        ad = param[i].substring(eq + 1, param[i].length());
                    }
                }

                if ("1".equals(version)) {
                    parsed = true;
                }
            } catch (Exception e) {
            }

            if (parsed) {
                String url = (new StringBuffer()).append(version).append(";").append(ad).toString();

                try {
                    // Parsing waits on this monitor until the loader notifies it after the request
                    // completes.
                    synchronized(this) {
                        this.loadResource(url, 3);
                        this.wait();
                    }
                } catch (Exception e) {
                }

            }
        }
    }

    private void loadResource(String url, int kind) {
        if (!StringUtils.isEmpty(url)) {
            // Kind 1 is an image, 2 a stylesheet, 3 a UCAD request; images are skipped in app
            // state 0. One loader is created lazily and shared by all kinds.
            if (kind != 1 || AppState.state != 0) {
                if (this.scriptLoader == null) {
                    this.scriptLoader = new ResourceLoader(this.settings, this.canvas);
                    this.scriptLoader.start();
                }

                // The parser becomes the owner only for the kinds it waits on, so the loader can
                // notify it when done.
                if ((kind == 2 | kind == 3) && this.scriptLoader.owner == null) {
                    this.scriptLoader.owner = this;
                }

                String newUrl = url;
                switch(kind) {
                    case 1:
                        this.resourceLoader.pendingLoader = this.scriptLoader;
                        break;
                    case 2:
                        newUrl = (new StringBuffer()).append("ext:css:").append(url).toString();
                        break;
                    case 3:
                        newUrl = (new StringBuffer()).append("ucad://").append(url).toString();
                }

                this.scriptLoader.load(newUrl, kind == 2 || kind == 3);
            }

        }
    }
}
