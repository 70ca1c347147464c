package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

/** URL encoding and splitting of strings **/
public class UrlEncoder {

	private static final String HEX = "0123456789ABCDEF";

	/**
	 * Encodes a query value from its UTF-8 bytes. Letters, digits and - _ . * are kept, space
	 * becomes '+', other bytes become %XX. null gives "".
	 */
	public static String encode(String s) {
		if (s == null) {
			return "";
		}
		byte[] bytes;
		try {
			// A non-ASCII character becomes several escapes, so "é" gives "%C3%A9".
			bytes = s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			bytes = s.getBytes();
		}
		// Each byte yields at most three characters.
		StringBuffer out = new StringBuffer(bytes.length * 3);
		for (int i = 0; i < bytes.length; i++) {
			int b = bytes[i] & 0xFF;
			if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
					|| b == '-' || b == '_' || b == '.' || b == '*') {
				out.append((char)b);
			} else if (b == ' ') {
				out.append('+');
			} else {
				out.append('%');
				// b is 0 to 255 after the mask, so both indexes stay inside HEX.
				out.append(HEX.charAt(b >> 4));
				out.append(HEX.charAt(b & 0x0F));
			}
		}
		return out.toString();
	}

	/**
	 * Returns the tokens between separators in order, empty tokens included. null gives an empty
	 * Vector.
	 */
	public static Vector split(String s, char sep) {
		Vector tokens = new Vector();
		if (s == null) {
			return tokens;
		}
		int start = 0;
		int end;
		while ((end = s.indexOf(sep, start)) >= 0) {
			tokens.addElement(s.substring(start, end));
			start = end + 1;
		}
		// The text after the last separator is always added: "a,,b," gives a, "", b, "" and ""
		// gives one empty token.
		tokens.addElement(s.substring(start));
		return tokens;
	}

	/** Splits at '\n', keeping empty lines **/
	public static Vector splitLines(String s) {
		return split(s, '\n');
	}
}
