/*
 * Scans an XML file with SAX and records, for each fragment path taken from a parsed MARC map, the
 * concrete element paths in the file that match it. The constructor builds one PathInfo per map
 * element from that element's fragment and seeds pathExpansions with an empty list under each
 * original path. It then parses the file. Each startElement pushes onto the inherited stack, tests
 * the current dotted path against the patterns and appends to the matching list, and endElement
 * pops to keep the stack in step.
 */
package utilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.torneren.SAXParserAdapter;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class MARCFragmentCollector extends SAXParserAdapter {
	public Hashtable<String, ArrayList<PathInfo>> pathExpansions;
	private ArrayList<PathInfo> paths;
	
	public MARCFragmentCollector(String filename, MARCXMLParse marc) throws Exception {
		paths = new ArrayList<PathInfo>();
		pathExpansions = new Hashtable<String, ArrayList<PathInfo>>();
		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser saxParser = factory.newSAXParser();
		
		for (MARCElement element : marc.elements) {
			PathInfo pathInfo = new PathInfo(element.mi.fragment, new LabelInfo());
			paths.add(pathInfo);
			// Elements that share a fragment map to the same key, so a later put replaces the
			// earlier empty list with another empty one, while paths keeps one entry per element.
			this.pathExpansions.put(pathInfo.originalPath, new ArrayList<PathInfo>());
		}
		try {
			saxParser.parse(new File(filename), this);
		} catch (Exception ex) {
			throw ex;
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		try {
			this.push(qName, atts);
			if (qName.equals("colophon")) {
				qName = "colophon";
			}
			String path = this.buildPath();
			for (PathInfo pathInfo : paths) {
				// Only the first matching pattern is used because of the break below. A partial
				// pattern records the concrete current path as a new PathInfo, while a full match
				// records the pattern object itself.
				if (pathInfo.matches(pathStack, path)) {
					ArrayList<PathInfo> expansions = pathExpansions.get(pathInfo.originalPath);
					if (pathInfo.isPartial) {
						expansions.add(new PathInfo(buildPath(), new LabelInfo()));
					} else {
						expansions.add(pathInfo);
					}
					break;
				}
			}
		} catch (Exception ex) {
			// Any failure is rewrapped with only its message, which ends the parse and loses the
			// original exception type.
			throw new SAXException(ex.getMessage());
		}
	}
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException  {}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// Each pop undoes the push in startElement, so the stack depth always equals the current
		// element nesting.
		this.pop();
	}
}
