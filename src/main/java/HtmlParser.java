/*
 * Turns a stream of tokens from HtmlTokenizerBase into drawing and form-control calls on a
 * CanvasWriter, and also holds a static encoder for multipart form bodies. parseTokens reads
 * tokens in a loop and sends start tags to handlers by name. For container tags, yieldIfNeeded
 * recurses into a nested parseTokens that returns at the element's end-tag token, and then
 * closeTag or the open* method undoes what the start tag set. Mode flags such as inStyle, inTitle,
 * inOption and inTextarea decide in appendText where text goes, and pendingText holds link text
 * until the link closes. Style comes from a shared CSS rule table filled by parseStyleSheet and
 * from parallel id, class and tag stacks that openBlock and openInline push and pop around their
 * children; loadResource sends image, stylesheet and UCAD requests to a secondary ResourceLoader
 * that it creates on first use.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

/**
 * Each instance holds the mutable state of one parse. Nested parseTokens calls share these fields,
 * so a nested element can overwrite them; openBlock and openInline therefore copy the values they
 * change into locals and restore them after the children are parsed.
 */
public final class HtmlParser {
    /**
     * Assigned by the caller before parseTokens runs; the constructor leaves it null, and every
     * handler reads the current tag's attributes through it.
     */
    public HtmlTokenizerBase tokenizer;
    private BrowserContext context;
    private RepaintHandler repaintHandler;
    private RenderSettings settings;
    /**
     * Receives every rendering and form-control call; release() releases it and sets it to null.
     */
    CanvasWriter canvas;
    public ResourceLoader resourceLoader;
    /**
     * Secondary loader created by loadResource on the first request and then shared by image,
     * stylesheet and UCAD requests.
     */
    public ResourceLoader scriptLoader;
    /**
     * Holds settings.position, captured by flushPendingText when numeric link text reaches the
     * lowest heading level seen so far; it stays -1 if no such text is written.
     */
    public int bestPosition;
    /**
     * Starts at 999 so that the first numeric link text with a heading level of at most 999 is
     * recorded. Ties also update bestPosition because the comparison is <=.
     */
    private int minHeadingLevel;
    /**
     * Set only by token type 1. Every nesting level of parseTokens tests it in its loop condition,
     * so setting it unwinds the whole recursion.
     */
    boolean finished;
    private boolean inSelect;
    private String selectName;
    private boolean selectMultiple;
    /**
     * Collects one Object[] per closed option as {label String, value bytes, Boolean selected}.
     * The select end tag hands it to canvas.addSelect and then resets it to null.
     */
    private Vector selectOptions;
    private boolean inOption;
    private String optionLabel;
    private String optionValue;
    private boolean optionSelected;
    /**
     * Index of the open link returned by canvas.startLink, or -1 when no link is open. While it is
     * not -1, appendText buffers text in pendingText instead of writing it.
     */
    private int anchorIndex;
    /**
     * Text of the current link, written in a single writeChars call by flushPendingText so that
     * all of it carries the link index.
     */
    private StringBuffer pendingText;
    /**
     * Assigned by the caller; relative href, src and action values are resolved against it.
     */
    String baseUrl;
    /**
     * Id returned by canvas.beginForm, or -1 outside a form. It is passed to every control the
     * handlers add, and the form end tag sets it back to -1.
     */
    private int formId;
    private boolean inTextarea;
    private String textareaText;
    private String textareaName;
    /**
     * True until the first repaint request; it lets yieldIfNeededTimer ask for an early repaint
     * once enough canvas content is pending.
     */
    private boolean firstPaint;
    /**
     * Counts only those checks in yieldIfNeededTimer that found more than 1000 ms since the last
     * paint.
     */
    private int paintCounter;
    private boolean inTitle;
    private boolean inStyle;
    private boolean inScript;
    private boolean inList;
    private boolean orderedList;
    private int listItemNumber;
    /**
     * Set by an li start tag and cleared by the first text written after it, so only that text
     * gets the list marker.
     */
    private boolean pendingBullet;
    private boolean inTable;
    private boolean inCell;
    /**
     * Value of the last base href attribute, which handleImg combines with baseUrl; the empty
     * string means no base was given.
     */
    private String baseHref;
    /**
     * Created by handleMeta on the first refresh meta tag; each entry is built from the http-equiv
     * value, a delay and a target URL.
     */
    public Vector refreshUrls;
    public FormHandler inputHandler;
    /**
     * Rule table filled by parseStyleSheet and read by the CssParser lookups. It stays null until
     * the first style text, so the lookups may receive null.
     */
    private Hashtable cssRules;
    /**
     * 0 for default alignment and 1 for centered. It is set from align attributes or CSS
     * text-align, and text inside a table is written with 0 regardless.
     */
    private int textAlign;
    /**
     * Block value resolved from CSS background or background-color; -1 means none was found.
     */
    private int backgroundColor;
    private int fontColor;
    private int fontSize;
    /**
     * Two rows of three values filled from CSS border data, with -1 marking a value not set.
     * openBlock clears all six before resolving a block, sends row 0 before the children and row 1
     * after them.
     */
    private int[][] borderWidths;
    /**
     * Bit set of the font properties already resolved for the current element: 2 color, 4
     * text-align, 8 font-size, and 1 once all three are set, which makes the remaining lookups
     * skip. Because a set bit blocks later sources, the earliest source wins.
     */
    private int styleFlagsSet;
    /**
     * Bit set for block properties: 2 for background, bits 4 through 128 one per borderWidths
     * entry in row order, and 1 once bits 2 through 128 are all set (mask 254).
     */
    private int backgroundFlagsSet;
    /**
     * tagStack, idStack and classStack are pushed and popped together by pushStyleContext and
     * popStyleContext, so they stay the same depth and describe the open styled ancestors for
     * CssParser.collectRules.
     */
    private Stack tagStack;

    private Stack idStack;
    private Stack classStack;

