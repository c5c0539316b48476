/**
 * Plain holder of one download's fields, such as URL, path, ETag, referer, sizes and owning
 * Downloader, with no methods.
 */
final class DownloadTask {
	String title = null;
	String url = null;
	String path = null;
	String mimeType = null;
	int status = 0;
	byte priority = 1;
	byte kind = -1;
	Object payload = null;
	String etag = null;
	String referer = null;
	int size = 0;
	int offset = 0;
	Downloader owner = null;
	long timestamp = 0L;
	int attempts = 0;
}
