/*
 * Wraps the Graphics held in the graphics field and forwards each drawing call to it unchanged,
 * while drawAlignedText works out where text sits in a box from the current font's width and
 * height.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws on the Graphics of the screen being painted.
 */
public final class DrawContext {
	/**
	 * Must be set before any method is called, since every method calls through it.
	 */
	Graphics graphics = null;

	public void setColor(int rgb) {
		graphics.setColor(rgb);
	}

	public void setFont(Font font) {
		graphics.setFont(font);
	}

	public void fillRect(int x, int y, int w, int h) {
		graphics.fillRect(x, y, w, h);
	}

	public void drawRect(int x, int y, int w, int h) {
		graphics.drawRect(x, y, w, h);
	}

	public void drawImage(Image image, int x, int y, int anchor) {
		graphics.drawImage(image, x, y, anchor);
	}

	public void drawString(String s, int x, int y, int anchor) {
		graphics.drawString(s, x, y, anchor);
	}

	public void drawChars(char[] chars, int offset, int length, int x, int y, int anchor) {
		graphics.drawChars(chars, offset, length, x, y, anchor);
	}

	public void setClip(int x, int y, int w, int h) {
		graphics.setClip(x, y, w, h);
	}

	/**
	 * Draws text in the box x, y, w, h; each alignment is 0 start, 1 end or 2 centre.
	 */
	public void drawAlignedText(String text, int x, int y, int w, int h, int hAlign, int vAlign) {
		Font font = graphics.getFont();
		int tw = font.stringWidth(text);
		int th = font.getHeight();
		// With w 100 and text width 40, end alignment draws at x + 60 and centre at x + 30; text
		// wider than the box starts left of x.
		int tx = hAlign == 1 ? x + w - tw : hAlign == 2 ? x + (w - tw) / 2 : x;
		int ty = vAlign == 1 ? y + h - th : vAlign == 2 ? y + (h - th) / 2 : y;
		// Anchored TOP | LEFT because tx and ty already hold the text's top-left corner.
		graphics.drawString(text, tx, ty, Graphics.TOP | Graphics.LEFT);
	}
}
