import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Streams a chosen file into a multipart body: the file at path, read through FileConnection, or
 * for a photo:// path the picture the camera took.
 */
final class MultipartWriter {
	static void write(String path, OutputStream out, ResourceLoader loader, RenderSettings settings, int index, int count, boolean fromPhoto) throws IOException {
		// A photo path opens no file; with no picture taken it writes nothing.
		if (fromPhoto) {
			if (MediaWorker.photo != null) {
				out.write(MediaWorker.photo);
			}
			return;
		}
		FileConnection file = (FileConnection) Connector.open("file://" + path, Connector.READ);
		InputStream in = null;
		try {
			in = file.openInputStream();
			byte[] buffer = new byte[1024];
			// Cancelling the loader ends the copy early and leaves a short body.
			for (int n; loader.isRunning() && (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
		} finally {
			// in stays null when openInputStream throws; the connection is still closed.
			if (in != null) {
				in.close();
			}
			file.close();
		}
	}
}
