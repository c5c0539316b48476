/**
 * Runs the MIDlet's startPoint on a thread of its own, so that startApp returns to the platform
 * at once.
 */
public final class HandlerUI extends Thread {
	private final HandlerUIIFace target;

	public HandlerUI(HandlerUIIFace target) {
		this.target = target;
		// The thread starts inside the constructor, so target must be ready first.
		start();
	}

	public final void run() {
		target.startPoint();
	}
}
