/*
 * Builds one card of a WML deck into a CanvasWriter page model from a token stream. parse sets up
 * the tokenizer and calls processTokens, which walks elements recursively. Before each tag it
 * flushes buffered text, then sends start tags to the open* handlers and end tags to endTag.
 * Per-element state (current card, link, action, select, option, anchor, do, onevent, template)
 * lives in fields that later tags read and reset, so the order of tags matters. Besides the
 * builder, the results are the events, formFields, variables, timerInterval and focusOffset
 * fields. buildErrorDeck produces a small error deck as a stream that can be fed back through
 * parse.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One parser handles one page, and it is not thread-confined: handleUcad waits on this instance's
 * monitor while the loader started in fetchResource keeps a reference to it as owner.
 */
public final class WmlPageParser
{
    /**
     * Created on the first parse call and kept afterwards, so a later parse call resumes from the
     * current token instead of restarting the document.
     */
    public HtmlTokenizerBase xmlReader;
    private WmlEvent currentEvent;
    /**
     * Non-null only between a template start tag and its end tag; it lets go, postfield, setvar,
     * prev, refresh and do be handled outside a card.
     */
    private Object templateMarker;
    private BrowserContext host;
    private RepaintHandler renderer;
    public ResourceLoader session;
    public ResourceLoader loader;
    private RenderSettings settings;
    /**
     * Link id returned by builder.addLink for the open a element, or -1; text and images emitted
     * while it is set are attached to that link.
     */
    private int linkId;
    /**
     * Builder card id of the card being built, or -1; most handlers do nothing while it is -1, so
     * content of cards that were not selected is dropped.
     */
    private int cardId;
    /**
     * Builder position of the link text with the lowest leading number, or -1 when no numbered
     * link text was seen.
     */
    public int focusOffset;
    private int minLinkNumber;
    CanvasWriter builder;
    /**
     * Id of the most recent go or prev action, or -1; postfield, setvar, input, select, anchor,
     * do, image and onevent handling attach to it until an end tag resets it.
     */
    private int actionId;
    private boolean inSelect;
    private String selectName;
    private String selectValue;
    private boolean multipleSelect;
    private byte selectedIndex;
    private Vector options;
    private boolean inOption;
    private String optionValue;
    private String optionOnPick;
    private String optionText;
    private WmlEvent optionEvent;
    private boolean inAnchor;
    private String anchorText;
    private boolean pendingDo;
    private String doLabel;
    String baseUrl;
    /**
     * Timer value divided by 10, or -1 when the card has no timer.
     */
    public long timerInterval;
    /**
     * Card events in the order they were added; created lazily and only filled while a card is
     * being built.
     */
    public Vector events;
    /**
     * When set, only the card whose id attribute equals this value is built; when null, the first
     * card is built.
     */
    String currentCardId;
    /**
     * Set at end of document or when the built card closes; every recursion level of processTokens
     * stops on it.
     */
    boolean done;
    private int optionCounter;
    /**
     * Form field names mapped to initial values, filled from select and input elements.
     */
    private Hashtable formFields;
    Hashtable elementCache;
    /**
     * Variable table passed to StringUtils.expandVariables; openSelect stores index variables
     * here.
     */
    Hashtable variables;
    private boolean firstPass;
    private int loopCounter;
    /**
     * Value 1 switches to capture mode: tags only record their name, and text goes to
     * CaptureRouter instead of the page.
     */
    int captureMode;
    CaptureSink captureSink;
    private String captureName;
    /**
     * 1 while inside a paragraph with align="center", otherwise 0; passed with each text run and
     * image.
     */
    private int alignment;
    /**
     * Counts UCAD markers seen, including rejected ones, for comparison with
     * BrowserContext.ucadLimit.
     */
    private byte ucadCount;
    /**
     * Reused between processTokens calls; it collects text and entity fragments so adjacent pieces
     * are emitted as one run.
     */
    private StringBuffer textBuffer;

    /**
     * The -1 values mean "none" for the link, card, action and focus ids. minLinkNumber starts at
     * 999, so any leading link number up to 999 can take focus. The loader field is left null and
     * is created lazily in fetchResource.
     */
    public WmlPageParser(final BrowserContext host, final RepaintHandler renderer, final ResourceLoader session, final CanvasWriter builder, final RenderSettings settings) {
        this.xmlReader = null;
        this.currentEvent = null;
        this.templateMarker = null;
        this.settings = null;
        this.linkId = -1;
        this.cardId = -1;
        this.focusOffset = -1;
        this.minLinkNumber = 999;
        this.actionId = -1;
        this.inSelect = false;
        this.selectName = null;
        this.selectValue = null;
        this.multipleSelect = false;
        this.selectedIndex = 0;
        this.options = null;
        this.inOption = false;
        this.optionValue = null;
        this.optionOnPick = null;
        this.optionText = null;
        this.optionEvent = null;
        this.inAnchor = false;
        this.anchorText = null;
        this.pendingDo = false;
        this.doLabel = null;
        this.timerInterval = -1L;
        this.events = null;
        this.currentCardId = null;
        this.done = false;
        this.optionCounter = 0;
        this.formFields = null;
        this.elementCache = null;
        this.variables = null;
        this.firstPass = true;
        this.loopCounter = 0;
        this.captureMode = 0;
        this.captureSink = null;
        this.captureName = null;
        this.alignment = 0;
        this.ucadCount = 0;
        this.textBuffer = new StringBuffer(128);
        this.host = host;
        this.session = session;
        this.settings = settings;
        this.renderer = renderer;
        this.builder = builder;
    }
    
