/**
 * Application-wide display state read by the parsers.
 */
final class AppState {
	/**
	 * Image mode: 0 shows no images (a box sized to the alt text stands in), 1 loads them.
	 */
	static int state = 1;
}
