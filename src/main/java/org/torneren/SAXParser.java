/*
 * Forwards each listed SAX event from a JAXP parser to the handler given at construction,
 * unchanged. Events not overridden below, such as processingInstruction, skippedEntity and
 * resolveEntity, keep DefaultHandler's behaviour and never reach the handler. Whether warnings and
 * errors stop the parse is up to the handler's own methods.
 */
package org.torneren;

import java.io.File;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses files with a non-validating, namespace-unaware JAXP parser and hands every event to a
 * SAXParserHandler. One instance may parse many files in turn.
 */
public class SAXParser {
	private final SAXParserHandler handler;

	public SAXParser(SAXParserHandler handler) {
		this.handler = handler;
	}

	public void parse(String fileName) throws Exception {
		// A new factory and parser are made on each call, so no parser state carries from one file
		// to the next. Any SAXException the handler throws ends the parse and leaves this method.
		SAXParserFactory.newInstance().newSAXParser().parse(new File(fileName), new DefaultHandler() {
			public void warning(SAXParseException e) throws SAXException {
				handler.warning(e);
			}

			public void error(SAXParseException e) throws SAXException {
				handler.error(e);
			}

			public void fatalError(SAXParseException e) throws SAXException {
				handler.fatalError(e);
			}

			public void setDocumentLocator(Locator locator) {
				handler.setDocumentLocator(locator);
			}

			public void startDocument() throws SAXException {
				handler.startDocument();
			}

			public void endDocument() throws SAXException {
				handler.endDocument();
			}

			public void startPrefixMapping(String prefix, String uri) throws SAXException {
				handler.startPrefixMapping(prefix, uri);
			}

			public void endPrefixMapping(String prefix) throws SAXException {
				handler.endPrefixMapping(prefix);
			}

			public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
				handler.startElement(uri, localName, qName, atts);
			}

			public void endElement(String uri, String localName, String qName) throws SAXException {
				handler.endElement(uri, localName, qName);
			}

			// One text node may arrive in several calls, and ch is the parser's own buffer, so the
			// handler must copy the range before it returns.
			public void characters(char[] ch, int start, int length) throws SAXException {
				handler.characters(ch, start, length);
			}
		});
	}
}