    /**
     * Entry point that can be called again to continue after the session stopped it. Builder
     * storage is allocated and cleared only when not capturing, so capture mode adds nothing to
     * the page model.
     */
    final void parse(final InputStream stream) {
        try {
            // This runs on every call, so a resumed parse also clears what the builder held
            // before.
            if (this.session != null && this.captureSink == null) {
                this.session.prepare();
                this.builder.allocate(4096, 4);
                this.builder.clear();
            }
            // The tokenizer must be positioned on the first token after the start of the document,
            // which require(0) checks, before processTokens reads getEventType.
            if (this.xmlReader == null) {
                (this.xmlReader = new HtmlTokenizerBase(0)).setInput(stream, this.session.charset);
                this.xmlReader.require(0);
                this.xmlReader.next();
            }
            this.processTokens();
        }
        catch (Throwable t) {
            if (this.session != null) {
                this.session.busy = false;
            }
            if (t instanceof UnsupportedEncodingException) {
                // sneakyThrow lets the checked encoding exception leave a method that does not
                // declare it.
                throw WmlPageParser.<RuntimeException>sneakyThrow(t);
            }
            if (t instanceof RuntimeException) {
                throw (RuntimeException)t;
            }
        }
    }
    
    /**
     * Consumes tokens until the end tag closing the current element level, the end of the
     * document, done, or an inactive session. On return the end tag itself is still the current
     * token; the caller's start-tag branch consumes it after calling endTag.
     */
    private void processTokens() {
        boolean finished = false;
        StringBuffer textBuffer = this.textBuffer;
        textBuffer.setLength(0);
        do {
            try {
                // Checked before each token, so deactivating the session stops parsing mid-element
                // with the reader left in place for a later parse call.
                if (this.session != null && !this.session.isActive()) {
                    return;
                }
                int eventType;
                switch (eventType = this.xmlReader.getEventType()) {
                    // End of document: sets both flags so every enclosing recursion level exits
                    // too.
                    case 1: {
                        finished = true;
                        this.done = true;
                        break;
                    }
                    // An end tag ends this level without consuming the token, so the caller can
                    // run endTag first and then require(3) and next().
                    case 3: {
                        if (textBuffer != null && textBuffer.length() > 0) {
                            this.emitText(textBuffer.toString());
                            textBuffer.setLength(0);
                        }
                        finished = true;
                        break;
                    }
                    // Start tag. Pending text is flushed first so that it lands in the context
                    // (link, anchor, option) that was open before this tag.
                    case 2: {
                        if (textBuffer != null && textBuffer.length() > 0) {
                            this.emitText(textBuffer.toString());
                            textBuffer.setLength(0);
                        }
                        final String tag = this.xmlReader.getName();
                        // In capture mode, no tag-specific handling runs; only the name is kept
                        // for routing the following text.
                        if (this.captureMode == 1) {
                            this.captureName = tag;
                        }
                        else if ("a".equals(tag)) {
                            // A link is registered only inside a built card and only for a
                            // non-empty href, resolved against baseUrl.
                            if (this.cardId != -1 && this.xmlReader.getAttributeCount() > 0) {
                                final String href = this.xmlReader.getAttributeValue(null, "href");
                                if (href != null && href.length() != 0) {
                                    final String url = UrlUtils.resolve(this.baseUrl, href);
                                    // '$' marks a URL that still contains variable references, and
                                    // the builder is told so through hasVariables.
                                    final boolean hasVariables = url.indexOf(36) != -1;
                                    final byte[] urlBytes = StringUtils.toBytes(url);
                                    this.linkId = this.builder.addLink(this.cardId, this.actionId, false, hasVariables, this.settings.actionFlags, urlBytes);
                                }
                            }
                        }
                        else if ("anchor".equals(tag)) {
                            if (this.cardId != -1) {
                                this.inAnchor = true;
                            }
                        }
                        else if ("go".equals(tag)) {
                            // Attributes are collected only when there is at least one; a go
                            // without attributes leaves actionId unchanged.
                            if (this.cardId != -1 || this.templateMarker != null) {
                                String href = "";
                                String method = "";
                                String charset = "";
                                String enctype = "";
                                boolean sendReferer = false;
                                final int count = this.xmlReader.getAttributeCount();
                                if (count > 0) {
                                    for (int i = 0; i < count; ++i) {
                                        final String attribute = this.xmlReader.getAttributeName(i);
                                        if ("href".equals(attribute)) {
                                            href = UrlUtils.resolve(this.baseUrl, this.xmlReader.getAttributeValueAt(i));
                                        }
                                        else if ("method".equals(attribute)) {
                                            method = this.xmlReader.getAttributeValueAt(i);
                                        }
                                        else if ("accept-charset".equals(attribute)) {
                                            charset = this.xmlReader.getAttributeValueAt(i);
                                        }
                                        else if ("enctype".equals(attribute)) {
                                            enctype = this.xmlReader.getAttributeValueAt(i);
                                        }
                                        // Checked separately from the chain above, so
                                        // sendreferer="true" is only recognised in lowercase.
                                        if ("sendreferer".equals(attribute) && "true".equals(this.xmlReader.getAttributeValueAt(i))) {
                                            sendReferer = true;
                                        }
                                    }
                                    // With no accept-charset attribute, the encoding the reader
                                    // reports for the document is used.
                                    if (charset == null || charset.length() == 0) {
                                        charset = this.xmlReader.getEncoding();
                                    }
                                    // The method comparison ignores case, so "POST" and "post"
                                    // both select 1; any other value, or none, selects 0.
                                    final boolean isPost = "post".equals(method.toLowerCase());
                                    this.actionId = this.builder.addGoAction(StringUtils.toBytes(href), StringUtils.toBytes(enctype), StringUtils.toBytes(charset), (byte)(isPost ? 1 : 0), this.settings.actionFlags, (byte)(sendReferer ? 1 : 0));
                                }
                            }
                        }
                        else if ("br".equals(tag)) {
                            this.newLine();
                        }
                        else if ("postfield".equals(tag)) {
                            if (this.cardId != -1 || this.templateMarker != null) {
                                final int count = this.xmlReader.getAttributeCount();
                                if (count > 0) {
                                    String name = "";
                                    String value = "";
                                    for (int j = 0; j < count; ++j) {
                                        final String attribute = this.xmlReader.getAttributeName(j);
                                        if ("name".equals(attribute)) {
                                            name = this.xmlReader.getAttributeValueAt(j);
                                        }
                                        else if ("value".equals(attribute)) {
                                            value = this.xmlReader.getAttributeValueAt(j);
                                        }
                                    }
                                    // Postfield values are expanded in mode 2, while display text
                                    // uses mode 1 through resolveText. A postfield is kept only
                                    // while a go action id is set.
                                    if (value.indexOf(36) != -1) {
                                        value = this.expandVariables(value, 2);
                                    }
                                    if (this.actionId != -1) {
                                        this.builder.addPostField(StringUtils.toBytes(name), StringUtils.toBytes(value), this.actionId, null);
                                    }
                                }
                            }
                        }
                        else if ("setvar".equals(tag)) {
                            if (this.cardId != -1 || this.templateMarker != null) {
                                final int count = this.xmlReader.getAttributeCount();
                                if (count > 0) {
                                    String name = "";
                                    String value = "";
                                    for (int k = 0; k < count; ++k) {
                                        final String attribute = this.xmlReader.getAttributeName(k);
                                        if ("name".equals(attribute)) {
                                            name = this.xmlReader.getAttributeValueAt(k);
                                        }
                                        else if ("value".equals(attribute)) {
                                            value = this.xmlReader.getAttributeValueAt(k);
                                        }
                                    }
                                    // Inside onevent, a setvar is kept only after a refresh
                                    // element has marked the event; outside onevent it goes into
                                    // the variables of the ElementState at settings.actions index
                                    // actionId, so that vector must be indexed by action id.
                                    if (this.currentEvent != null) {
                                        if (this.currentEvent.refresh > 0) {
                                            if (this.currentEvent.vars == null) {
                                                this.currentEvent.vars = new Hashtable();
                                            }
                                            if (this.currentEvent.vars instanceof Hashtable) {
                                                this.currentEvent.vars.put(name, value);
                                            }
                                        }
                                    }
                                    else if (this.actionId != -1) {
                                        ((ElementState)this.settings.actions.elementAt(this.actionId)).variables.put(name, value);
                                    }
                                }
                            }
                        }
                        else if ("onevent".equals(tag)) {
                            if (this.cardId != -1) {
                                // Only an onevent with a non-empty type creates an event; endTag
                                // attaches the action and adds it to the events.
                                final String type = this.xmlReader.getAttributeValue(null, "type");
                                if (type != null && type.length() != 0) {
                                    this.currentEvent = new WmlEvent(type);
                                }
                            }
                        }
                        else if ("img".equals(tag)) {
                            this.openImage();
                        }
                        else if ("input".equals(tag)) {
                            this.openInput();
                        }
                        else if ("prev".equals(tag)) {
                            if (this.cardId != -1 || this.templateMarker != null) {
                                String previousUrl = null;
                                // The previous page URL is used unless it is an "ext:" pseudo URL;
                                // if it is missing or empty, "ext:back" is used instead.
                                if (this.session != null && this.session.previousPage != null && this.session.previousPage.url != null && !this.session.previousPage.url.startsWith("ext:")) {
                                    previousUrl = this.session.previousPage.url;
                                }
                                if (!StringUtils.isNotEmpty(previousUrl)) {
                                    previousUrl = "ext:back";
                                }
                                // A prev creates an action only inside onevent, anchor or do, the
                                // contexts that later consume actionId.
                                if (this.currentEvent != null || this.inAnchor || this.pendingDo) {
                                    this.actionId = this.builder.addAction(StringUtils.toBytes(previousUrl), null, null, (byte)0, (byte)1);
                                }
                            }
                        }
                        else if ("refresh".equals(tag)) {
                            // The mark makes later setvar elements in this onevent store their
                            // values on the event.
                            if ((this.cardId != -1 || this.templateMarker != null) && this.currentEvent != null) {
                                this.currentEvent.refresh = 1;
                            }
                        }
                        else if ("timer".equals(tag)) {
                            if (this.cardId != -1) {
                                final String value = this.xmlReader.getAttributeValue(null, "value");
                                if (value != null && value.length() != 0) {
                                    try {
                                        // For example, value "50" gives timerInterval 5. A value
                                        // that does not parse leaves the previous interval in
                                        // place.
                                        this.timerInterval = Long.parseLong(value) / 10L;
                                    }
                                    catch (NumberFormatException ex) {}
                                }
                            }
                        }
                        else if ("select".equals(tag)) {
                            this.openSelect();
                        }
                        else if ("option".equals(tag)) {
                            this.openOption();
                        }
                        else if ("big".equals(tag) || "small".equals(tag)) {}
                        else if ("b".equals(tag) || "strong".equals(tag)) {
                            // Style bits 1, 2 and 4 are pushed here and popped by the matching
                            // endTag branch, so the builder's style stack stays balanced for
                            // well-nested markup.
                            this.builder.pushStyle(1);
                        }
                        else if ("i".equals(tag) || "em".equals(tag)) {
                            this.builder.pushStyle(2);
                        }
                        else if ("u".equals(tag)) {
                            this.builder.pushStyle(4);
                        }
                        else if ("do".equals(tag)) {
                            this.openDo();
                        }
                        else if ("template".equals(tag)) {
                            // A fresh object serves only as a non-null flag.
                            this.templateMarker = new Object();
                        }
                        else if ("ucf".equals(tag)) {}
                        else if ("card".equals(tag)) {
                            this.openCard();
                        }
                        else if ("p".equals(tag)) {
                            this.openParagraph();
                        }
                        // After an empty-element tag, a single next() is expected to land on its
                        // end token, which require(3) below checks. A non-empty element recurses
                        // to handle its children.
                        if (this.xmlReader.isEmptyElementTag()) {
                            this.xmlReader.next();
                        }
                        else {
                            this.xmlReader.next();
                            this.processTokens();
                        }
                        // Closing the built card sets done and ends the whole parse, so at most
                        // one card is built per document. Closing a skipped card falls through to
                        // endTag, which has no card branch.
                        if ("card".equals(tag)) {
                            if (this.cardId != -1) {
                                this.cardId = -1;
                                this.done = true;
                            }
                            else {
                                this.endTag(tag);
                            }
                        }
                        else {
                            this.endTag(tag);
                        }
                        // Once done is set, the end tag is not consumed, and each enclosing level
                        // exits at its loop test.
                        if (this.done) {
                            break;
                        }
                        // Fails if the recursion stopped on anything other than an end tag.
                        this.xmlReader.require(3);
                        this.xmlReader.next();
                        break;
                    }
                    // Text (4) and named entity (6) tokens are buffered; type 9 text is checked
                    // for UCAD markup; other token types are skipped.
                    default: {
                        final String text = this.xmlReader.getText();
                        if (text != null && text.length() > 0) {
                            if (eventType != 4 && (eventType != 6 || this.xmlReader.getName() == null)) {
                                if (eventType == 9) {
                                    this.handleUcad(text);
                                }
                            }
                            else {
                                if (textBuffer == null) {
                                    textBuffer = new StringBuffer();
                                }
                                textBuffer.append(text);
                            }
                        }
                        this.xmlReader.next();
                        break;
                    }
                }
            }
            catch (OutOfMemoryError outOfMemoryError) {
                // Out of memory is reported to the host, and the loop retries from the same reader
                // state instead of ending the parse.
                if (this.host != null) {
                    this.host.onOutOfMemory();
                }
            }
        } while (!finished && !this.done);
    }
    
