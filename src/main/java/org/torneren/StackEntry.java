package org.torneren;

import java.io.Serializable;
import java.util.Hashtable;

import org.xml.sax.Attributes;

/** One open element: its name, a copy of its attributes (null when it has none) and its line. */
public class StackEntry implements Serializable {
	private static final long serialVersionUID = 1L;

	public String qName;
	public Hashtable<String, String> atthash;
	public int lineNumber = -1;

	public StackEntry(String qName, Attributes atts) {
		this.qName = qName;
		if (atts != null && atts.getLength() > 0) {
			atthash = new Hashtable<String, String>();
			for (int i = 0; i < atts.getLength(); i++)
				atthash.put(atts.getQName(i), atts.getValue(i));
		}
	}

	public StackEntry(String qName, Attributes atts, int lineNumber) {
		this(qName, atts);
		this.lineNumber = lineNumber;
	}
}
