/**
 * A soft-key entry of the browser's key bar; the browser does not build one yet.
 */
final class SoftKey {
}