    /**
     * Undoes the state set by the matching start-tag branch and emits elements that are only
     * complete at their end, such as anchors, selects, options and do buttons.
     */
    private void endTag(final String tag) {
        // Capture mode clears the name so text between tags is not routed under the closed
        // element's name.
        if (this.captureMode == 1) {
            this.captureName = null;
            return;
        }
        if ("a".equals(tag)) {
            if (this.cardId == -1) {
                return;
            }
            if (this.linkId != -1) {
                this.linkId = -1;
            }
        }
        else if ("anchor".equals(tag)) {
            if (this.cardId == -1) {
                return;
            }
            // The collected anchor text becomes a button for the current action, and that action
            // is released so later content does not reuse it.
            if (this.inAnchor) {
                this.flushAnchor();
                this.inAnchor = false;
                this.actionId = -1;
            }
        }
        else if ("go".equals(tag)) {}
        else if ("onevent".equals(tag)) {
            if (this.cardId == -1) {
                return;
            }
            // An event inside an option is kept for that option's entry and is still added to the
            // card events. Otherwise, the pending action id moves onto the event and is cleared.
            if (this.currentEvent != null) {
                if (this.inOption) {
                    this.optionEvent = this.currentEvent;
                }
                else if (this.actionId != -1) {
                    this.currentEvent.actionId = this.actionId;
                    this.actionId = -1;
                }
                this.addEvent(this.currentEvent);
                this.currentEvent = null;
            }
        }
        else if ("refresh".equals(tag)) {}
        else if ("select".equals(tag)) {
            if (this.cardId == -1) {
                return;
            }
            // The select is emitted only at its end, when all options are collected; its width
            // limit is half of settings.maxWidth.
            this.builder.addSelect(StringUtils.toBytes(this.selectName), StringUtils.toBytes(this.selectValue), this.multipleSelect, this.cardId, this.actionId, this.selectedIndex, this.options, this.settings.maxWidth >> 1);
            this.inOption = false;
            this.inSelect = false;
            this.options = null;
            this.selectName = null;
            this.selectValue = null;
            this.selectedIndex = 0;
            this.optionCounter = 0;
        }
        else if ("option".equals(tag)) {
            if (this.cardId == -1) {
                return;
            }
            // An option with no text gets an empty label instead of null.
            if (this.optionText == null) {
                this.optionText = "";
            }
            if (this.inOption) {
                // For single selects, the index is the list size before adding, which is this
                // option's own index. For example, if the third option's value equals the select
                // value, selectedIndex becomes 2.
                if (!this.multipleSelect && this.optionValue != null && this.optionValue.equals(this.selectValue)) {
                    this.selectedIndex = (byte)this.options.size();
                }
                // Each option entry holds four items in order: label, value bytes, resolved onpick
                // URL and the option's event.
                this.options.addElement(new Object[] { this.optionText, StringUtils.toBytes(this.optionValue), this.optionOnPick, this.optionEvent });
                this.inOption = false;
            }
            this.optionText = null;
            this.optionValue = null;
            this.optionOnPick = null;
            this.optionEvent = null;
        }
        else if ("p".equals(tag)) {
            // Alignment is reset before the line break, so centering ends with the paragraph.
            this.alignment = 0;
            this.newLine();
        }
        else if ("big".equals(tag) || "small".equals(tag)) {}
        else if ("b".equals(tag) || "strong".equals(tag)) {
            this.builder.popStyle();
        }
        else if ("i".equals(tag) || "em".equals(tag)) {
            this.builder.popStyle();
        }
        else if ("prev".equals(tag)) {}
        else if ("u".equals(tag)) {
            this.builder.popStyle();
        }
        else if ("do".equals(tag)) {
            // Same gate as openDo, so a do inside a template also produces its button.
            if (this.cardId == -1 && this.templateMarker == null) {
                return;
            }
            // pendingDo is only set by openDo when the do had attributes; the button uses the
            // label and the action collected from the do's children.
            if (this.pendingDo) {
                final byte[] type = StringUtils.toBytes("wml:do");
                this.builder.addButton(type, StringUtils.toBytes(this.doLabel), null, this.actionId, 4, null, type);
            }
            this.pendingDo = false;
            this.actionId = -1;
        }
        else if ("template".equals(tag)) {
            // The builder is told the template ended before the flag is cleared; the builder's
            // template handling is paired with this call only.
            this.builder.endTemplate();
            this.templateMarker = null;
        }
    }
    
