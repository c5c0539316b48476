/**
 * A context menu of the browser; the browser does not build one yet.
 */
final class Menu {
}
