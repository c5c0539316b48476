import java.util.Hashtable;

/**
 * A WML card event (ontimer, onenterforward, onenterbackward, onpick): the action it runs, or
 * with refresh set, the variables it sets.
 */
final class WmlEvent {
	String type;
	/**
	 * A new event starts with no action (-1), refresh at zero and no variables.
	 */
	int actionId = -1;
	int refresh = 0;
	Hashtable vars = null;

	WmlEvent(String type) {
		this.type = type;
	}
}
