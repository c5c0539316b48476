import java.util.Hashtable;

/**
 * Receives element texts by tag name while a parser runs in capture mode.
 */
final class CaptureSink {
	/**
	 * Maps a tag name to the joined String of every text captured for it.
	 */
	final Hashtable texts = new Hashtable();
}
