/**
 * Owner of download tasks; the browser does not download files yet.
 */
final class Downloader {
}
