/*
 * Declares the callbacks that a SAX parse reports to, in both content-handler and error-handler
 * form, so that one implementing object receives both the document's structure and its parse
 * problems.
 */
package org.torneren;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/** The SAX events that org.torneren.SAXParser hands to its handler. */
public interface SAXParserHandler {
	void warning(SAXParseException exception) throws SAXException;

	void error(SAXParseException exception) throws SAXException;

	void fatalError(SAXParseException exception) throws SAXException;

	void setDocumentLocator(Locator locator);

	void startDocument() throws SAXException;

	void endDocument() throws SAXException;

	void startPrefixMapping(String prefix, String uri) throws SAXException;

	void endPrefixMapping(String prefix) throws SAXException;

	void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException;

	void endElement(String uri, String localName, String qName) throws SAXException;

	/**
	 * Only the length characters starting at index start of ch belong to this call; the rest of
	 * the array is not part of the text.
	 */
	void characters(char[] ch, int start, int length) throws SAXException;
}
