/*
 * Parses one catalog file during construction. For each manuscript element whose textType text
 * equals the requested type, it adds to manuscripts a ManuscriptInfo pairing the manuscript's id
 * attribute with the directoryName text. characters buffers text per dotted element path and
 * endElement reads and empties that buffer. The textTypeFound flag carries a textType match
 * forward until the enclosing manuscript closes.
 */
package utilities;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.torneren.ManuscriptInfo;
import org.torneren.SAXParserHandler;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.DefaultHandler2;

/*
 * This class scans a catalog parameter file locating textType (e.g. Bhagavadgita) 
 * and extracting the ids and directory names of the associated manuscripts.
 */
@SuppressWarnings ("serial")
public class Catalog extends DefaultHandler2 implements SAXParserHandler, Serializable {
	
    transient Locator locator;
	transient ArrayList<String> pathStack = new ArrayList<String>();
	transient Hashtable<String, StringBuilder> buffers = new Hashtable<String, StringBuilder>();
    
    // id attribute of the latest manuscript start tag, or null when it has none.
    String currentID;
	// Last directoryName text seen; it is not reset when a manuscript starts, so it holds the most
	// recent value in document order.
	String directoryName;
    ArrayList<ManuscriptInfo> manuscripts = new ArrayList<ManuscriptInfo>();
    String textType;
    // Set by a matching textType and cleared only when a manuscript is recorded.
    boolean textTypeFound = false;

    public Catalog (String fileName, String textType) throws Exception {
    	this.textType = textType;
		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser saxParser = factory.newSAXParser();
		try {
			// Any parse or I/O exception reaches the caller, so construction fails.
			saxParser.parse(new File(fileName), this);
		} catch (Exception ex) {
			throw ex;
		}
	}	

	private void push (String qName) {
		pathStack.add (qName);
	}
	
	private String pop () {
		int last = pathStack.size() - 1;
		String top = null;
		if (last >= 0) {
			top = pathStack.get (last);
			pathStack.remove (last);
		}
		return top;
	}
	
	private String peek () {
		int last = pathStack.size() - 1;
		String top = null;
		if (last >= 0)
			top = pathStack.get (last);
		return top;
	}
	
	private String buildPath () {
		StringBuilder sb = new StringBuilder ();
		String delim = "";
		for (String name: pathStack) {
			sb.append (String.format ("%s%s", delim, name));
			delim = ".";
		}
		return sb.toString();
	}

	private void displayError(String msg) {
        System.out.format(
                "Line %d: %s\n",
                locator.getLineNumber(), msg);
    }

    public void warning(SAXParseException exception) throws SAXException {
        displayError(exception.getMessage());
    }

    public void error(SAXParseException exception) throws SAXException {
        displayError(exception.getMessage());
    }

    public void fatalError(SAXParseException exception) throws SAXException {
        displayError(exception.getMessage());
    }

	public void setDocumentLocator (Locator locator) {
		this.locator = locator;
	}

	@Override
	public void startDocument () throws SAXException
	{
	}
	
	public void endDocument () throws SAXException
	{
	}

	@Override
	public void startPrefixMapping (String prefix, String uri)
			throws SAXException
	{
	}

	@Override
	public void endPrefixMapping (String prefix) throws SAXException
	{
	}

	@Override
	public void startElement (String uri, String localName, String qName,
	        Attributes atts) throws SAXException
	{
		push (qName);
		if (qName.equals("manuscript"))
			currentID = atts.getValue("id");
	}

	@Override
	public void endElement (String uri, String localName, String qName)
			throws SAXException
	{
		String path = buildPath ();
		StringBuilder buffer = buffers.get(path);
		String value = "";
		if (buffer != null) {
			value = buffer.toString().trim();
			buffer.setLength(0);
		}
		// A value counts only once its element closes, so textType and directoryName must close
		// before their manuscript does. For example, a manuscript with id m1 that holds textType
		// Bhagavadgita and then directoryName d1 adds (m1, d1) when the requested type is
		// Bhagavadgita. The comparison uses the trimmed text and is case-sensitive.
		if (qName.equals("directoryName"))
			directoryName = value;
		else if (qName.equals("textType")) {
			if (value.equals(textType))
				textTypeFound = true;
		}
		else if (qName.equals("manuscript")) {
			if (textTypeFound) {
				manuscripts.add(new ManuscriptInfo (currentID, directoryName));
				textTypeFound = false;
			}
		}
		pop();
	}

	@Override
	public void characters (char []ch, int start, int length)
			throws SAXException
	{
		String path = buildPath ();
		StringBuilder sb = buffers.get(path);
		if (sb == null) {
			sb = new StringBuilder ();
			buffers.put (path, sb);
		}
		sb.append(new String (ch, start, length));
	}

	@Override
	public void comment (char []ch, int start, int length)
			throws SAXException
	{
	}

}
