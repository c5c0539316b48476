import java.util.Hashtable;
import java.util.Vector;

/**
 * One action of a page, indexed by its id in RenderSettings.actions: an HTML form or a WML go
 * (or prev) with its address, method, charset, post fields and setvar variables.
 */
final class ElementState {
	/**
	 * The strings stay null until the page sets them, so readers must allow for null.
	 */
	String url = null;
	String enctype = null;
	String charset = null;
	/** 0 GET, 1 POST. */
	byte method = 0;
	byte flags = 0;
	boolean sendReferer = false;
	/** String[2] name and value per postfield, in document order. */
	Vector postFields = new Vector();
	/** setvar name to value, set when the action runs. */
	Hashtable variables = new Hashtable();
}
