/*
 * Draws a loading screen whose layout depends on mode: modes 0 and 1 show logos, a status line
 * chosen from state and a row of five images with one highlighted in turn, while mode 2 shows a
 * logo, a wrapped message and a percentage bar fed by addProgress. The constructor starts a thread
 * that redraws every 300 ms (1000 ms in mode 2) until state becomes 99. It then pauses once more
 * and hands the display to WebClient.browserCore if this screen is still current, releasing its
 * images afterwards. Cancelling by command, key or touching the bottom-right label works only in
 * altMode or mode 1; it sets abortState to -1 and acts on the repaint handler's loader.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoadingCanvas extends BaseCanvas implements Runnable, CommandListener {
	private WebClient client = null;
	private Display display = null;
	private int width = 0;
	private int height = 0;
	private boolean dirty = true;
	/**
	 * True unless microedition.platform contains sonyericsson; when false, render repaints the
	 * whole background every frame and keeps its logo images loaded.
	 */
	private boolean notSonyEricsson = false;
	private int state = 0;
	/**
	 * Top-left corner of the drawn cancel label; a press strictly right of and below it cancels.
	 */
	private int pointerXLimit = 0;
	private int pointerYLimit = 0;
	/**
	 * Which of the five animation images is highlighted; advanced modulo 5 each frame.
	 */
	private int frameIndex = 0;
	/**
	 * Set to -1 by cancel, after which render shows the cancelling message instead of the state
	 * text.
	 */
	byte abortState = 0;
	private Command cancelCommand = new Command(WebClient.buttonLabels[1], Command.CANCEL, 0);
	boolean altMode = false;
	/**
	 * Loading screen mode: 0 startup, 1 network test, 2 font test.
	 */
	byte mode = 0;
	private boolean shownOnce = false;
	private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private int lineHeight = 0;
	private Image logoLarge = null;
	private Image logoSmall = null;
	private Image[] buttonImages = null;
	/**
	 * Layout positions worked out by the full redraw and reused by the cheaper per-frame redraws.
	 */
	private int barY = 0;
	private int textY = 0;
	private int contentHeight = 0;
	/**
	 * Percentage shown by the mode 2 bar.
	 */
	private int progress = 0;

	public LoadingCanvas(WebClient client) {
		this(client, 0);
	}

	public LoadingCanvas(WebClient client, int mode) {
		if (mode == 0) {
			StringUtils.initialize();
		}

		this.client = client;
		display = client.display;
		this.mode = (byte) mode;
		shownOnce = false;

		try {
			// setFullScreenMode may throw on some devices; the error is ignored and the screen
			// stays as it was.
			if (!BrowserContext.supportsFullScreen() || this.mode == 2) {
				setFullScreenMode(true);
			}
		} catch (Throwable exc) {
		}

		lineHeight = font.getHeight() + 2;
		// Fonts 9 pixels tall or less take the large system font's height plus 1 as the line
		// height instead of their own height plus 2.
		if (font.getHeight() <= 9) {
			lineHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE).getHeight() + 1;
		}

		StringUtils.resetCache();

		// Cancel command only when cancelling is allowed. Otherwise, cancelling relies on handleKey
		// and the touch area drawn in render.
		if (BrowserContext.supportsFullScreen() && canCancel()) {
			addCommand(cancelCommand);
			setCommandListener(this);
		}

		String platform;
		// A missing property is treated as empty, which counts as not Sony Ericsson.
		notSonyEricsson = ((platform = StringUtils.getProperty("microedition.platform")) != null ? platform.toLowerCase() : "").indexOf("sonyericsson") == -1;
		// The thread starts here, so run may begin before the screen is shown.
		new Thread(this).start();
	}

	protected final void showNotify() {
		// Mode 1 starts its navigation the first time the screen is shown; shownOnce stops later
		// show events from repeating it.
		if (mode == 1 && !shownOnce) {
			WebClient.browserCore.navigate(null, "start.example", null, 0, null, 6, -1);
			shownOnce = true;
		}
		dirty = true;
	}

	public final void sizeChanged(int w, int h) {
		dirty = true;
	}

	public final void commandAction(Command c, Displayable d) {
		if (cancelCommand == c) {
			cancel();
		}
	}

	/**
	 * Any of the listed key codes cancels, but only when canCancel allows it; every other key is
	 * ignored.
	 */
	public final void handleKey(int key) {
		if ((key == -7 || 
				key == -22 || 
				key == 22 || 
				key == 67 || 
				key == 68 || 
				key == 106 || 
				key == -203 || 
				key == 112 || 
				key == 57346) && canCancel()) {
			cancel();
		}
	}

	protected final void pointerPressed(int x, int y) {
		if (x > pointerXLimit && y > pointerYLimit && canCancel()) {
			cancel();
		}
	}

	private void cancel() {
		// abortState is set and a repaint forced before the loader is touched, so the cancelling
		// message is drawn first.
		abortState = -1;
		serviceRepaints();

		RepaintHandler h;
		ResourceLoader l;
		// Nothing more happens unless browserCore, its repaint handler and a loader all exist and
		// the loader is still loading.
		if ((h = WebClient.browserCore != null ? WebClient.browserCore.getRepaintHandler() : null) != null && (l = h.loader) != null && l.isLoading()) {
			l.setActive(true);
			h.setState(0);
			// Mode 1 moves straight to state 99, which makes run leave the screen.
			if (mode == 1) {
				setState(99);
			}
			// Mode 0 aborts the loader only while state is 0 to 50. If abort throws,
			// state 99 ends the screen.
			if (state < 51 && state >= 0 && mode == 0) {
				try {
					l.abort(false);
				} catch (Throwable exp) {
					setState(99);
				}
			}
		}
	}

	public final void render(DrawContext gc) {
		width = getWidth();
		height = getHeight();
		try {
			if (mode == 2) {
				// Because width and height were just refreshed, the background and logo are
				// redrawn only when dirty is set or on Sony Ericsson platforms.
				if (width != getWidth() || height != getHeight() || dirty || !notSonyEricsson) {
					if (logoLarge == null) {
						// Screens 200 pixels or taller use image "30", shorter ones image "25".
						logoLarge = height >= 200 ? StringUtils.loadImage("30") : StringUtils.loadImage("25");
					}
					gc.setColor(0x680000);
					gc.fillRect(0, 0, width, height);
					// Centres the logo plus four line heights; e.g. height 320, logo 100 and
					// lineHeight 16 give (320 - 164) >> 1 = 78.
					textY = height - (logoLarge.getHeight() + (lineHeight << 2)) >> 1;
					gc.drawImage(logoLarge, width - logoLarge.getWidth() >> 1, textY, Graphics.TOP | Graphics.LEFT);
					textY += logoLarge.getHeight();
					// The image reference is dropped after drawing and loaded again at the next
					// full redraw.
					if (notSonyEricsson) {
						logoLarge = null;
					}
				}

				int textWidth = width - 40;
				char[][] lines = StringUtils.wrapText(WebClient.startupMessages[12], textWidth, font);
				// Places the wrapped lines plus three more line heights centred in the space under
				// the logo, lifted 10 pixels; lineY grows before each line is drawn.
				int lineY = textY + (height - textY - lineHeight * (lines.length + 3) >> 1) - 10;
				gc.setFont(font);
				gc.setColor(0xE16100);
				for (int i = 0; i < lines.length; i++) {
					gc.drawChars(lines[i], 0, lines[i].length, width - font.charsWidth(lines[i], 0, lines[i].length) >> 1, lineY += lineHeight, Graphics.TOP | Graphics.LEFT);
				}

				gc.setColor(0x878787);
				int belowText = lineY + (lineHeight + (lineHeight >> 1));
				// keep the bar on screen when the text runs long
				int barTop = belowText < height - lineHeight ? belowText : height - lineHeight - 2;
				gc.drawRect(20, barTop, textWidth, lineHeight - 2);
				// Once addProgress has reached 60, each frame adds one percent, stopping at 99, so
				// 100 appears only when addProgress sets it.
				if (progress != 100 && progress >= 60) {
					progress = Math.min(progress + 1, 99);
				}
				gc.setColor(0xE1760B);
				// Fill width is that percentage of textWidth minus 3; e.g. textWidth 200 at 50%
				// fills 97 pixels.
				gc.fillRect(22, barTop + 2, textWidth * progress / 100 - 3, lineHeight - 5);
				gc.setColor(0x878787);
				String barLabel = progress + "%";
				int labelWidth = font.stringWidth(barLabel);
				gc.drawAlignedText(barLabel, width - labelWidth - 23, barTop, labelWidth, lineHeight, 2, 2);
			}
			else {
				// The large logo is drawn, and counted in the layout, only on screens at least 220
				// pixels tall.
				boolean showLargeLogo = height >= 220;

				if (width != getWidth() || height != getHeight() || dirty || !notSonyEricsson) {
					gc.setColor(0x680000);
					gc.fillRect(0, 0, width, height);

					if (logoLarge == null) {
						logoLarge = StringUtils.loadImage("30");
					}
					if (logoSmall == null) {
						logoSmall = StringUtils.loadImage("25");
					}

					int largeHeight = showLargeLogo ? logoLarge.getHeight() : 0;
					int smallHeight = logoSmall.getHeight();
					int blockHeight = largeHeight + smallHeight + lineHeight + 10;
					// Splits the spare height into sixths; e.g. height 320, logos 100 and 40,
					// lineHeight 16 give a block of 166 and gap (320 - 166 - 16) / 6 = 23.
					int gap = (height - blockHeight - lineHeight) / 6;
					// With gap 23 this is 34 + 23 = 57; a gap of 10 or less adds 2 instead of gap.
					int logoY = gap * 3 / 2 + (gap > 10 ? gap : 2);
					if (showLargeLogo) {
						gc.drawImage(logoLarge, width - logoLarge.getWidth() >> 1, logoY, Graphics.TOP | Graphics.LEFT);
					}
					int smallY = logoY + (largeHeight + (gap >> 1));
					gc.drawImage(logoSmall, width - logoSmall.getWidth() >> 1, smallY, Graphics.TOP | Graphics.LEFT);
					// barY is the top of the status text, textY puts the animation row one line
					// and one gap below it, and contentHeight is the band cleared each frame.
					barY = smallY + (smallHeight + gap);
					contentHeight = lineHeight + gap;
					textY = barY + contentHeight;
					contentHeight += 10;

					if (canCancel()) {
						// The cancel label sits in the bottom-right corner, and its corner is kept
						// for the hit test in pointerPressed.
						pointerXLimit = width - font.stringWidth(WebClient.buttonLabels[1]) - 2;
						pointerYLimit = height - lineHeight - 2;
						gc.setFont(font);
						gc.setColor(0xE16100);
						gc.drawString(WebClient.buttonLabels[1], pointerXLimit, pointerYLimit, Graphics.TOP | Graphics.LEFT);
					}
					gc.setColor(0xFFFFFF);

					if (notSonyEricsson) {
						logoLarge = null;
						logoSmall = null;
					}

					// Clearing dirty leaves later frames redrawing only the status band.
					dirty = false;
				}

				gc.setColor(0x680000);
				gc.fillRect(0, barY, width, contentHeight);

				// state and abortState are copied once so a frame uses one pair of values while
				// other threads call setState or cancel.
				int currentState = state;
				int currentAbort = abortState;

				// Mode 0 adds one of two startup prefixes depending on altMode; mode 1 shows the
				// state text alone.
				String prefixMessage = mode == 0 ? (altMode ? WebClient.startupMessages[0] : WebClient.startupMessages[10]) : "";
				String suffixMessage = "";
				String message;
				if (currentAbort == -1) {
					message = WebClient.startupMessages[7];
				}
				else {
					// Unlisted states leave the suffix empty, so only the prefix is shown.
					switch (currentState) {
					case 20:
					case 21:
					case 22:
					case 23:
						// States 20 to 23 show the number state - 19 in brackets; e.g. state 22
						// shows 3.
						suffixMessage = WebClient.startupMessages[8]+"["+WebClient.startupMessages[13] + (currentState - 19) + WebClient.startupMessages[14]+"]";
						break;
					case 99:
						suffixMessage = mode == 1 ? WebClient.startupMessages[11] : WebClient.startupMessages[6];
						break;
					case 50:
						suffixMessage = WebClient.startupMessages[4];
						break;
					case 51:
						suffixMessage = WebClient.startupMessages[5];
						break;
					case 1:
						suffixMessage = WebClient.startupMessages[1];
						break;
					case 2:
						suffixMessage = WebClient.startupMessages[2];
						break;
					case 3:
						suffixMessage = WebClient.startupMessages[3];
						break;
					}
					
					message = prefixMessage + suffixMessage;
				}
			
				gc.setFont(font);
				gc.setColor(0xE16100);
				gc.drawString(message, width - font.stringWidth(message) >> 1, barY, Graphics.TOP | Graphics.LEFT);
				// Loaded once and kept, unlike the logos.
				if (buttonImages == null) {
					buttonImages = new Image[2]; // normal and highlighted frame
					buttonImages[0] = StringUtils.loadImage("50");
					buttonImages[1] = StringUtils.loadImage("51");
				}
				// Centres a 70-pixel row, placing an image every 15 pixels.
				int imageXpos = (width - 70) >> 1;
				for (int i = 0; i < 5; i++)
					if (i == frameIndex) {
						gc.drawImage(buttonImages[1], imageXpos + i*15, textY, Graphics.TOP | Graphics.LEFT);
					} else {
						gc.drawImage(buttonImages[0], imageXpos + i*15, textY, Graphics.TOP | Graphics.LEFT);
					}
				frameIndex = (frameIndex+1) % 5;
			}
		} catch (Throwable exc) {
		}
	}

	/**
	 * Stores the state and repaints at once; state 99 also tells run to leave the screen.
	 */
	public final synchronized void setState(int i) {
		state = i;
		refreshFrame();
		serviceRepaints();
	}

	public final void run() {
		long sleepTime = mode == 2 ? 1000 : 300;
		try {
			while (true) {
				Thread.sleep(sleepTime);
				// After state 99 one more frame is drawn, then a final pause (1000 ms in mode 1)
				// comes before switching.
				if (state == 99) {
					refreshFrame();
					if (mode == 1) {
						sleepTime = 1000;
					}
					Thread.sleep(sleepTime);
					// Switches only if this canvas is still current, so a screen shown in the
					// meantime is not replaced.
					if (equals(display.getCurrent())) {
						display.setCurrent(WebClient.browserCore);
					}
					return;
				}
				refreshFrame();
			} // while

		} catch (Throwable exp) {
			// If the loop fails, the display goes back to browserCore, after a 10-second wait when
			// browserCore is still null.
			try {
				if (WebClient.browserCore != null) {
					display.setCurrent(WebClient.browserCore);
				} else {
					Thread.sleep(10000);
					display.setCurrent(WebClient.browserCore);
				}
			} catch (Exception e) {
			}
		} finally {
			// Runs on every exit: flags pending focus, drops the font, command and images, and
			// clears the client's pageView.
			client.pendingFocus = true;
			releaseResources();
			WebClient.instance.pageView = null;
		}
	}

	/**
	 * Sums lengths while the total stays under 60; after that the argument replaces progress only
	 * when it is not smaller. E.g. progress 50 and length 20 leave 50, while length 80 sets 80.
	 */
	public final void addProgress(int length) {
		if ((progress + length) < 60) {
			progress += length;
		}
		else if (progress <= length) {
			progress = length;
		}
		repaint();
		serviceRepaints();
	}

	/**
	 * Cancelling is allowed only in altMode or in mode 1.
	 */
	private boolean canCancel() {
		return altMode || mode == 1;
	}

	private void releaseResources() {
		font = null;
		cancelCommand = null;
		buttonImages = null;
		logoLarge = null;
		logoSmall = null;
	}

}
