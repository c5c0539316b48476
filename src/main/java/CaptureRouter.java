/**
 * Hands a captured element text to its sink; texts of the same tag are joined.
 */
final class CaptureRouter {
	static void dispatch(String tag, String text, CaptureSink sink) {
		// Texts of the same tag are joined with no separator, so "ab" then "cd" gives "abcd".
		String before = (String) sink.texts.get(tag);
		sink.texts.put(tag, before == null ? text : before + text);
	}
}
