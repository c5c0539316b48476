import java.util.Vector;

/**
 * One page's layout settings and actions, and the page's address once it is shown.
 */
final class RenderSettings {
	/** Width the page is laid out in. */
	int maxWidth = 0;
	/** Write position: the number of items written so far. */
	int position = 0;
	/** Items written before the first paint of a loading page. */
	int flushThreshold = 40;
	int renderMode = 0;
	String docType = null;
	byte actionFlags = 1;
	/** ElementState per action id. */
	Vector actions = new Vector();
	/**
	 * Set by the loader before parsing; an error page keeps the failed address.
	 */
	String url = null;
}
