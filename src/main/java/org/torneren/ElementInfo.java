package org.torneren;

import java.util.Hashtable;

import org.xml.sax.Attributes;

/** An element on an ElementStack: its name and a copy of its attributes (never null). */
public class ElementInfo {
	public String qName;
	public Hashtable<String, String> h = new Hashtable<String, String>();

	public ElementInfo(String qName, Attributes atts) {
		this.qName = qName;
		if (atts != null)
			for (int i = 0; i < atts.getLength(); i++)
				h.put(atts.getQName(i), atts.getValue(i));
	}
}
