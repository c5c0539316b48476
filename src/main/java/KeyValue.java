/**
 * Mutable pair of a string key and a string value, with no methods.
 */
public final class KeyValue {
	String key = null;
	String value = null;
}