    /**
     * Routes one flushed text run: to the capture sink, to the option label, to the anchor label,
     * or into the page as text.
     */
    private void emitText(final String text) {
        // Capture routing comes before the card check, so captured text is delivered even when no
        // card is built.
        if (this.captureMode == 1 && this.captureName != null && this.captureSink != null) {
            CaptureRouter.dispatch(this.captureName.toLowerCase(), text, this.captureSink);
            return;
        }
        if (this.cardId == -1) {
            return;
        }
        if (text == null || text.length() == 0) {
            return;
        }
        // The run's '$' variable references are expanded before use.
        final String resolved = this.resolveText(text);
        // Each run overwrites the previous one, so when an option's text is split by child tags,
        // only the last run becomes its label. The same applies to anchorText.
        if (this.inSelect) {
            this.optionText = resolved;
        }
        else if (this.inAnchor) {
            this.anchorText = resolved;
        }
        else {
            this.builder.addText(resolved.toCharArray(), this.linkId, this.alignment);
            // The link with the lowest leading number gets the initial focus.
            if (this.linkId != -1 && StringUtils.startsWithNumber(resolved)) {
                final int number = StringUtils.leadingNumber(resolved);
                if (number <= this.minLinkNumber) {
                    this.minLinkNumber = number;
                    this.focusOffset = this.settings.position;
                }
            }
            this.checkProgress();
        }
    }
    
