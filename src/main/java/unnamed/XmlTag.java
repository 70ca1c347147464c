package unnamed;

import java.util.Hashtable;

/**
 * One event of PullParser: 64 start tag, 16 end tag, 128 text, 8 end of document.
 */
public class XmlTag {
	private int type;
	private String name;
	private String text;
	/** Attribute name to Attribute, only for start tags **/
	private Hashtable attributes;

	/**
	 * The table is null for events other than start tags.
	 */
	XmlTag(int type, String name, String text, Hashtable attributes) {
		this.type = type;
		this.name = name;
		this.text = text;
		this.attributes = attributes;
	}

	public int getType() {
		return type;
	}

	/** The tag name of a start or end tag **/
	public String getName() {
		return name;
	}

	/** The text of a text event **/
	public String getText() {
		return text;
	}

	/** The attribute with exactly this name, or null **/
	public Attribute attribute(String name) {
		// End tags and text have no table, so any name gives null.
		if (attributes == null || name == null) {
			return null;
		}
		return (Attribute)attributes.get(name);
	}
}