    /**
     * Counts the UCAD tokens checked against BrowserContext.ucadLimit. It is incremented once the
     * prefix and enabled checks pass, even if the token is rejected afterwards.
     */
    private byte ucadCount;
    /**
     * Requires a non-null context whose font StringUtils.getFont can resolve, because fontSize is
     * read from it at the end. tokenizer and baseUrl are not set here and must be assigned before
     * parseTokens.
     */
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
        // Seeds fontSize from the context font; blocks that set no size of their own inherit this
        // value.
        this.fontSize = StringUtils.getFont(this.context.font).getSize();
    }

    /**
     * Drives nested parsing: unless the tag is an empty element tag it recurses into parseTokens
     * so child elements are handled before the caller restores its style; the nested call returns
     * at an end-tag token.
     */
    private void yieldIfNeeded() {
        // An empty element tag has no children, so only its own token is skipped and no nested
        // parse starts.
        if (this.tokenizer.isEmptyElementTag()) {
            this.tokenizer.advance();
        } else {
            this.tokenizer.advance();
            // Returns when the nested loop meets an end-tag token, leaving that token current for
            // the caller.
            this.parseTokens();
        }
    }

    /**
     * Shared by all nesting levels of parseTokens. Each call clears it on entry, which is why
     * gathered text is written out before a start tag is handled.
     */
    private StringBuffer textBuffer = new StringBuffer();

    /**
     * Processes tokens until an end-tag token (returning to the enclosing level), token type 1
     * (which sets finished) or a stopped resourceLoader. Start tags are dispatched by name, and
     * text tokens are gathered in textBuffer and written by appendText at the next tag boundary.
     * In the attribute loops a repeated attribute name overwrites the earlier value.
     */
    final void parseTokens() {
        boolean done = false;
        StringBuffer buffer = this.textBuffer;
        buffer.setLength(0);

        do {
            try {
                // When the loader reports that it is not running, this level returns without
                // setting finished. Each enclosing level then meets the same check at its next
                // iteration and returns too.
                if (this.resourceLoader != null && !this.resourceLoader.isRunning()) {
                    return;
                }

                int tokenType = this.tokenizer.nextType();
                String tag;
                switch(tokenType) {
                    // Type 1 ends parsing at every level through finished; text still in the
                    // buffer is not written out in this case.
                    case 1:
                        done = true;
                        this.finished = true;
                        break;
                    case 2:
                        // Written out before the tag is handled because a nested parseTokens call
                        // clears the shared buffer on entry and would drop this text.
                        if (buffer != null && buffer.length() > 0) {
                            this.appendText(buffer.toString());
                            buffer.setLength(0);
                        }

                        // Tag names are lower-cased, so the comparisons below match any case;
                        // attribute names are compared exactly as given.
                        tag = this.tokenizer.tagName().toLowerCase();
                        boolean handled = false;
                        // Inside a script only the script tag itself is handled. Other tags skip
                        // their handlers but still pass through yieldIfNeeded and closeTag below,
                        // so their children are consumed.
                        if (!this.inScript || "script".equals(tag)) {
                            int count;
                            int i;
                            if ("form".equals(tag)) {
                                String action = "";
                                String method = "";
                                String charset = "";
                                String enctype = "";
                                count = this.tokenizer.attributeCount();

                                // action is resolved against baseUrl; method, charset and enctype
                                // are passed on as written, and each is the empty string when
                                // absent.
                                for(i = 0; i < count; ++i) {
                                    String attrName = this.tokenizer.attributeName(i);
                                    String attrValue = this.tokenizer.attributeValue(i);
                                    if ("action".equals(attrName)) {
                                        action = UrlUtils.resolve(this.baseUrl, attrValue);
                                    } else if ("method".equals(attrName)) {
                                        method = attrValue;
                                    } else if ("charset".equals(attrName)) {
                                        charset = attrValue;
                                    } else if ("enctype".equals(attrName)) {
                                        enctype = attrValue;
                                    }
                                }

                                // Any method other than post (compared case-insensitively),
                                // including a missing one, gives flag 0.
                                boolean isPost = "post".equals(method.toLowerCase());
                                this.formId = this.canvas.beginForm(StringUtils.toBytes(action), StringUtils.toBytes(enctype), StringUtils.toBytes(charset), (byte)(isPost ? 1 : 0), (byte)1);
                            } else if ("input".equals(tag)) {
                                this.handleInput();
                            } else if ("br".equals(tag)) {
                                this.canvas.newLine();
                            } else {
                                // An id attribute takes precedence over name for the anchor name,
                                // and the href is resolved against baseUrl.
                                if ("a".equals(tag)) {
                                    String href = "";
                                    String name = null;
                                    String id = null;
                                    count = this.tokenizer.attributeCount();

                                    for(i = 0; i < count; ++i) {
                                        String attrName = this.tokenizer.attributeName(i);
                                        if ("href".equals(attrName)) {
                                            href = UrlUtils.resolve(this.baseUrl, this.tokenizer.attributeValue(i));
                                        } else if ("name".equals(attrName)) {
                                            name = this.tokenizer.attributeValue(i);
                                        } else if ("id".equals(attrName)) {
                                            id = this.tokenizer.attributeValue(i);
                                        }
                                    }

                                    if (StringUtils.isNotEmpty(id)) {
                                        this.canvas.setAnchorName(id);
                                    } else if (StringUtils.isNotEmpty(name)) {
                                        this.canvas.setAnchorName(name);
                                    }

                                    // href starts as "" so this branch runs even without an href
                                    // attribute, and an empty link target is started in that case.
                                    if (href != null) {
                                        // Writes out text still buffered for a previous link under
                                        // that link's index before anchorIndex is replaced by the
                                        // new link.
                                        this.flushPendingText();
                                        this.anchorIndex = this.canvas.startLink(-1, -1, false, false, (byte)1, StringUtils.toBytes(href));
                                    }

                                    // openInline parses the link's children and closes the link
                                    // itself, so handled is set and closeTag is not called for a.
                                    this.openInline("a");
                                    handled = true;
                                } else if ("img".equals(tag)) {
                                    this.handleImg();
                                } else if ("font".equals(tag)) {
                                    count = this.tokenizer.attributeCount();
                                    String color = null;
                                    String sizeValue = null;

                                    for(i = 0; i < count; ++i) {
                                        String attrName = this.tokenizer.attributeName(i);
                                        if ("color".equals(attrName)) {
                                            color = this.tokenizer.attributeValue(i);
                                        }

                                        if ("size".equals(attrName)) {
                                            sizeValue = this.tokenizer.attributeValue(i);
                                        }
                                    }

                                    // Starts from the inherited color; a color attribute replaces
                                    // it only when CssParser.parseColor returns something other
                                    // than -1.
                                    int fontColor = this.fontColor;
                                    if (StringUtils.isNotEmpty(color)) {
                                        int c = CssParser.parseColor(color);
                                        if (c != -1) {
                                            fontColor = c;
                                        }
                                    }

                                    this.canvas.setFontColor(fontColor);
                                    // The size attribute picks one of two pixel sizes: size="5"
                                    // gives 16, while size="3" or no size attribute gives 8. The
                                    // font end tag undoes both settings in closeTag.
                                    int size = 1;
                                    if (StringUtils.isNotEmpty(sizeValue)) {
                                        size = StringUtils.parseInt(sizeValue);
                                    }

                                    int fontPx = size > 4 ? 16 : 8;
                                    this.canvas.setFontSize(fontPx);
                                } else if ("select".equals(tag)) {
                                    // Starts collecting a select; its options are gathered until
                                    // the select end tag builds the control in closeTag.
                                    count = this.tokenizer.attributeCount();
                                    this.inSelect = true;
                                    // With no attributes at all the control gets the fixed name
                                    // emptyName.
                                    if (count <= 0) {
                                        this.selectName = "emptyName";
                                    } else {
                                        String selName = "";
                                        boolean multiple = false;

                                        for(i = 0; i < count; ++i) {
                                            String attrName = this.tokenizer.attributeName(i);
                                            if ("name".equals(attrName)) {
                                                selName = this.tokenizer.attributeValue(i);
                                            } else if ("multiple".equals(attrName)) {
                                                // A multiple attribute with no value counts as true.
                                                // With a value, only true or multiple
                                                // (case-insensitive) turn it on, so multiple="no"
                                                // gives false.
                                                String mval = this.tokenizer.attributeValue(i);
                                                if (mval != null) {
                                                    String m = mval.toLowerCase();
                                                    multiple = "true".equals(m) || "multiple".equals(m);
                                                } else {
                                                    multiple = true;
                                                }
                                            }
                                        }

                                        if (selName == null) {
                                            selName = "";
                                        }

                                        this.selectName = selName;
                                        this.selectMultiple = multiple;
                                    }
                                } else if ("option".equals(tag)) {
                                    // The value defaults to the empty string, and selected counts
                                    // by its presence alone, whatever its value. The label arrives
                                    // later through appendText while inOption is set.
                                    count = this.tokenizer.attributeCount();
                                    String value = "";
                                    this.inOption = true;
                                    boolean selected = false;

                                    for(i = 0; i < count; ++i) {
                                        String attrName = this.tokenizer.attributeName(i);
                                        String val = this.tokenizer.attributeValue(i);
                                        if ("value".equals(attrName)) {
                                            value = val;
                                        } else if ("selected".equals(attrName)) {
                                            selected = true;
                                        }
                                    }

                                    this.optionValue = value;
                                    this.optionSelected = selected;
                                } else if ("title".equals(tag)) {
                                    // These three flags redirect text in appendText until the
                                    // matching end tag clears them in closeTag.
                                    this.inTitle = true;
                                } else if ("style".equals(tag)) {
                                    this.inStyle = true;
                                } else if ("script".equals(tag)) {
                                    this.inScript = true;
                                } else if ("hr".equals(tag)) {
                                    this.handleHr();
                                } else if (!"big".equals(tag) && !"small".equals(tag)) {
                                    if (!"b".equals(tag) && !"strong".equals(tag)) {
                                        if (!"i".equals(tag) && !"italic".equals(tag) && !"u".equals(tag)) {
                                            if ("p".equals(tag)) {
                                                this.openBlock("p");
                                                handled = true;
                                            } else if ("div".equals(tag)) {
                                                this.openBlock("div");
                                                handled = true;
                                            } else if ("span".equals(tag)) {
                                                this.openInline("span");
                                                handled = true;
                                            } else if ("base".equals(tag)) {
                                                // Only the href attribute matters. An empty or
                                                // missing value sets baseHref to the empty string,
                                                // which handleImg treats as having no base.
                                                count = this.tokenizer.attributeCount();

                                                for(i = 0; i < count; ++i) {
                                                    String attrName = this.tokenizer.attributeName(i);
                                                    String value = this.tokenizer.attributeValue(i);
                                                    if ("href".equals(attrName)) {
                                                        if (value == null || value.length() == 0) {
                                                            value = "";
                                                        }

                                                        this.baseHref = value;
                                                    }
                                                }
                                            } else if ("meta".equals(tag)) {
                                                this.handleMeta();
                                            } else if ("textarea".equals(tag)) {
                                                this.handleTextarea();
                                            } else if ("ucf".equals(tag)) {
                                                this.handleButton();
                                            } else if (!"h1".equals(tag) && !"h2".equals(tag) && !"h3".equals(tag) && !"h4".equals(tag) && !"h5".equals(tag) && !"h6".equals(tag)) {
                                                if ("link".equals(tag)) {
                                                    this.handleLink();
                                                } else if ("li".equals(tag)) {
                                                    // Only marks that the next written text needs a list
                                                    // marker; the end tag moves to a new line and
                                                    // advances ordered numbering.
                                                    this.pendingBullet = true;
                                                } else if ("ul".equals(tag)) {
                                                    // Unordered lists clear orderedList, so their items
                                                    // get the fixed marker instead of a number.
                                                    this.inList = true;
                                                    this.orderedList = false;
                                                    this.canvas.newLine();
                                                } else if ("ol".equals(tag)) {
                                                    this.startOrderedList();
                                                } else if ("table".equals(tag)) {
                                                    // When tables are not supported, inTable stays
                                                    // false, so appendText does not drop text that lies
                                                    // outside cells.
                                                    if (BrowserContext.supportsTables()) {
                                                        this.inTable = true;
                                                        this.inCell = false;
                                                        this.canvas.startTable();
                                                    }
                                                } else if ("tr".equals(tag)) {
                                                    this.canvas.startRow();
                                                } else if (!"td".equals(tag) && !"th".equals(tag)) {
                                                    if ("body".equals(tag)) {
                                                        this.openBlock("body");
                                                        handled = true;
                                                    } else if ("embed".equals(tag)) {
                                                        this.handleEmbed();
                                                    }
                                                } else {
                                                    // inCell lets appendText write text, because text
                                                    // inside a table but outside any cell is dropped. th
                                                    // cells are also bold until their end tag.
                                                    this.inCell = true;
                                                    this.canvas.startCell();
                                                    if ("th".equals(tag)) {
                                                        this.pushBold();
                                                    }
                                                }
                                            } else {
                                                // h1 to h6 go to openBlock under their own name,
                                                // which picks the heading font size.
                                                this.openBlock(tag);
                                                handled = true;
                                            }
                                        }
                                    } else {
                                        this.pushBold();
                                    }
                                }
                            }
                        }

                        // Tags whose handler did not parse children are processed here: the nested
                        // call parses their children, and then closeTag undoes the state the start
                        // tag set.
                        if (!handled) {
                            this.yieldIfNeeded();
                            this.closeTag(tag);
                        }

                        if (!this.finished) {
                            // The nested parse returns with the end-tag token current. Token type
                            // 3 is required at this point, and advance() moves past it so that the
                            // next iteration sees the token after the element.
                            this.tokenizer.require(3);
                            this.tokenizer.advance();
                        }
                        break;
                    case 3:
                        // An end tag ends this nesting level after writing out the gathered text.
                        // The token is not consumed here; the start-tag branch of the caller
                        // consumes it.
                        if (buffer != null && buffer.length() > 0) {
                            this.appendText(buffer.toString());
                            buffer.setLength(0);
                        }

                        done = true;
                        break;
                    default:
                        String text = this.tokenizer.text();
                        if (text != null && text.length() > 0 && text != null && text.length() > 0) {
                            // Types 4 and 6 (6 only while the tokenizer reports a tag name) are
                            // gathered as text, type 9 goes to handleUcad, and other types are
                            // skipped.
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
                // An OutOfMemoryError is reported to the context and swallowed; the loop continues
                // unless done or finished was already set.
                if (this.context != null) {
                    this.context.onOutOfMemory();
                }
            }
        } while(!done && !this.finished);

    }

    /**
     * Routes one chunk of text by the current mode: stylesheet text, title, dropped script text,
     * option label, textarea value or visible text. Null or empty text is ignored, and so is text
     * inside a table but outside a cell.
     */
    private void appendText(String text) {
        if (text != null && text.length() != 0) {
            if (!this.inTable || this.inCell) {
                if (this.inStyle) {
                    this.parseStyleSheet(text);
                } else if (this.inTitle) {
                    this.canvas.addTitle(StringUtils.toBytes(text));
                } else if (!this.inScript) {
                    if (this.inOption) {
                        // The option label and the textarea text are replaced rather than
                        // appended, so only the last chunk before the end tag is kept.
                        this.optionLabel = text;
                    } else if (this.inTextarea) {
                        this.textareaText = text;
                    } else {
                        // The marker is added once per li. With listItemNumber 3 the text Apple
                        // becomes 3.Apple; in an unordered list a fixed marker character is
                        // prepended instead.
                        if (this.inList && this.pendingBullet) {
                            if (this.orderedList) {
                                text = (new StringBuffer()).append(this.listItemNumber).append(".").append(text).toString();
                            } else {
                                text = (new StringBuffer()).append("\u25c7").append(text).toString();
                            }

                            this.pendingBullet = false;
                        }

                        // Inside a link the text waits in pendingText, so the whole link text is
                        // written in one call with the link index.
                        if (this.anchorIndex != -1) {
                            this.pendingText.append(text);
                        } else {
                            // anchorIndex is -1 on this path, and table content is written with
                            // alignment 0.
                            this.canvas.writeChars(text.toCharArray(), this.anchorIndex, this.inTable ? 0 : this.textAlign);
                        }

                        // A repaint may be requested after each visible chunk.
                        this.yieldIfNeededTimer();
                    }
                }
            }
        }
    }

    /**
     * Writes the buffered link text with the current anchorIndex. If StringUtils.isNumber accepts
     * the text, the reading position is recorded when its heading level is the lowest so far.
     * Callers clear anchorIndex themselves.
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

    /**
     * Asks for a repaint while loading has not stopped. There are two triggers: more than 1000 ms
     * since BrowserContext.lastPaintTime together with every 32nd such check, or, before the first
     * repaint, more pending canvas items than settings.flushThreshold.
     */
    private void yieldIfNeededTimer() {
        if (this.resourceLoader == null || !this.resourceLoader.isStopped()) {
            // paintCounter is incremented only when the time test passes, because &&
            // short-circuits. With the last paint long ago, the 32nd, 64th and later multiples of
            // qualifying checks trigger a repaint.
            if (System.currentTimeMillis() - BrowserContext.lastPaintTime > 1000L && ++this.paintCounter % 32 == 0 || this.firstPaint && this.canvas.pendingCount > this.settings.flushThreshold) {
                if (this.firstPaint) {
                    this.firstPaint = false;
                }

                this.repaintHandler.requestRepaint();
            }

        }
    }

    /**
     * Undoes, by tag name, the state that a start tag set. Tags that openBlock or openInline close
     * themselves (a, p, div, span, h1 to h6) fall into empty branches.
     */
    private void closeTag(String tag) {
        // Inside a script every end tag except script is ignored, which matches the start-tag
        // guard in parseTokens.
        if (this.inScript && !"script".equals(tag)) {
            return;
        }

        if ("form".equals(tag)) {
            // Controls added after the form closes get form id -1.
            this.formId = -1;
            this.canvas.newLine();
        } else if (!"a".equals(tag)) {
            // Reverses the color and size set by the font start tag.
            if ("font".equals(tag)) {
                this.canvas.resetFont();
                this.canvas.endInline();
            } else if ("select".equals(tag)) {
                // Builds the select control once from the collected options, with a width of half
                // of settings.maxWidth (240 becomes 120). The name bytes are passed as both the
                // name and the id argument.
                if (this.inSelect) {
                    this.inSelect = false;
                    byte[] nameBytes = StringUtils.toBytes(this.selectName);
                    this.canvas.addSelect(nameBytes, nameBytes, this.selectMultiple, false,
                            this.formId, -1, (byte)0, this.selectOptions, this.settings.maxWidth >> 1);

                    this.selectOptions = null;
                }
            } else if ("option".equals(tag)) {
                // Each option end tag appends {label, value bytes, selected} to the list for the
                // enclosing select and then resets the option state.
                if (this.selectOptions == null) {
                    this.selectOptions = new Vector();
                }

                Object[] opt = new Object[]{this.optionLabel, StringUtils.toBytes(this.optionValue),
                        new Boolean(this.optionSelected)};
                this.selectOptions.addElement(opt);
                this.inOption = false;
                this.optionValue = null;
                this.optionLabel = null;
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
                                // The textarea control is added at the end tag with the last text
                                // chunk as its value, and a missing name becomes an empty byte
                                // array. Because of the inTextarea check, a stray end tag adds
                                // nothing.
                                if ("textarea".equals(tag)) {
                                    byte[] nameBytes = StringUtils.toBytes(this.textareaName);
                                    byte[] valueBytes = StringUtils.toBytes(this.textareaText);
                                    if (nameBytes == null) {
                                        nameBytes = new byte[0];
                                    }

                                    if (this.inTextarea) {
                                        this.canvas.addTextInput(nameBytes, valueBytes, nameBytes, 0, 0, -1, 18, this.formId, -1, false);
                                    }

                                    this.inTextarea = false;
                                    this.textareaText = null;
                                    this.textareaName = null;
                                } else if (!"h1".equals(tag) && !"h2".equals(tag) && !"h3".equals(tag) && !"h4".equals(tag) && !"h5".equals(tag) && !"h6".equals(tag)) {
                                    if ("li".equals(tag)) {
                                        // Ordered numbering advances at the li end tag, so an li
                                        // without an end tag does not advance it.
                                        if (this.orderedList) {
                                            ++this.listItemNumber;
                                        }

                                        this.canvas.newLine();
                                    } else if ("ul".equals(tag)) {
                                        this.inList = false;
                                    } else if ("ol".equals(tag)) {
                                        this.inList = false;
                                    } else if ("table".equals(tag)) {
                                        this.inTable = false;
                                        this.canvas.endTable();
                                    } else if (!"tr".equals(tag)) {
                                        if ("td".equals(tag) || "th".equals(tag)) {
                                            // th also ends the bold style that pushBold started at
                                            // the start tag.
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
     * Handles the ucf tag. Its type attribute is passed as the first argument and value as the
     * second to inputHandler.onInput, but only when a type attribute exists.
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

    /**
     * Records the textarea name and enters textarea mode; appendText takes the text and closeTag
     * adds the control.
     */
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

    /**
     * Handles two http-equiv cases. refresh adds a delay-and-target entry to refreshUrls, and
     * content-type, when the tokenizer has no charset yet, may restart decoding. Other meta tags
     * are ignored.
     */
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

        // refresh is matched case-insensitively. refreshUrls is created before parsing starts, so
        // even content that fails to parse leaves an empty list in place.
        if (StringUtils.isNotEmpty(httpEquiv) && "refresh".equals(httpEquiv.toLowerCase())) {
            if (this.refreshUrls == null) {
                this.refreshUrls = new Vector();
            }

            try {
                String delay = null;
                String url = null;
                if (StringUtils.isNotEmpty(content)) {
                    int i = 0;
                    int len = content.length();

                    for(; i != len && content.charAt(i) == ' '; ++i) {
                    }

                    // The delay is the text up to the first comma, semicolon or space. For "5;
                    // url=page.html", i stops on the semicolon at 1 and the delay is "5". Content
                    // with no separator, such as "10", is all delay.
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
                        // Looks for lower-case url first and then upper-case URL; mixed forms such
                        // as Url are not found.
                        if ((urlIndex = content.indexOf("url", i)) == -1) {
                            urlIndex = content.indexOf("URL", i);
                        }

                        // skip an optional "url =" prefix before the target
                        if (urlIndex == start) {
                            // Continuing the example, i has moved past the semicolon and the space
                            // to 3, and url is found at 3. start moves to 6 and then past the = to
                            // 7, giving page.html. Without an =, start falls back to i, so a
                            // target that merely begins with url is kept whole.
                            start += 3;

                            for(; start != len && content.charAt(start) == ' '; ++start) {
                            }

                            if (start != len && content.charAt(start) == '=') {
                                ++start;

                                for(; start != len && content.charAt(start) == ' '; ++start) {
                                }
                            } else {
                                start = i;
                            }
                        }

                        int end = len;
                        // A quoted target is cut at the last matching quote. For 0;URL='x.html'
                        // start moves past the opening quote to 7, end steps back from 14 to the
                        // closing quote at 13, and the target is x.html.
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

                        // If no closing quote is found, end reaches start and is reset to len, so
                        // the target runs to the end of the content.
                        if (end == start) {
                            end = len;
                        }

                        // The target is resolved against resourceLoader.baseUrl, not against
                        // this.baseUrl.
                        if (start < len) {
                            url = content.substring(start, end).trim();
                            url = UrlUtils.resolve(this.resourceLoader.baseUrl, url);
                        }
                    }
                }

                // A missing delay becomes 0 and a missing target becomes the loader's base URL.
                // Any exception during this parsing drops the entry silently.
                String entry = StringUtils.join(StringUtils.isEmpty(delay) ? "0" : delay, ";", StringUtils.isEmpty(url) ? this.resourceLoader.baseUrl : url);
                this.refreshUrls.addElement(StringUtils.join(httpEquiv, "|", entry));
            } catch (Exception e) {
            }
        } else if (StringUtils.isNotEmpty(httpEquiv) && "content-type".equals(httpEquiv.toLowerCase()) && content != null && StringUtils.isEmpty(this.tokenizer.charset)) {
            String[] contentTypeParts = StringUtils.splitContentType(content);
            if (StringUtils.isEmpty(contentTypeParts[1])) {
                return;
            }

            // Only gb2312 reopens the tokenizer, at its current position and with that encoding;
            // an UnsupportedEncodingException leaves decoding unchanged.
            if ("gb2312".equals(contentTypeParts[1].toLowerCase())) {
                try {
                    this.tokenizer.reopen(this.tokenizer.position, contentTypeParts[1]);
                } catch (UnsupportedEncodingException e) {
                }
            }
        }

    }

    /**
     * Style code 1 is pushed for b, strong and th, and closeTag ends it with endInline.
     */
    private void pushBold() {
        this.canvas.pushStyle(1);
    }

    /**
     * Picks the hr border value from CSS: first an #id rule, then a rule for the class value,
     * which wins when both exist because it is applied later. If neither gives a value, the
     * starting value stays and the second setBorder argument is 0; otherwise it is 1.
     */
    private void handleHr() {
        String id = null;
        String className = null;
        int attrCount = this.tokenizer.attributeCount();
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

    /**
     * Adds an image or a placeholder and, when images are being loaded, requests the image through
     * loadResource. An img with no attributes, or with no usable src, adds nothing.
     */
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

        // When AppState.state is 0, the given width and height are replaced by a placeholder box
        // sized from the context font: one fixed character plus 2, or the alt text width plus 4,
        // capped at maxWidth - 2. For example, alt text 250 wide with maxWidth 240 gives 238.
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

        // Sizes are passed to addImage as negative values.
        int negWidth = -w;
        int negHeight = -h;
        boolean centered = !this.inTable && this.textAlign == 1;
        // noselect images get no link (index -1), and an image inside an open link joins that
        // link. Otherwise a link named img is created for this image alone, and anchorIndex is
        // reset so that following text is not linked.
        if (noSelect) {
            this.canvas.addImage(StringUtils.toBytes(src), negWidth, negHeight, centered, -1, StringUtils.toBytes(alt));
        } else if (this.anchorIndex != -1) {
            this.canvas.addImage(StringUtils.toBytes(src), negWidth, negHeight, centered, this.anchorIndex, StringUtils.toBytes(alt));
        } else {
            this.anchorIndex = this.canvas.addImageLink(-1, true, (byte)1, StringUtils.toBytes("img"));
            this.canvas.addImage(StringUtils.toBytes(src), negWidth, negHeight, centered, this.anchorIndex, StringUtils.toBytes(alt));
            this.anchorIndex = -1;
        }


        boolean blockImages;
        // Image loading is skipped for render modes 2 and 4 when StringUtils.isAbsolute accepts
        // settings.docType, and whenever AppState.state is 0.
        blockImages = (this.settings.renderMode == 2 || this.settings.renderMode == 4) && StringUtils.isAbsolute(this.settings.docType);

        if (!blockImages && AppState.state != 0 && src != null && src.length() != 0 && this.resourceLoader != null) {
            this.loadResource(src, 1);
        }

        this.yieldIfNeededTimer();
    }

    /**
     * Releases the tokenizer and the canvas and drops every reference and buffer held for parsing.
     * Afterwards the tokenizer and canvas fields are null, so the parsing methods cannot run
     * again.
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

    /**
     * Loads an external stylesheet only for rel=stylesheet with type=text/css, both compared
     * exactly, and a non-empty resolved href.
     */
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
                // loadResource with kind 2 makes this parser the loader's owner if none is set.
                // The parsing thread then waits on this object's monitor until it is notified; any
                // exception, including interruption, is ignored and parsing continues.
                synchronized(this) {
                    this.loadResource(linkHref, 2);
                    this.wait();
                }
            } catch (Exception e) {
            }

        }
    }

    /**
     * Adds one form control from an input tag according to its type attribute, which defaults to
     * text. Unknown types become plain text inputs.
     */
    private void handleInput() {
        String name = "";
        String val = "";
        String id = "";
        String type = "text";
        // The maximum length is 8192 when no maxlength is given.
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
                // disabled counts only with the exact value true, while checked counts by its
                // presence alone.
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
                    // extend="cameraModel" selects a different mode code for file inputs below.
                    ucadFlag = extendVal.equals("cameraModel");
                }
            }
        }

        byte[] nameBytes = StringUtils.toBytes(name);
        // id starts as the empty string, so the name bytes stand in for the id only when the
        // tokenizer returns null as an id value.
        byte[] idBytes = id == null ? nameBytes : StringUtils.toBytes(id);
        byte[] valueBytes = StringUtils.toBytes(val);
        byte disabledFlag;
        int kind;
        // text gives kind 0 and password gives kind 1.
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
                // File inputs get mode 6, or 62 with the cameraModel extend value, and 61 whenever
                // BrowserContext.supportsFileUpload() is false.
                disabledFlag = 6;
                if (ucadFlag) {
                    disabledFlag = 62;
                }

                if (BrowserContext.supportsFileUpload()) {
                    this.canvas.addFileInput(nameBytes, this.formId, idBytes, (byte[])null, disabledFlag);
                } else {
                    this.canvas.addFileInput(nameBytes, this.formId, idBytes, (byte[])null, (byte)61);
                }
            } else if ("hidden".equals(type)) {
                this.canvas.addHiddenInput(nameBytes, valueBytes, this.formId, idBytes);
            } else if ("image".equals(type)) {
                // Image inputs resolve their src against baseUrl and request the image as an img
                // tag does, through loadResource with kind 1.
                src = UrlUtils.resolve(this.baseUrl, src);
                this.canvas.addImageInput(this.formId, nameBytes, idBytes, StringUtils.toBytes(src), StringUtils.toBytes(altText), widthVal, heightVal, false);
                if (src != null && src.length() != 0) {
                    this.loadResource(src, 1);
                }
            } else {
                this.canvas.addTextInput(nameBytes, valueBytes, idBytes, 1, -1, maxLen, 0, this.formId, -1, disabled);
            }
        } else {
            // submit and button give kind 4 and reset gives kind 5; the one-byte array holds 2
            // when disabled and 0 otherwise.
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
            // The first pass counts the file fields so that MultipartWriter receives the total
            // along with each file's running index. values must be at least as long as names, and
            // empty names are skipped.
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
                    // Fields named clientAction are left out of the body.
                    if (!"clientAction".equals(name)) {
                        if (path != null && (path.startsWith("/") && !path.endsWith("/") || path.startsWith("photo://"))) {
                            // i counts the files written so far, so the first file gets index 0.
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
                                // Content-Type is chosen from the extension case-insensitively, so
                                // pic.JPG gets image/jpeg; unknown extensions get
                                // application/octet-stream.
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
                                // Part headers, including the field name and filename, are encoded
                                // with the form charset. The same boundary literal must appear
                                // here, in plain fields and in the closing delimiter.
                                byte[] headerBytes = StringUtils.encodeFormValue(partBuf.toString(), charset);
                                outputStream.write(headerBytes);
                                MultipartWriter.write(path, outputStream, loader, settings, fileIndex, fileCount, fromPhoto);
                                outputStream.write("\r\n".getBytes());
                            }
                        } else {
                            // For plain fields the header is written with the platform default
                            // encoding through getBytes() and the value with the form charset.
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

            // The closing delimiter is the boundary with -- before and after it. An IOException
            // anywhere ends writing silently, so the delimiter can be missing.
            outputStream.write("--".getBytes());
            outputStream.write("----------izQ290kHh6g3Yn2IeyJCoc".getBytes());
            outputStream.write("--\r\n".getBytes());
        } catch (IOException e) {
        }

        return new byte[0];
    }

    /**
     * Numbering restarts at 1 for each ol start tag.
     */
    private void startOrderedList() {
        this.inList = true;
        this.orderedList = true;
        this.listItemNumber = 1;
        this.canvas.newLine();
    }

    /**
     * Resolves and applies block style for p, div, body and h1 to h6, parses the children, then
     * restores the inherited values. Font properties come from the first source that sets them, in
     * this order: inline style, tag#id, #id, tag with the first class, the whole class value,
     * collected rules for #id, .class and the tag, then the bare tag. Background and borders
     * follow the same order through the background flags.
     */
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

        // Both flag sets start empty for this element, so what the parent resolved does not block
        // lookups here. Inherited values stay in the fields until some source overrides them.
        this.backgroundFlagsSet = 0;
        this.styleFlagsSet = 0;
        int prevFontColor = this.fontColor;
        int prevFontSize = this.fontSize;
        int prevBgColor = this.backgroundColor;
        // All six border values are cleared, so a block draws only the borders its own rules
        // define.
        this.borderWidths[0][0] = -1;
        this.borderWidths[0][1] = -1;
        this.borderWidths[0][2] = -1;
        this.borderWidths[1][0] = -1;
        this.borderWidths[1][1] = -1;
        this.borderWidths[1][2] = -1;
        boolean isHeading = false;
        // Headings override the inherited size: h1 and h2 get 16, h3 and h4 get 0, and h5 and h6
        // get 8. The heading flag goes to setBlockStyle, and a CSS font-size can still replace
        // these values.
        if (!"h1".equals(tag) && !"h2".equals(tag)) {
            if (!"h3".equals(tag) && !"h4".equals(tag)) {
                if ("h5".equals(tag) || "h6".equals(tag)) {
                    this.fontSize = 8;
                    isHeading = true;
                }
            } else {
                this.fontSize = 0;
                isHeading = true;
            }
        } else {
            this.fontSize = 16;
            isHeading = true;
        }

        // Inside a table the text-align bit is set in advance, so CSS alignment never applies
        // there.
        if (this.inTable) {
            this.styleFlagsSet |= 4;
        }

        // The inline style is parsed into a declaration table. A parse exception leaves this
        // source unused, and the lookups below still run.
        if (inlineStyle != null) {
            CssParser parser = new CssParser();

            try {
                Hashtable rules = parser.parseDeclarations(inlineStyle);
                this.applyFontTable(rules);
                this.applyBackgroundTable(rules);
            } catch (Exception e) {
            }
        }

        // Selectors are tried as built strings, for example div#main before #main.
        if (id != null) {
            if (!StringUtils.hasFlag(this.styleFlagsSet, 1)) {
                this.applyStyle((new StringBuffer()).append(tag).append("#").append(id).toString());
            }

            if (!StringUtils.hasFlag(this.backgroundFlagsSet, 1)) {
                this.applyBorderStyle((new StringBuffer()).append(tag).append("#").append(id).toString());
            }
        }

        if (id != null) {
            if (!StringUtils.hasFlag(this.styleFlagsSet, 1)) {
                this.applyIdStyle(id);
            }

            if (!StringUtils.hasFlag(this.backgroundFlagsSet, 1)) {
                this.applyBorderStyle((new StringBuffer()).append("#").append(id).toString());
            }
        }

        if (className != null) {
            String firstClass;
            // With several space-separated classes, the tag selector uses only the first one
            // (div.a for "a b"), while applyFontStyle and the collected rules below receive the
            // whole value.
            if (className.indexOf(32) == -1) {
                firstClass = className;
            } else {
                firstClass = ((String[])StringUtils.split(className, " "))[0];
            }

            if (!StringUtils.hasFlag(this.styleFlagsSet, 1)) {
                this.applyStyle((new StringBuffer()).append(tag).append(".").append(firstClass).toString());
            }

            if (!StringUtils.hasFlag(this.backgroundFlagsSet, 1)) {
                this.applyBorderStyle((new StringBuffer()).append(tag).append(".").append(firstClass).toString());
            }
        }

        if (className != null) {
            if (!StringUtils.hasFlag(this.styleFlagsSet, 1)) {
                this.applyFontStyle(className);
            }

            if (!StringUtils.hasFlag(this.backgroundFlagsSet, 1)) {
                this.applyBorderStyleById(className);
            }
        }

        Hashtable merged;
        // collectRules gets the selector together with the ancestor stacks. This element has not
        // been pushed yet, so only its ancestors are seen.
        if (id != null && (!StringUtils.hasFlag(this.styleFlagsSet, 1) || !StringUtils.hasFlag(this.backgroundFlagsSet, 1))) {
            merged = CssParser.collectRules("#" + id, this.idStack, this.classStack, this.tagStack, this.cssRules);
            this.applyFontTable(merged);
            this.applyBackgroundTable(merged);
        }

        if (className != null && (!StringUtils.hasFlag(this.styleFlagsSet, 1) || !StringUtils.hasFlag(this.backgroundFlagsSet, 1))) {
            merged = CssParser.collectRules("." + className, this.idStack, this.classStack, this.tagStack, this.cssRules);
            this.applyFontTable(merged);
            this.applyBackgroundTable(merged);
        }

        if (!StringUtils.hasFlag(this.styleFlagsSet, 1) || !StringUtils.hasFlag(this.backgroundFlagsSet, 1)) {
            merged = CssParser.collectRules(tag, this.idStack, this.classStack, this.tagStack, this.cssRules);
            this.applyFontTable(merged);
            this.applyBackgroundTable(merged);
        }

        if (!StringUtils.hasFlag(this.styleFlagsSet, 1)) {
            this.applyStyle(tag);
        }

        if (!StringUtils.hasFlag(this.backgroundFlagsSet, 1)) {
            this.applyBorderStyle(tag);
        }

        // Pushed before the children are parsed, so their rule lookups see this element as an
        // ancestor; it is popped at the end.
        this.pushStyleContext(tag, id, className);
        // Row 1 is copied now because nested blocks reset the shared borderWidths while the
        // children are parsed.
        int[] prevBorderWidths = new int[]{this.borderWidths[1][0], this.borderWidths[1][1], this.borderWidths[1][2]};
        // Row 0 is sent before the children only when its first two values are set.
        if (this.borderWidths[0][0] != -1 && this.borderWidths[0][1] != -1) {
            this.canvas.setBorder(this.borderWidths[0][0], this.borderWidths[0][1], this.borderWidths[0][2]);
        }

        if (this.fontSize != -1) {
            this.canvas.setBlockStyle(isHeading ? 1 : 0, this.fontSize);
        }

        if (this.fontColor != -1) {
            this.canvas.setFontColor(this.fontColor);
        }

        this.canvas.beginBlock(true, false);
        // A background value of 0 is passed as 1, and an unset value (-1) uses
        // canvas.defaultLeading.
        if (this.backgroundColor != -1) {
            this.canvas.setLinePosition(this.backgroundColor == 0 ? this.backgroundColor + 1 : this.backgroundColor, true);
        } else {
            this.canvas.setLinePosition(this.canvas.defaultLeading, true);
        }

        // The children are parsed here, and the call returns at this block's end-tag token, which
        // parseTokens then consumes.
        this.yieldIfNeeded();
        // Restoring uses the values saved on entry, so nested blocks may change the fields freely.
        if (prevFontColor != -1) {
            this.canvas.setFontColor(prevFontColor);
        }

        if (prevFontSize != -1) {
            this.canvas.endInline();
        }

        this.fontColor = prevFontColor;
        this.fontSize = prevFontSize;
        this.textAlign = prevAlign;
        this.backgroundColor = prevBgColor;
        this.canvas.endBlock(true);
        // Row 1 borders saved before the children are sent after the block ends, and only when
        // their first two values are set.
        if (prevBorderWidths[0] != -1 && prevBorderWidths[1] != -1) {
            this.canvas.setBorder(prevBorderWidths[0], prevBorderWidths[1], prevBorderWidths[2]);
        }

        this.popStyleContext();
    }

    /**
     * Like openBlock but for a and span: only color, alignment and font size are resolved, in the
     * order inline style, #id, whole class value, collected rules for #id, .class and the tag, the
     * bare tag, and a:link for links. No block is started, and background and border flags are not
     * touched.
     */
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

        int prevAlign = this.textAlign;
        int prevFontColor = this.fontColor;
        int prevFontSize = this.fontSize;
        this.styleFlagsSet = 0;
        if (this.inTable) {
            this.styleFlagsSet |= 4;
        }

        // The inline style is parsed only when its text contains color, font-size or text-align;
        // background-color also matches because it contains color.
        if (inlineStyle != null && (inlineStyle.indexOf("color") != -1 || inlineStyle.indexOf("font-size") != -1 || inlineStyle.indexOf("text-align") != -1)) {
            CssParser parser = new CssParser();

            try {
                this.applyFontTable(parser.parseDeclarations(inlineStyle));
            } catch (Exception e) {
            }
        }

        if (id != null && !StringUtils.hasFlag(this.styleFlagsSet, 1)) {
            this.applyIdStyle(id);
        }

        if (className != null && !StringUtils.hasFlag(this.styleFlagsSet, 1)) {
            this.applyFontStyle(className);
        }

        if (!StringUtils.hasFlag(this.styleFlagsSet, 1)) {
            if (id != null) {
                Hashtable merged = CssParser.collectRules("#" + id, this.idStack, this.classStack, this.tagStack, this.cssRules);
                this.applyFontTable(merged);
            }

            if (className != null && !StringUtils.hasFlag(this.styleFlagsSet, 1)) {
                Hashtable merged = CssParser.collectRules("." + className, this.idStack, this.classStack, this.tagStack, this.cssRules);
                this.applyFontTable(merged);
            }

            if (!StringUtils.hasFlag(this.styleFlagsSet, 1)) {
                Hashtable merged = CssParser.collectRules(tag, this.idStack, this.classStack, this.tagStack, this.cssRules);
                this.applyFontTable(merged);
            }
        }

        if (!StringUtils.hasFlag(this.styleFlagsSet, 1)) {
            this.applyStyle(tag);
        }

        // Links try the a:link selector last, after the bare a selector.
        if ("a".equals(tag) && !StringUtils.hasFlag(this.styleFlagsSet, 1)) {
            this.applyStyle("a:link");
        }

        this.pushStyleContext(tag, id, className);
        // Font size and color are applied before the children. Alignment takes effect only through
        // appendText's use of textAlign.
        if (this.fontSize != -1) {
            this.canvas.setFontSize(this.fontSize);
        }

        if (this.fontColor != -1) {
            this.canvas.setFontColor(this.fontColor);
        }

        this.yieldIfNeeded();
        // A link still open after its children is written out before the font is restored, so its
        // text keeps the link's color and size; anchorIndex is then cleared. An img inside the
        // link reuses this index in handleImg.
        if ("a".equals(tag) && this.anchorIndex != -1) {
            this.flushPendingText();
            this.anchorIndex = -1;
        }

        this.textAlign = prevAlign;
        this.fontColor = prevFontColor;
        this.fontSize = prevFontSize;
        if (prevFontColor != -1) {
            this.canvas.setFontColor(prevFontColor);
        }

        if (prevFontSize != -1) {
            this.canvas.endInline();
        }

        this.popStyleContext();
    }

    /**
     * Adds the rules from one piece of stylesheet text to the shared table. The table is created
     * on first use with initial capacity 60 and kept for later style text. Parse exceptions are
     * ignored, leaving whatever rules were stored before the failure.
     */
    public final void parseStyleSheet(String cssText) {
        if (this.cssRules == null) {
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
     * Each stack is popped only when it is not empty, so an extra pop cannot throw
     * EmptyStackException.
     */
    private void popStyleContext() {
        if (!this.tagStack.empty()) {
            this.tagStack.pop();
        }

        if (!this.classStack.empty()) {
            this.classStack.pop();
        }

        if (!this.idStack.empty()) {
            this.idStack.pop();
        }

    }

    /**
     * The placeholder strings keep the id and class stacks in step with the tag stack when an
     * element has no id or class.
     */
    private void pushStyleContext(String tag, String id, String className) {
        String idKey = id == null ? "default-id" : (new StringBuffer()).append("#").append(id).toString();
        String classKey = className == null ? "default-class" : (new StringBuffer()).append(".").append(className).toString();
        this.idStack.push(idKey);
        this.classStack.push(classKey);
        this.tagStack.push(tag);
    }

    /**
     * Does the same three-property fill as applyStyle, but looks up a class value with lookupColor
     * and lookupRaw; a null class value does nothing.
     */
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

        // Sets bit 1 once color, alignment and size are all resolved, which stops every later
        // source.
        if (StringUtils.hasFlag(this.styleFlagsSet, 2) && StringUtils.hasFlag(this.styleFlagsSet, 4) && StringUtils.hasFlag(this.styleFlagsSet, 8)) {
            this.styleFlagsSet |= 1;
        }

    }

    private void applyIdStyle(String id) {
        this.applyStyle("#" + id);
    }

    /**
     * Fills the unresolved font properties from the rule for one selector: property code 1 into
     * fontColor, 4 into textAlign when it is center, and 5 into fontSize. A result of -1 means no
     * value.
     */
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

        // 14 is bits 2, 4 and 8 together. For example, flags 2|8 give 10, so bit 1 stays clear
        // until alignment is found as well.
        int mask = this.styleFlagsSet & 14;
        if (mask == 14) {
            this.styleFlagsSet |= 1;
        }

    }

    /**
     * Does the same fill from a declaration table keyed by property name. Only the value center
     * changes alignment; any other text-align value is ignored.
     */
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
            // The text-align entry is cast to StyleValue, and its value string is compared.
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

        int mask = this.styleFlagsSet & 14;
        if (mask == 14) {
            this.styleFlagsSet |= 1;
        }

    }

    /**
     * Fills the background and any unset border values from a declaration table. Within one table,
     * background wins over background-color because it is read second under the same flag test.
     */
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

            int background = CssParser.colorValue(table.get("background"));
            if (background != -1) {
                this.backgroundColor = background;
                this.backgroundFlagsSet |= 2;
            }
        }

        // For a 2 by 3 result the masks run 4, 8, 16 for row 0 and 32, 64, 128 for row 1. A value
        // of -1 leaves its slot open for later sources.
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

        // 254 is bit 2 plus all six border bits. Only then is bit 1 set, so a block without
        // borders keeps trying every source.
        int allSet = this.backgroundFlagsSet & 0xfe;
        if (allSet == 254) {
            this.backgroundFlagsSet |= 1;
        }

    }

    /**
     * Rule-table version of applyBackgroundTable for a full selector: property code 2 gives the
     * background and 3 gives the border grid, with the same masks.
     */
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

    /**
     * Same as applyBorderStyle, but looks up a class value with lookupColor and lookupRaw.
     */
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

    /**
     * Adds an embed for the last src attribute, resolved against baseUrl; without a src nothing is
     * added.
     */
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

    /**
     * Handles a text token that starts with UCAD[ when BrowserContext.ucadEnabled is non-empty and
     * fewer than ucadLimit such tokens have been counted. The text between UCAD[ and its last
     * character is split on ; into parts, and each part is cut into a key and a value; only a v
     * value of 1 leads to a request.
     */
    private void handleUcad(String text) {
        if (text.startsWith("UCAD[") && StringUtils.isNotEmpty(BrowserContext.ucadEnabled) && ucadCount++ < BrowserContext.ucadLimit) {
            // Texts shorter than 7 characters are dropped after being counted.
            if (text.length() < 7) {
                return;
            }

            boolean parsed = false;
            String inner = text.substring(5, text.length() - 1).trim();
            String version = null;
            String ad = null;

            try {
                String[] param = StringUtils.split(inner, ";");

                for(int i = 0; i < param.length; ++i) {
                    // Keys are matched case-insensitively. A part where indexOf finds nothing
                    // makes substring(0, -1) throw; the exception is caught and parsed stays
                    // false, so nothing is requested.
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
                    // As in handleLink, the parsing thread waits on this object's monitor after
                    // the request, and exceptions are ignored.
                    synchronized(this) {
                        this.loadResource(url, 3);
                        this.wait();
                    }
                } catch (Exception e) {
                }

            }
        }
    }

    /**
     * Sends a request to the shared scriptLoader: kind 1 is used for images, kind 2 for
     * stylesheets and kind 3 for UCAD. Empty URLs are ignored, and kind 1 is skipped while
     * AppState.state is 0.
     */
    private void loadResource(String url, int kind) {
        if (!StringUtils.isEmpty(url)) {
            if (kind != 1 || AppState.state != 0) {
                // The loader is created and started on the first request and reused for every
                // later one.
                if (this.scriptLoader == null) {
                    this.scriptLoader = new ResourceLoader(this.settings, this.canvas);
                    this.scriptLoader.start();
                }

                // For stylesheet and UCAD requests the loader gets this parser as its owner unless
                // one is already set; the non-short-circuit | gives the same result as ||.
                if ((kind == 2 | kind == 3) && this.scriptLoader.owner == null) {
                    this.scriptLoader.owner = this;
                }

                String newUrl = url;
                switch(kind) {
                    case 1:
                        // Image requests register the secondary loader on the main resourceLoader,
                        // so resourceLoader must be non-null for kind 1.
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
