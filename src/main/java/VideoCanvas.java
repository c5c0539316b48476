/*
 * Runs a media screen driven by a numeric state field. The constructor starts its own polling
 * thread and a MediaWorker at step 0. The thread checks state every 300 ms: it adds the start
 * command at 12, launches MediaWorker step 1 once the user confirms (21 becomes 22), returns to
 * BrowserContext.homeScreen at 23, and shuts the browser down on cancel (-10). Input handlers only
 * change state, run does the resulting work, and paint shows a message for states 11, 13, 22 and
 * 24.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public final class VideoCanvas extends Canvas implements Runnable, CommandListener {
	
	/**
	 * Closes the VideoCanvas registered in BrowserContext.activeVideo and clears that entry; does
	 * nothing when none is set.
	 */
	private static void closeCurrent() {
		if (BrowserContext.activeVideo != null) {
			((VideoCanvas)BrowserContext.activeVideo).closePlayer();
			BrowserContext.activeVideo = null;
		}
	}
	
	/**
	 * Closes any player, clears the session, then shuts the browser core down.
	 */
	private static void exitPlayer() {
		closeCurrent();
		BrowserContext.clearSession();
		WebClient.browserCore.shutdown();
	}
	
	byte state = 11;
	Player player = null;
	VideoControl videoControl = null;
	
	private Command startCommand = new Command(WebClient.buttonLabels[12], Command.OK, 1);
	public Command cancelCommand = new Command(WebClient.buttonLabels[1], Command.CANCEL, 1);
	private int width = 0;
	private int height = 0;
	
	VideoCanvas() {
		width = getWidth();
		height = getHeight();
		new Thread(this).start();
		new MediaWorker(0, this).start();
		setCommandListener(this);
	}

	/**
	 * Hides the video, stops it only if started, then closes it; errors are ignored and both
	 * fields are cleared in every case, so a second call does nothing.
	 */
	public final void closePlayer() {
		try {
			if (videoControl != null) {
				videoControl.setVisible(false);
			}
			if (player != null) {
				if (player.getState() == Player.STARTED) {
					player.stop();
				}
				player.close();
			}
		} catch (Throwable exp) { 
		} finally {
			videoControl = null;
			player = null;
		}
	}

	protected final void paint(Graphics g) {
		int fontSize = WebClient.browserCore.font;
		g.setFont(StringUtils.getFont(WebClient.browserCore.font));
		g.setColor(0);
		g.fillRect(0, 0, width, height);
		g.setColor(0xFFFFFF);

		
		String str = null;
		switch(state) {
		case 11:
			str = WebClient.uiMessages[105];
			break;
		case 13:
			str="Initialization failed!";
			break;
		case 22:
			str="Dealing with the picture ...";
			break;
		case 24:
			str="Photographs failed!";
			break;
		}
		if (StringUtils.isNotEmpty(str)) {
			// Centres the message using the browser font's measured width and height.
			int x = width - StringUtils.measureText(fontSize, str) >> 1;
			int y = height - StringUtils.getFontHeight(fontSize) >> 1;
			g.drawString(str, x, y, Graphics.LEFT | Graphics.TOP);
		}
	}
	
	public final void commandAction(Command c, Displayable d) {
		if (c == startCommand) {
			// Start takes effect only in state 12; otherwise the command is ignored.
			if (state == 12) {
				state = 21;
			}
		} else if (c == cancelCommand) {
			state = -10;
		}
	}

	public final void keyPressed(int keyCode) {
		// Key 5 or the FIRE game action confirms, also only in state 12.
		boolean act = keyCode == KEY_NUM5 || getGameAction(keyCode) == Canvas.FIRE;
		if (act && state == 12) {
			state = 21;
		}
	}

	public final void run() {
		try {
			while (true) {
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
				}

				switch (state) {
				case -10:
					exitPlayer();
					return;
				case 13:
					repaint();
					break;
				case 12: //add start button
					// addCommand runs again on each tick while state stays 12.
					addCommand(startCommand);
					break;
				case 23:
					state = -11;
					closeCurrent();  
					WebClient.browserCore.display.setCurrent(BrowserContext.homeScreen); 
					return;
				case 24:
					removeCommand(startCommand);
					repaint();
					break;
				case 21:
					state = 22;
					new MediaWorker(1, this).start();
					break;
				}
				repaint();
			}
		} catch (Throwable exp) { 
			exitPlayer();  
		} finally {
			// Closes the current player on every exit, even after exitPlayer has already done so.
			closeCurrent();
		}
	}

}
