/*
 * Reads a TEI file with SAX and writes MARC records to a file named after the input under
 * MARCRecords. The constructor indexes the fragment collector's path expansions by predicate-free
 * path. When an opening element's path is indexed and its PathInfo matches the stack, the first
 * map in mmp.maps with that fragment is opened and given the element's attributes. Text is passed
 * to every open map while it stays open. A map is closed and formatted to the writer only when an
 * element ends on the path that opened the top map, so maps close in stack order.
 */
package utilities;

import java.io.BufferedWriter;
import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.torneren.IOAssistance;
import org.torneren.SAXParserHandler;
import org.torneren.StackEntry;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.DefaultHandler2;

public class MARCCreationFromTEI extends DefaultHandler2 implements SAXParserHandler, Serializable {

	/**
	 * Transient fields are skipped by Java serialization; locator is set by the parser through
	 * setDocumentLocator before element events.
	 */
	transient Locator locator;
	transient ArrayList<StackEntry> pathStack = new ArrayList<StackEntry>();
	transient Hashtable<String,StringBuilder> buffers = new Hashtable<String,StringBuilder>();
	public static Hashtable<String,Boolean> allpaths = new Hashtable<String,Boolean>(); 
	String filename;

	BufferedWriter bw;
	boolean ignore = true;
	SAXParser saxParser;
	boolean endCommentWithEOL = true;

	int charactersLength = 0;

	ArrayList<ParseState> XMLCounter = new ArrayList<ParseState>();
	int currentXMLCounter = 0;

	Hashtable<String, Hashtable<String, String>> attributes = new Hashtable<String, Hashtable<String, String>>();

	Hashtable<String,String> reusableHash = new Hashtable<String,String>();
	private MARCXMLParse mmp;
	private String shortName;
	private ArrayList<String> bufferPaths = new ArrayList<String>();

	/**
	 * Keyed by pathNoPredicates; when two expansions share that key, the one enumerated later
	 * replaces the earlier.
	 */
	private Hashtable<String, PathInfo> ofInterest = new Hashtable<String, PathInfo>();

	/**
	 * Parallel to bufferPaths: the same index holds a map and the path that opened it.
	 */
	private ArrayList<MARCMapInfo> marcBuffers = new ArrayList<MARCMapInfo>();

	/**
	 * currentQName and currentPath are set only in startElement. After a child closes, the
	 * parent's remaining text is still passed with the child's name and path.
	 */
	private String currentQName;

	private String currentPath;

	public MARCCreationFromTEI(String filename, MARCXMLParse mmp, MARCFragmentCollector fc) throws Exception {
		this.filename = filename;
		shortName = new File(filename).getName();

		this.mmp = mmp;

		// set up ofInterest, which is a catalog of things we care about
		Enumeration<String> en = fc.pathExpansions.keys();
		while (en.hasMoreElements()) {
			ArrayList<PathInfo> pis = fc.pathExpansions.get(en.nextElement());
			for (PathInfo pi : pis)
				ofInterest.put(pi.pathNoPredicates, pi);
		}

		SAXParserFactory factory = SAXParserFactory.newInstance();
		saxParser = factory.newSAXParser();
	}

	public void parse() throws Exception {
        try {
        	bw = IOAssistance.openWriter("MARCRecords/" + shortName);
            saxParser.parse(new File(filename), this);
            bw.close();
        }
        catch (Exception ex) {
        	// Close errors are swallowed so the original exception is the one rethrown.
        	if (bw != null) {
        		try {
        			bw.close();
        		}
        		catch (Exception ex2) {
        			// just catch and dump
        		}
        	}
        	throw ex;
        }
	}

    private void push (String qName, Attributes atts) {
    	pathStack.add(new StackEntry(qName, atts));
    }

    /**
     * Returns null on an empty stack instead of throwing.
     */
    private StackEntry pop () {
    	int last = pathStack.size() - 1;
    	StackEntry top = null;
    	if (last >= 0) {
    		top = pathStack.get(last);
    		pathStack.remove(last);
    	}
		return top;
    }

    private StackEntry peek () {
    	int last = pathStack.size() - 1;
    	StackEntry top = null;
    	if (last >= 0) {
			top = pathStack.get(last);
    	}
		return top;
    }

    /**
     * Joins the open qNames with dots, e.g. TEI then teiHeader gives TEI.teiHeader.
     */
    private String buildPath() {
    	StringBuilder sb = new StringBuilder();
    	String delim = "";
    	for (StackEntry name : pathStack) {
    		sb.append(String.format("%s%s", delim, name.qName));
    		delim = ".";
    	}
    	return sb.toString();
    }

    private void displayError(String msg) {
		System.out.format("Line %d: %s\n", locator.getLineNumber(), msg);
    }

	@Override
	public void warning(SAXParseException exception) throws SAXException {
		displayError(exception.getMessage());		
	}

	@Override
	public void error(SAXParseException exception) throws SAXException {
		displayError(exception.getMessage());
	}

	@Override
	public void fatalError(SAXParseException exception) throws SAXException {
		displayError(exception.getMessage());
	}

	@Override
	public void setDocumentLocator(Locator locator) {
		this.locator = locator;
	}
	
	@Override
	public void startDocument() throws SAXException {
	}

	@Override
	public void endDocument() throws SAXException {
	}

	@Override
	public void startPrefixMapping(String prefix, String uri) throws SAXException {
	}

	@Override
	public void endPrefixMapping(String prefix) throws SAXException {
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		if (locator.getLineNumber() == 36)
			localName = "";
		
		push(qName, atts);

		currentQName = qName;

		String path = buildPath();
		currentPath = path;

		PathInfo pi = ofInterest.get(path);
		// Only the first map whose fragment equals the original path is opened for this element.
		if (pi != null && pi.matches(pathStack, path)) {
			// start saving
			for (MARCMapInfo mi : mmp.maps) {
				if (mi.fragment.equals(pi.originalPath)) {
					marcBuffers.add(mi);
					bufferPaths.add(path);
					mi.saveAttributes(atts);
					break;
				}
			}
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		String path = buildPath();

		// Only the most recently opened map is checked; an element ending on any other path leaves
		// it open.
		if (marcBuffers.size() > 0) {
			int last = marcBuffers.size() - 1;
			MARCMapInfo mi = marcBuffers.get(last);
	
			if (bufferPaths.get(last).equals(path)) {
				// correct path has ended - stop buffering and print out
				marcBuffers.remove(last);
				bufferPaths.remove(last);
	
				mi.format(bw);
			}
		}

		// Popped after the path is built, so the comparison above includes the closing element.
		pop();
	}


	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (marcBuffers.size() > 0) {
			String s = new String(ch, start, length);
	
			// send s to all marcBuffers
			int last = marcBuffers.size() - 1;
			// Every open map gets the text, so an outer map also receives text that belongs to an
			// inner one.
			for (int i = 0; i <= last; i++) {
				MARCMapInfo mi = marcBuffers.get(i);
				mi.saveValue(currentPath, currentQName, s);
			}
		}
	}

	class ParseState {
		int xmlCount;
		int elementCount;
	}

	class ContainerInfo {
		String qName;
		String fn;
		int lineNumber;
		int numOccurences;

		ContainerInfo(String qName, int lineNumber) {
			this.qName = qName;
			this.lineNumber = lineNumber;
			// filename comes from the enclosing parser instance.
			this.fn = filename;
			numOccurences = 1;
		}
	}

}
