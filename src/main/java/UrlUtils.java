/**
 * Resolves the addresses a page names against the page's own address.
 */
final class UrlUtils {
	static String resolve(String base, String href) {
		if (href == null) {
			return null;
		}
		href = href.trim();
		// An href with its own scheme, or a page with no base, is returned trimmed but otherwise
		// untouched.
		if (StringUtils.isAbsolute(href) || StringUtils.isEmpty(base)) {
			return href;
		}
		int hash = base.indexOf('#');
		if (hash != -1) {
			base = base.substring(0, hash);
		}
		if (href.length() == 0) {
			return base;
		}
		int schemeEnd = base.indexOf("://");
		int pathStart = schemeEnd == -1 ? -1 : base.indexOf('/', schemeEnd + 3);
		String root = pathStart == -1 ? base : base.substring(0, pathStart);
		int query = root.indexOf('?');
		if (query != -1) {
			root = root.substring(0, query);
			// A '?' right after the host means there is no path, so the query is cut from the root
			// and the path falls back to "/".
			pathStart = -1;
		}
		String path = pathStart == -1 ? "/" : base.substring(pathStart);
		if (href.startsWith("//")) {
			// A protocol-relative href takes the base's scheme, or "http:" when the base has no
			// "://".
			return (schemeEnd == -1 ? "http:" : base.substring(0, schemeEnd + 1)) + href;
		}
		if (href.startsWith("#")) {
			return base + href;
		}
		query = path.indexOf('?');
		if (href.startsWith("?")) {
			return root + (query == -1 ? path : path.substring(0, query)) + href;
		}
		if (!href.startsWith("/")) {
			String dir = query == -1 ? path : path.substring(0, query);
			// A relative path keeps the base path up to and including its last '/', with any query
			// removed first.
			href = dir.substring(0, dir.lastIndexOf('/') + 1) + href;
		}
		return root + removeDots(href);
	}

	/** Drops the "." and "dir/.." segments of a path, leaving its query as it is. */
	private static String removeDots(String path) {
		int query = path.indexOf('?');
		if (query == -1) {
			query = path.indexOf('#');
		}
		String rest = query == -1 ? "" : path.substring(query);
		String[] segments = StringUtils.split(query == -1 ? path : path.substring(0, query), "/");
		String[] kept = new String[segments.length];
		int count = 0;
		// The loop starts at 1 to skip whatever comes before the leading '/'.
		for (int i = 1; i < segments.length; i++) {
			String segment = segments[i];
			boolean last = i == segments.length - 1;
			if ("..".equals(segment)) {
				if (count > 0) {
					count--;
				}
			} else if (!".".equals(segment)) {
				kept[count++] = segment;
				continue;
			}
			// A final "." or ".." still leaves a trailing empty segment, so "/a/b/.." becomes
			// "/a/" and not "/a".
			if (last) {
				kept[count++] = "";
			}
		}
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < count; i++) {
			out.append('/').append(kept[i]);
		}
		return (count == 0 ? "/" : out.toString()) + rest;
	}
}
