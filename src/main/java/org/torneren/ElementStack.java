package org.torneren;

import java.util.ArrayList;

import org.xml.sax.Attributes;

/** The open elements of a SAX parse, root first. */
public class ElementStack {
	private final ArrayList<ElementInfo> elements = new ArrayList<ElementInfo>();

	public void pushElement(String qName, Attributes atts) {
		elements.add(new ElementInfo(qName, atts));
	}

	public ElementInfo popElement() {
		return elements.remove(elements.size() - 1);
	}

	public ElementInfo peekElement() {
		return elements.get(elements.size() - 1);
	}

	public int topIndex() {
		return elements.size() - 1;
	}

	public ElementInfo getElement(int index) {
		return elements.get(index);
	}

	/** The qNames of the open elements joined with ".". */
	public String getPath() {
		StringBuilder sb = new StringBuilder();
		for (ElementInfo ei : elements) {
			if (sb.length() > 0)
				sb.append('.');
			sb.append(ei.qName);
		}
		return sb.toString();
	}

	/** The xml:lang in force for the top element, null when none. */
	public String getLanguage() {
		for (int i = elements.size() - 1; i >= 0; i--) {
			String lang = elements.get(i).h.get("xml:lang");
			if (lang != null)
				return lang;
		}
		return null;
	}
}