    // Markup of the form UCAD[v=1;ad=...] requests an ad through the loader.
    private void handleUcad(final String text) {
        // Markers are only considered when BrowserContext.ucadEnabled is non-empty and the count
        // limit has not been reached.
        if (!text.startsWith("UCAD[")) {
            return;
        }
        if (!StringUtils.isNotEmpty(BrowserContext.ucadEnabled)) {
            return;
        }
        // The counter also grows on calls that return here, so after ucadLimit markers none are
        // fetched.
        if (this.ucadCount++ >= BrowserContext.ucadLimit) {
            return;
        }
        // Seven characters is the length of "UCAD[" plus one body character and a closing
        // character.
        if (text.length() < 7) {
            return;
        }
        boolean valid = false;
        // The last character is dropped as the closing bracket without checking it. For
        // "UCAD[v=1;ad=x]" the body is "v=1;ad=x".
        final String body = text.substring(5, text.length() - 1).trim();
        String version = null;
        String ad = null;
        try {
            final String[] parts = StringUtils.split(body, ";");
            for (int i = 0; i < parts.length; ++i) {
                // Each part is split at its first '='. A part without '=' makes substring throw,
                // which the catch below swallows with valid still false, so the whole marker is
                // ignored.
                final int index = parts[i].indexOf(61);
                if ("v".equals(parts[i].substring(0, index).toLowerCase())) {
                    version = parts[i].substring(index + 1, parts[i].length());
                }
                if ("ad".equals(parts[i].substring(0, index).toLowerCase())) {
                    ad = parts[i].substring(index + 1, parts[i].length());
                }
            }
            // Only version "1" is accepted, matched exactly as a string.
            if ("1".equals(version)) {
                valid = true;
            }
        }
        catch (Exception ex) {}
        if (!valid) {
            return;
        }
        final String request = version + ";" + ad;
        try {
            // The parse thread blocks on this parser's monitor until another thread calls notify
            // on it. fetchResource makes this parser the loader's owner for this request kind.
            synchronized (this) {
                this.fetchResource(request, 3);
                this.wait();
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Reads card attributes, starts a builder card if the id matches currentCardId, and registers
     * up to three card-level events, each with a builder action for its resolved URL.
     */
    private void openCard() {
        String id = null;
        String title = null;
        // The slots are 0 for ontimer, 1 for onenterforward and 2 for onenterbackward; events are
        // added in slot order, whatever the attribute order.
        final WmlEvent[] cardEvents = new WmlEvent[3];
        final int count = this.xmlReader.getAttributeCount();
        for (int i = 0; i < count; ++i) {
            final String attribute = this.xmlReader.getAttributeName(i);
            if ("ontimer".equals(attribute)) {
                cardEvents[0] = new WmlEvent("ontimer");
                // Builder actions are created even for cards that are skipped; addEvent then drops
                // their events because cardId is still -1.
                final int timerAction = this.builder.addAction(StringUtils.toBytes(UrlUtils.resolve(this.baseUrl, this.xmlReader.getAttributeValueAt(i))), null, StringUtils.toBytes(this.xmlReader.getEncoding()), (byte)0, this.settings.actionFlags);
                cardEvents[0].actionId = timerAction;
            }
            else if ("onenterforward".equals(attribute)) {
                cardEvents[1] = new WmlEvent("onenterforward");
                final int forwardAction = this.builder.addAction(StringUtils.toBytes(UrlUtils.resolve(this.baseUrl, this.xmlReader.getAttributeValueAt(i))), null, StringUtils.toBytes(this.xmlReader.getEncoding()), (byte)0, this.settings.actionFlags);
                cardEvents[1].actionId = forwardAction;
            }
            else if ("onenterbackward".equals(attribute)) {
                cardEvents[2] = new WmlEvent("onenterbackward");
                final int backwardAction = this.builder.addAction(StringUtils.toBytes(UrlUtils.resolve(this.baseUrl, this.xmlReader.getAttributeValueAt(i))), null, StringUtils.toBytes(this.xmlReader.getEncoding()), (byte)0, this.settings.actionFlags);
                cardEvents[2].actionId = backwardAction;
            }
            else if ("id".equals(attribute)) {
                id = this.xmlReader.getAttributeValueAt(i);
            }
            else if ("title".equals(attribute)) {
                title = this.xmlReader.getAttributeValueAt(i);
            }
        }
        // With no requested id, every card start calls newCard, but the end of the first built
        // card sets done, so later cards are never reached.
        if (this.currentCardId == null || this.currentCardId.equals(id)) {
            this.cardId = this.builder.newCard();
        }
        // The title is set even when this card is not built.
        this.builder.setTitle(StringUtils.toBytes(title));
        for (int j = 0; j < cardEvents.length; ++j) {
            final WmlEvent event;
            if ((event = cardEvents[j]) != null) {
                this.addEvent(event);
            }
            cardEvents[j] = null;
        }
    }
    
    /**
     * Starts collecting options: it records the select's name, resolved value and multiple flag,
     * and creates a fresh option list that endTag fills and hands to the builder.
     */
    private void openSelect() {
        if (this.cardId == -1) {
            return;
        }
        final int count = this.xmlReader.getAttributeCount();
        this.inSelect = true;
        String name = "";
        String value = "";
        String iname = "";
        String ivalue = "";
        boolean multipleSelect = false;
        for (int i = 0; i < count; ++i) {
            final String attribute = this.xmlReader.getAttributeName(i);
            if ("name".equals(attribute)) {
                name = this.xmlReader.getAttributeValueAt(i);
            }
            else if ("value".equals(attribute)) {
                value = this.xmlReader.getAttributeValueAt(i);
            }
            else if ("iname".equals(attribute)) {
                iname = this.xmlReader.getAttributeValueAt(i);
            }
            else if ("ivalue".equals(attribute)) {
                ivalue = this.xmlReader.getAttributeValueAt(i);
            }
            else if ("multiple".equals(attribute)) {
                final String multiple = this.xmlReader.getAttributeValueAt(i);
                if (multiple != null && "true".equals(multiple.toLowerCase())) {
                    multipleSelect = true;
                }
            }
        }
        // ivalue is resolved the same way and stored below as the index variable value.
        final String resolveText = this.resolveText(value);
        final String resolveText2 = this.resolveText(ivalue);
        // Attributes default to "", so selectName comes from the name attribute when present and
        // is "" when only iname is given.
        String selectName = "";
        if (name != null) {
            selectName = name;
        }
        else if (iname != null) {
            selectName = iname;
        }
        this.selectName = selectName;
        // For single selects, this resolved value is compared against each option value at its end
        // tag to choose the preselected index.
        this.selectValue = resolveText;
        this.multipleSelect = multipleSelect;
        if (this.options != null) {
            this.options.removeAllElements();
            this.options = null;
        }
        this.options = new Vector();
        // The select is registered as a form field with an empty initial value.
        this.putVariable(selectName, "");
        // The index name goes into variables rather than formFields, so later "$" references in
        // the card can see it.
        if (iname != null && iname.length() > 0) {
            String indexValue;
            if (resolveText2 != null && resolveText2.length() != 0) {
                indexValue = resolveText2;
            }
            else {
                indexValue = "";
            }
            if (this.cardId != -1) {
                if (this.variables == null) {
                    this.variables = new Hashtable();
                }
                this.variables.put(iname, indexValue);
            }
        }
    }
    
    /**
     * Records an option's value and resolved onpick URL; the entry itself is built in endTag when
     * the option closes.
     */
    private void openOption() {
        if (this.cardId == -1) {
            return;
        }
        final int count = this.xmlReader.getAttributeCount();
        String onPick = "";
        String value = "";
        for (int i = 0; i < count; ++i) {
            final String attribute = this.xmlReader.getAttributeName(i);
            if ("onpick".equals(attribute)) {
                onPick = UrlUtils.resolve(this.baseUrl, this.xmlReader.getAttributeValueAt(i));
            }
            else if ("value".equals(attribute)) {
                value = this.xmlReader.getAttributeValueAt(i);
            }
        }
        // Options without a value are numbered from 1 within the select, and the counter resets at
        // select end. Three value-less options get "1", "2" and "3".
        if (StringUtils.isEmpty(value)) {
            ++this.optionCounter;
            value = String.valueOf(this.optionCounter);
        }
        final String resolveText = this.resolveText(value);
        // An option outside a select is ignored, apart from the counter and value resolution
        // above.
        if (this.inSelect) {
            this.inOption = true;
            this.optionValue = resolveText;
            this.optionOnPick = onPick;
        }
    }
    
    /**
     * Emits a text or password field bound to the current action and card, then records its
     * resolved initial value as a form field.
     */
    private void openInput() {
        if (this.cardId == -1) {
            return;
        }
        final int count;
        if ((count = this.xmlReader.getAttributeCount()) <= 0) {
            return;
        }
        String name = "";
        String value = "";
        String type = "";
        boolean disabled = false;
        // maxLength stays 8192 unless a maxlength attribute is given.
        int maxLength = 8192;
        int inputFlags = 0;
        for (int i = 0; i < count; ++i) {
            final String attribute = this.xmlReader.getAttributeName(i);
            if ("name".equals(attribute)) {
                name = this.xmlReader.getAttributeValueAt(i);
            }
            else if ("value".equals(attribute)) {
                value = this.xmlReader.getAttributeValueAt(i);
            }
            else if ("type".equals(attribute)) {
                type = this.xmlReader.getAttributeValueAt(i);
            }
            else if ("disabled".equals(attribute)) {
                if (this.xmlReader.getAttributeValueAt(i).equals("true")) {
                    disabled = true;
                }
            }
            else if ("maxlength".equals(attribute)) {
                maxLength = StringUtils.parseInt(this.xmlReader.getAttributeValueAt(i));
            }
            else if ("format".equals(attribute)) {
                final String format = this.xmlReader.getAttributeValueAt(i);
                // A format containing 'N' sets input flag 2, except on StringUtils.platformType 3.
                if (StringUtils.platformType != 3 && StringUtils.isNotEmpty(format) && format.indexOf(78) != -1) {
                    inputFlags |= 2;
                }
            }
        }
        final String resolveText = this.resolveText(value);
        int password = 0;
        // Only type "password", matched exactly, turns on masking; any other type becomes a plain
        // text field.
        if ("password".equals(type)) {
            password = 1;
        }
        final byte[] nameBytes = StringUtils.toBytes(name);
        // The field name bytes are passed both as the name and in the third position.
        this.builder.addInput(nameBytes, resolveText, nameBytes, 1, -1, maxLength, password, this.actionId, this.cardId, false, disabled, inputFlags);
        this.putVariable(name, resolveText);
    }
    
    /**
     * Breaks the line in a built card and first emits any anchor text gathered so far, so the text
     * stays ahead of the break.
     */
    private void newLine() {
        if (this.cardId == -1) {
            return;
        }
        // flushAnchor also checks inAnchor, so this emits only when both an action and an anchor
        // are open.
        if (this.actionId != -1) {
            this.flushAnchor();
        }
        this.builder.lineBreak();
    }
    
    /**
     * Adds an image in one of three forms based on context: as a button for the open action,
     * inside the open link, or wrapped in its own image link. It also queues the image for loading
     * when loading is on.
     */
    private void openImage() {
        if (this.cardId == -1) {
            return;
        }
        int count;
        if ((count = this.xmlReader.getAttributeCount()) <= 0) {
            return;
        }
        int width = 0;
        int height = 0;
        String src = "";
        String alt = "";
        // Counting i down from count to 1 visits attribute indexes 0 to count-1 in order.
        for (int i = count; i >= 1; --i) {
            final String attribute;
            if ("src".equals(attribute = this.xmlReader.getAttributeName(count - i))) {
                src = UrlUtils.resolve(this.baseUrl, this.xmlReader.getAttributeValueAt(count - i));
            }
            else if ("width".equals(attribute)) {
                width = StringUtils.parseInt(this.xmlReader.getAttributeValueAt(count - i));
            }
            else if ("height".equals(attribute)) {
                height = StringUtils.parseInt(this.xmlReader.getAttributeValueAt(count - i));
            }
            else if ("alt".equals(attribute)) {
                alt = this.xmlReader.getAttributeValueAt(count - i);
            }
        }
        // An img without a src adds nothing.
        if (src == null || src.length() == 0) {
            return;
        }
        final String resolveText = this.resolveText(alt);
        // Without image loading, reserve a placeholder sized to the alt text.
        if (AppState.state == 0) {
            // The placeholder is one fixed character wide plus 2 pixels, or the alt text width
            // plus 4. It is one font line tall and capped at maxWidth - 2. With loading on, width
            // and height come from the attributes, or 0 when absent.
            width = StringUtils.charWidth(this.host.font, '\u7f2c') + 2;
            height = StringUtils.fontHeight(this.host.font);
            if (StringUtils.isNotEmpty(resolveText)) {
                width = StringUtils.stringWidth(this.host.font, resolveText) + 4;
            }
            if (width > this.settings.maxWidth - 2) {
                width = this.settings.maxWidth - 2;
            }
        }
        // Sizes reach the builder negated.
        final int negWidth = -width;
        final int negHeight = -height;
        final boolean centered = this.alignment == 1;
        if (this.actionId != -1) {
            final byte[] empty = new byte[1];
            this.builder.addImageButton(this.actionId, empty, empty, StringUtils.toBytes(src), StringUtils.toBytes(resolveText), negWidth, negHeight, centered);
        }
        else if (this.linkId != -1) {
            // Inside an a element, the image joins that link, and the link stays open for later
            // content.
            this.builder.addImage(StringUtils.toBytes(src), negWidth, negHeight, centered, this.linkId, StringUtils.toBytes(resolveText));
        }
        else {
            // A standalone image gets its own link so that it can take focus. linkId is reset
            // right after, so following text is not attached to that link.
            this.linkId = this.builder.addImageLink(this.cardId, true, (byte)1, StringUtils.toBytes("img"));
            this.builder.addImage(StringUtils.toBytes(src), negWidth, negHeight, centered, this.linkId, StringUtils.toBytes(resolveText));
            this.linkId = -1;
        }
        // fetchResource also returns early when AppState.state is 0.
        if (AppState.state != 0 && src != null && src.length() != 0) {
            this.fetchResource(src, 1);
        }
        this.checkProgress();
    }
    
    /**
     * Emits the gathered anchor text as a button for the current actionId. Empty text emits
     * nothing and remains stored.
     */
    private void flushAnchor() {
        if (!this.inAnchor) {
            return;
        }
        if (StringUtils.isNotEmpty(this.anchorText)) {
            final byte[] type = StringUtils.toBytes("wml:anchor");
            this.builder.addButton(type, StringUtils.toBytes(this.anchorText), null, this.actionId, 4, null, type);
            this.anchorText = null;
        }
    }
    
    /**
     * Remembers the label of a do element; endTag turns it into a button once the child elements
     * have set actionId.
     */
    private void openDo() {
        if (this.cardId == -1 && this.templateMarker == null) {
            return;
        }
        int count;
        // A do without attributes sets no pendingDo, so its end tag emits no button.
        if ((count = this.xmlReader.getAttributeCount()) <= 0) {
            return;
        }
        String type = "";
        String labelValue = "";
        for (int i = count; i >= 1; --i) {
            final String attribute;
            if ("type".equals(attribute = this.xmlReader.getAttributeName(count - i))) {
                type = this.xmlReader.getAttributeValueAt(count - i);
            }
            else if ("label".equals(attribute)) {
                labelValue = this.xmlReader.getAttributeValueAt(count - i);
            }
        }
        String label;
        // The label falls back to the type attribute. With neither, the label is "".
        if (labelValue != null && labelValue.length() != 0) {
            label = labelValue;
        }
        else {
            label = type;
        }
        // pendingDo also lets a nested prev create an action.
        this.pendingDo = true;
        this.doLabel = label;
    }
    
    /**
     * Events are only kept while a card is being built.
     */
    private void addEvent(final WmlEvent obj) {
        if (this.cardId == -1) {
            return;
        }
        if (this.events == null) {
            this.events = new Vector();
        }
        this.events.addElement(obj);
    }
    
    /**
     * Form fields are recorded only inside a built card; a repeated name keeps the last value.
     */
    private void putVariable(final String key, final String value) {
        if (this.cardId == -1) {
            return;
        }
        if (this.formFields == null) {
            this.formFields = new Hashtable();
        }
        this.formFields.put(key, value);
    }
    
    /**
     * Only text containing '$' is passed to expansion, in mode 1. The text must not be null.
     */
    private String resolveText(String text) {
        if (text.indexOf(36) != -1) {
            text = this.expandVariables(text, 1);
        }
        return text;
    }
    
    /**
     * Closes the reader and drops every table, the builder, the session and the text buffer, then
     * requests a collection. Afterwards, builder and session are null, so another parse call on
     * this instance has nothing to work with.
     */
    public final void release() {
        if (this.xmlReader != null) {
            this.xmlReader.close();
        }
        this.textBuffer = null;
        if (this.formFields != null) {
            this.formFields.clear();
        }
        this.formFields = null;
        this.elementCache = null;
        if (this.variables != null) {
            this.variables.clear();
        }
        this.variables = null;
        this.events = null;
        this.currentEvent = null;
        this.renderer = null;
        this.host = null;
        this.templateMarker = null;
        if (this.builder != null) {
            // The builder is disposed here, since this parser holds it.
            this.builder.dispose();
            this.builder = null;
        }
        this.selectValue = null;
        this.selectName = null;
        this.optionValue = null;
        this.optionText = null;
        this.optionOnPick = null;
        this.session = null;
        this.currentCardId = null;
        this.doLabel = null;
        this.baseUrl = null;
        this.anchorText = null;
        this.captureSink = null;
        this.captureName = null;
        // After this, only primitive state and the loader reference remain.
        System.gc();
    }
    
    /**
     * Triggers incremental repaints while a page is being built, so content appears before parsing
     * ends.
     */
    private void checkProgress() {
        if (this.session != null && this.session.isCancelled()) {
            return;
        }
        // loopCounter only advances on calls where the last paint is more than 1000 ms old, and a
        // repaint happens on every 32nd such call.
        if (System.currentTimeMillis() - BrowserContext.lastPaintTime > 1000L && ++this.loopCounter % 32 == 0) {
            if (this.firstPass) {
                this.firstPass = false;
            }
            this.renderer.repaint();
        }
        else if (this.firstPass && this.builder.pendingCount > this.settings.flushThreshold) {
            // Otherwise, the first time the builder's pending count exceeds flushThreshold, one
            // early repaint is done; firstPass then stays false.
            this.firstPass = false;
            this.renderer.repaint();
        }
    }
    
    /**
     * Mode 1 is used for display text and mode 2 for postfield values; the parser's variables
     * table supplies the values.
     */
    private String expandVariables(final String text, final int mode) {
        return StringUtils.expandVariables(text, mode, null, this.variables);
    }
    
    /**
     * Builds a one-card WML deck showing an error. It has back, refresh and network-check links,
     * the code, the message or two default lines, and a search box prefilled with the query. The
     * result is returned as an in-memory stream for parse.
     */
    public static InputStream buildErrorDeck(final int code, final String message, final String query) {
        final StringBuffer sb;
        (sb = new StringBuffer()).append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append("<!DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.1//EN\" \"http://www.wapforum.org/DTD/wml_1.1.xml\">").append("<wml>").append("<card id =\"error\" title=\"").append(WebClient.errorMessages[0]).append("\">").append(WebClient.errorMessages[5]).append("<br />").append("<a href=\"ext:back\">").append(WebClient.errorMessages[6]).append("</a> <a href=\"ext:refresh\">").append(WebClient.errorMessages[7]).append("</a> <a href=\"ext:check_network\">").append(WebClient.errorMessages[8]).append("</a><br/>").append((code > 100) ? (WebClient.errorMessages[2] + code) : ("" + WebClient.errorMessages[1] + code)).append("<br/>");
        // The message is escaped before it is inserted into markup. An empty or null message is
        // replaced by errorMessages[3] and errorMessages[4].
        if (message != null && message.length() != 0) {
            sb.append(escapeMarkup(message) + " <br />");
        }
        else {
            sb.append("" + WebClient.errorMessages[3] + "<br/>").append("" + WebClient.errorMessages[4] + "<br/>");
        }
        // The postfield references the input's variable with $(...), so the search sends whatever
        // the user typed into that field.
        sb.append("<input name=\"q121627710611069\" type=\"text\" value=\"").append(escapeMarkup(query)).append("\" size=\"10\" maxlength=\"500\" ").append("emptyok=\"true\"/><anchor>").append(WebClient.errorMessages[9]).append("<go href=\"http://search.example/s?e=g\" method=\"get\">").append("<postfield name=\"q\" value=\"$(q121627710611069)\"/>").append("<postfield name=\"e\" value=\"g\"/>").append("<postfield name=\"UA\" value=\"webbrowser\"/>").append("<postfield name=\"e\" value=\"g\"/>").append("</go>").append("</anchor>").append("</card>").append("</wml>");
        // The bytes come from StringUtils.toBytes, while the XML declaration states UTF-8.
        final byte[] deck = StringUtils.toBytes(sb.toString());
        return new ByteArrayInputStream(deck);
    }
    
    /**
     * Escapes the five markup-significant characters, so text can sit in element content or in a
     * double-quoted attribute. For example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. Null is
     * returned unchanged.
     */
    private static String escapeMarkup(final String text) {
        if (text == null) {
            return null;
        }
        final StringBuffer out = new StringBuffer(text.length() + 16);
        for (int i = 0; i < text.length(); ++i) {
            final char c = text.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c); break;
            }
        }
        return out.toString();
    }
    
    /**
     * A paragraph always starts on a new line. Only align="center" changes alignment, and scanning
     * stops at the first match.
     */
    private void openParagraph() {
        this.newLine();
        for (int count = this.xmlReader.getAttributeCount(), i = count; i >= 1; --i) {
            final String attribute = this.xmlReader.getAttributeName(count - i);
            final String value = this.xmlReader.getAttributeValueAt(count - i);
            if ("align".equals(attribute) && "center".equals(value)) {
                this.alignment = 1;
                return;
            }
        }
    }
    
    /**
     * Queues a request on the shared background loader. Kind 1 is used for images, kind 3 for
     * UCAD, and kind 2 gets an "ext:css:" prefix.
     */
    private void fetchResource(String url, final int kind) {
        if (StringUtils.isEmpty(url)) {
            return;
        }
        // Kind 1 requests are dropped while AppState.state is 0, as in openImage.
        if (kind == 1 && AppState.state == 0) {
            return;
        }
        // The loader is created and started on first use and then reused for every later request.
        if (this.loader == null) {
            (this.loader = new ResourceLoader(this.settings, this.builder)).start();
        }
        // The owner is set only once, so the first parser to make a kind 2 or 3 request stays the
        // owner.
        if ((kind == 2 || kind == 3) && this.loader.owner == null) {
            this.loader.owner = this;
        }
        String request = url;
        // Kind 1 leaves the URL as it is and records the loader on the session. Kinds 2 and 3 get
        // their prefixes.
        switch (kind) {
            case 1: {
                this.session.pendingLoader = this.loader;
                break;
            }
            case 2: {
                request = "ext:css:" + url;
                break;
            }
            case 3: {
                request = "ucad://" + url;
                break;
            }
        }
        // The second argument is true for kinds 2 and 3 and false for kind 1.
        this.loader.enqueue(request, kind == 2 || kind == 3);
    }
    
    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so the compiler requires no throws
        // clause. The cast is erased at runtime, so the original checked exception propagates
        // unchanged.
        throw (T)thrown;
    }
}
