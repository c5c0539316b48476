/**
 * What HandlerUI runs: the MIDlet's start and resume work.
 */
public interface HandlerUIIFace {
	/**
	 * Called once by each HandlerUI, on that thread, not the platform's.
	 */
	void startPoint();
}
