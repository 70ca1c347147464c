package unnamed;

import java.io.IOException;
import java.io.Reader;
import java.util.Hashtable;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/** Reads XML events through kxml2 and hands them on as XmlTag **/
public class PullParser {
	private KXmlParser parser;
	/** Set when setInput failed; reported by next **/
	private String inputError = null;
	/**
	 * Once set, the parser is not asked for more events.
	 */
	private boolean ended = false;

	public PullParser(Reader reader) {
		parser = new KXmlParser();
		try {
			parser.setInput(reader);
		} catch (XmlPullParserException e) {
			// The error is kept and thrown from the first next call, so the constructor itself
			// never throws.
			inputError = e.getMessage();
		}
	}

	/**
	 * Returns the next start tag, end tag, non blank text or end of document. After the end of
	 * the document every call returns the end again.
	 */
	public XmlTag next() throws IOException {
		if (inputError != null) {
			throw new IOException(inputError);
		}
		if (ended) {
			return new XmlTag(8, null, null, null);
		}
		try {
			while (true) {
				// Whitespace-only text makes the loop go on, so callers never see blank text
				// between tags.
				int event = parser.next();
				if (event == XmlPullParser.START_TAG) {
					Hashtable attributes = new Hashtable();
					int count = parser.getAttributeCount();
					for (int i = 0; i < count; i++) {
						String name = parser.getAttributeName(i);
						// The first of two equal names wins
						if (!attributes.containsKey(name)) {
							attributes.put(name, new Attribute(name, parser.getAttributeValue(i)));
						}
					}
					return new XmlTag(64, parser.getName(), null, attributes);
				} else if (event == XmlPullParser.END_TAG) {
					return new XmlTag(16, parser.getName(), null, null);
				} else if (event == XmlPullParser.TEXT) {
					if (!parser.isWhitespace()) {
						return new XmlTag(128, null, parser.getText(), null);
					}
				} else if (event == XmlPullParser.END_DOCUMENT) {
					ended = true;
					return new XmlTag(8, null, null, null);
				}
			}
		} catch (XmlPullParserException e) {
			// Parser errors reach the caller as IOException with the same message.
			throw new IOException(e.getMessage());
		}
	}
}
