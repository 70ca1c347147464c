package unnamed;

/** One XML attribute, a name and its value **/
public class Attribute {
	private String name;
	private String value;

	public Attribute(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/** Replaces --name-- variables, see Settings.resolve **/
	public static String decode(String s) {
		// The second argument of resolve is ignored.
		return Settings.resolve(s, null);
	}

	/** See Settings.getProperty; null when the setting is absent **/
	public static String getSetting(String key, boolean persistent) {
		// With persistent true a value missing from memory is read from the record store and kept
		// in memory.
		return Settings.getProperty(key, persistent, null);
	}

	/** See Settings.setProperty **/
	public static void putSetting(String key, String value) {
		Settings.setProperty(key, value);
	}
}
