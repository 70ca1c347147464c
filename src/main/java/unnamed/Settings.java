package unnamed;

import java.util.Hashtable;

import com.sellalin.ppb.browser.RecordStorage;

/** The settings of the program and the replacement of --name-- variables **/
public class Settings {

	/** Settings in memory, key to value **/
	private static Hashtable settings = new Hashtable();

	/**
	 * Stores the setting in memory and in the record store. A null key or value is ignored.
	 */
	public static void setProperty(String key, String value) {
		if (key == null || value == null) {
			return;
		}
		// Every set also writes to the "set" section of the record store, where a persistent
		// getProperty finds it after a restart.
		settings.put(key, value);
		RecordStorage.getInstance("PPFieldStore").putInSection("set", key, value);
	}

	/**
	 * Returns the value in memory. When it is absent and persistent is true the record store is
	 * read and the value kept in memory. Returns def when still absent.
	 */
	public static String getProperty(String key, boolean persistent, String def) {
		if (key == null) {
			return def;
		}
		String value = (String)settings.get(key);
		if (value == null && persistent) {
			// Only found values are kept in memory; a missing key is read from the store again on
			// every call.
			value = RecordStorage.getInstance("PPFieldStore").getInSection("set", key);
			if (value != null) {
				settings.put(key, value);
			}
		}
		if (value == null) {
			return def;
		}
		return value;
	}

	/**
	 * Replaces every --name-- with the value of setting name. Unknown or empty names are left
	 * as written.
	 */
	public static String resolve(String s) {
		if (s == null) {
			return null;
		}
		StringBuffer out = new StringBuffer();
		int pos = 0;
		// Example: with a set to 1 and b unset, "--b--a--" gives "--b1".
		while (true) {
			int i = s.indexOf("--", pos);
			if (i < 0) {
				break;
			}
			int j = s.indexOf("--", i + 2);
			if (j < 0) {
				break;
			}
			String value = null;
			// An empty name, as in "----", is not looked up.
			if (j > i + 2) {
				// Persistent, so variables can come from the record store.
				value = getProperty(s.substring(i + 2, j), true, null);
			}
			if (value != null) {
				out.append(s.substring(pos, i));
				out.append(value);
				pos = j + 2;
			} else {
				// The closing dashes may open the next variable
				out.append(s.substring(pos, j));
				pos = j;
			}
		}
		out.append(s.substring(pos));
		return out.toString();
	}

	/** Same as resolve(s) **/
	public static String resolve(String s, Object unused) {
		return resolve(s);
	}
}
