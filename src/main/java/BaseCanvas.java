import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A screen that draws through a DrawContext and takes keys in handleKey.
 */
public abstract class BaseCanvas extends Canvas {
	private final DrawContext context = new DrawContext();

	protected final void paint(Graphics g) {
		// One DrawContext serves every paint; its graphics is set to this paint's Graphics before
		// render sees it.
		context.graphics = g;
		render(context);
	}

	protected void keyPressed(int keyCode) {
		handleKey(keyCode);
	}

	public abstract void render(DrawContext gc);

	public void handleKey(int keyCode) {
	}

	public final void refreshFrame() {
		repaint();
	}
}
