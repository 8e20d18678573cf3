/* Stand-in for the solveLin host's XML text builder (fmap, not served by any registry): only the members the plug-in calls. */
package com.iver.cit.solvelin.fmap.rendering;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Builds indented XML text: open a tag, write leaf tags, close it.
 */
public class XmlBuilder {
	private final StringBuilder xml = new StringBuilder();
	private final Deque<String> open = new ArrayDeque<String>();

	/**
	 * Opens name with the attributes given as name, value pairs.
	 */
	public void openTag(String name, String... attributes) {
		indent();
		xml.append('<').append(name);
		for (int i = 0; i + 1 < attributes.length; i += 2) {
			xml.append(' ').append(attributes[i]).append("=\"").append(escape(attributes[i + 1])).append('"');
		}
		xml.append(">\n");
		open.push(name);
	}

	/** Writes a leaf tag holding text. */
	public void writeTag(String name, String text) {
		indent();
		xml.append('<').append(name).append('>').append(escape(text)).append("</").append(name).append(">\n");
	}

	/** Closes the last open tag. */
	public void closeTag() {
		String name = open.pop();
		indent();
		xml.append("</").append(name).append(">\n");
	}

	/** The text built so far. */
	public String getXML() {
		return xml.toString();
	}

	private void indent() {
		for (int i = 0; i < open.size(); i++) {
			xml.append("  ");
		}
	}

	private static String escape(String s) {
		StringBuilder b = new StringBuilder();
		if (s == null) {
			return "";
		}
		for (char c : s.toCharArray()) {
			switch (c) {
			case '&': b.append("&amp;"); break;
			case '<': b.append("&lt;"); break;
			case '>': b.append("&gt;"); break;
			case '"': b.append("&quot;"); break;
			default: b.append(c);
			}
		}
		return b.toString();
	}
}
