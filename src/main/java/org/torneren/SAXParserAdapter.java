package org.torneren;

import java.util.ArrayList;
import java.util.Hashtable;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.ext.DefaultHandler2;

/**
 * A SAX handler that keeps the stack of open elements, the document locator and a text buffer
 * per element path.
 */
public class SAXParserAdapter extends DefaultHandler2 implements SAXParserHandler {
	protected Locator locator;
	protected ArrayList<StackEntry> pathStack = new ArrayList<StackEntry>();
	protected Hashtable<String, StringBuilder> buffers = new Hashtable<String, StringBuilder>();

	@Override
	public void setDocumentLocator(Locator locator) {
		this.locator = locator;
	}

	protected void push(String qName, Attributes atts) {
		pathStack.add(new StackEntry(qName, atts));
	}

	protected void push(String qName, Attributes atts, int lineNumber) {
		pathStack.add(new StackEntry(qName, atts, lineNumber));
	}

	protected StackEntry pop() {
		return pathStack.isEmpty() ? null : pathStack.remove(pathStack.size() - 1);
	}

	/** The qNames of the open elements joined with ".", e.g. "TEI.text.bibl.title". */
	protected String buildPath() {
		StringBuilder sb = new StringBuilder();
		for (StackEntry se : pathStack) {
			if (sb.length() > 0)
				sb.append('.');
			sb.append(se.qName);
		}
		return sb.toString();
	}
}
