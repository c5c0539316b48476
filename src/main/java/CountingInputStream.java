/*
 * Wraps another InputStream in one of two modes chosen by the constructor. The sized constructor
 * caps reads at a byte count and throws EOFException once it is used up. The other constructor
 * fills a 512-byte buffer for single-byte reads; bulk reads first drain that buffer and then read
 * straight from the source until the request is met or the source ends. Only buffered mode adds to
 * readCount, and close adds readCount to BrowserContext.totalBytesRead.
 */
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class CountingInputStream extends InputStream {
	private byte passthrough = 0;
	/**
	 * In passthrough mode, the bytes still allowed; in buffered mode, the unread bytes left in
	 * buffer starting at pos.
	 */
	public int remaining = 0;
	private int pos = 0;
	private byte[] buffer = null;
	private InputStream source = null;
	private int bufferedTotal = 0;
	public int readCount = 0;
	private static int BUFFER_SIZE = 512;

	public CountingInputStream(InputStream in, int size) {
		remaining = size;
		source = in;
		passthrough = 1;
	}

	public CountingInputStream(InputStream in) {
		remaining = 0;
		buffer = new byte[BUFFER_SIZE];
		source = in;
		bufferedTotal = 0;
	}

	public final int read() throws IOException {
		if (passthrough == 1) {
			if (remaining <= 0) {
				throw new EOFException();
			}
			--remaining;
			return source.read();
		} else {
			if (remaining < 1) {
				// The buffer is refilled only once it is empty, and pos restarts at 0 so the next
				// byte comes from its front.
				pos = 0;
				remaining = source.read(buffer, 0, BUFFER_SIZE);
				if (remaining > 0) {
					bufferedTotal += remaining;
				}
				if (remaining < 0) {
					return -1;
				}
			}
			--remaining;
			++readCount;
			return buffer[pos++] & 0xFF;
		}
	}

	public final int read(byte[] buf, int offset, int len) throws IOException {
		if (passthrough == 1) {
			if (remaining <= 0) {
				throw new EOFException();
			}
			int bytesRead = source.read(buf, offset, Math.min(len, remaining));
			if (bytesRead > 0) {
				remaining -= bytesRead;
			}
			return bytesRead;
		} else {
			int bytesRead = 0;
			if (remaining > 0) {
				// Example: with 10 bytes buffered and len 25, 10 are copied here and the loop
				// below asks the source for the other 15.
				bytesRead = Math.min(remaining, len);
				System.arraycopy(buffer, pos, buf, offset, bytesRead);
				remaining -= bytesRead;
				readCount += bytesRead;
				pos += bytesRead;
				offset += bytesRead;
				len -= bytesRead;
			}
			while (len > 0) {
				int count = source.read(buf, offset, len);
				if (count < 0) {
					if (bytesRead == 0) {
						return -1;
					} else {
						return bytesRead;
					}
				}
				readCount += count;
				bufferedTotal += count;
				bytesRead += count;
				offset += count;
				len -= count;
			}
			return bytesRead;
		}
	}

	public final boolean markSupported() {
		return false;
	}

	public final void close() throws IOException {
		super.close();
		if (readCount > 0) {
			BrowserContext.totalBytesRead += readCount;
			// negate so a second close does not count the bytes again
			readCount = -readCount;
		}
		if (source != null) {
			source.close();
		}
		buffer = null;
		source = null;
	}
}
