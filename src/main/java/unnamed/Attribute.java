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

	/** Replaces --name-- variables, see StringUtil.resolve **/
	public static String decode(String s) {
		return StringUtil.resolve(s, null);
	}

	/** See StringUtil.getProperty; null when the setting is absent **/
	public static String getSetting(String key, boolean persistent) {
		return StringUtil.getProperty(key, persistent, null);
	}

	/** See StringUtil.setProperty **/
	public static void putSetting(String key, String value) {
		StringUtil.setProperty(key, value);
	}
}
