import java.util.Hashtable;

/**
 * Takes what a page's ucf tags hand the browser: each type with its value.
 */
final class FormHandler {
	final Hashtable values = new Hashtable();

	void onInput(String name, String value) {
		// Hashtable refuses null values, so a missing value is kept as an empty string.
		values.put(name, value == null ? "" : value);
	}
}
