import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

/**
 * The startup steps of WebClient.startPoint, and the settings they keep in a record store: one
 * record of key and value pairs, read at start and written by save.
 */
final class Bootstrap {
	static final String STORE = "settings";
	private static RecordStore store = null;
	private static Hashtable config = new Hashtable();

	/** Opens the record store that keeps the settings, making it on the first run. */
	static void initStorage() {
		try {
			store = RecordStore.openRecordStore(STORE, true);
		} catch (Exception e) {
			store = null;
		}
	}

	/** Reads the settings; a first run, with nothing stored, keeps the defaults. */
	static void initConfig() {
		config = new Hashtable();
		try {
			if (store != null && store.getNumRecords() > 0) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				// The record is an int count followed by that many key and value UTF pairs, in the
				// layout save writes. If the record is short or unreadable, reading stops and the
				// pairs read so far stay.
				for (int i = in.readInt(); i > 0; i--) {
					config.put(in.readUTF(), in.readUTF());
				}
			}
		} catch (Exception e) {
		}
		// Image mode comes from the settings. With nothing stored it is 1, which loads images.
		AppState.state = getInt("imageMode", 1);
	}

	/** Loads what startup needs: the font measurements, taken on the first start. */
	static void initResources() {
		StringUtils.initialize();
		// Fonts are measured only when initialize left no widths, and only once the MIDlet
		// instance exists to show the measuring screen.
		if (StringUtils.widths == null && WebClient.instance != null) {
			LoadingCanvas fontTest = new LoadingCanvas(WebClient.instance, 2);
			WebClient.instance.display.setCurrent(fontTest);
			StringUtils.measureFonts(fontTest);
			fontTest.addProgress(100);
			fontTest.setState(99);
		}
	}

	/** Makes the browser's page handle. */
	static RepaintHandler wrap(BrowserContext browser) {
		browser.font = getInt("fontSize", Font.SIZE_MEDIUM);
		return new RepaintHandler(browser);
	}

	/** Hands the page handle to the browser of the MIDlet. */
	static void register(WebClient client, RepaintHandler handler) {
		client.browserCore.repaintHandler = handler;
	}

	static boolean getFlag(String key) {
		return "1".equals(config.get(key));
	}

	static String get(String key) {
		return (String) config.get(key);
	}

	static int getInt(String key, int fallback) {
		String value = get(key);
		// The fallback applies only when the key is absent. A stored value is always parsed.
		return value == null ? fallback : StringUtils.parseInt(value);
	}

	static void put(String key, String value) {
		config.put(key, value);
	}

	/** Writes the settings to the record store. */
	static void save() {
		// Without a store, because opening it failed, the settings last only for this run.
		if (store == null) {
			return;
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(config.size());
			for (Enumeration keys = config.keys(); keys.hasMoreElements();) {
				String key = (String) keys.nextElement();
				out.writeUTF(key);
				out.writeUTF((String) config.get(key));
			}
			byte[] record = bytes.toByteArray();
			// initConfig reads record 1. The first save adds the record and later saves overwrite
			// it.
			if (store.getNumRecords() == 0) {
				store.addRecord(record, 0, record.length);
			} else {
				store.setRecord(1, record, 0, record.length);
			}
		} catch (Exception e) {
		}
	}
}
