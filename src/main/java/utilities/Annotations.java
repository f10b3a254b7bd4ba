/*
 * Gathers annotation elements from every .xml file of a directory, each tagged with its file name
 * as image, into one list sorted by start offset. identifyLines then assigns these annotations to
 * text lines in one manuscript slot of each LineInfo, and addLinks wraps the annotated text ranges
 * in javascript links inside an HTML page built from textTemplate.html. The constructor loads the
 * template and creates the parser, and parse must run before the other two. The SAX callbacks take
 * annotation data from attributes only and buffer element text by dotted path.
 */
package utilities;

import java.io.BufferedWriter;
import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.torneren.Annotation;
import org.torneren.Config;
import org.torneren.IOAssistance;
import org.torneren.LineInfo;
import org.torneren.SAXParserHandler;
import org.torneren.TextFormatter;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.DefaultHandler2;

/*
 * This class collects image annotations from the XML files of a directory,
 * matches them to text lines and writes linked HTML pages.
 */

@SuppressWarnings ("serial")
public class Annotations extends DefaultHandler2 implements SAXParserHandler, Serializable, Comparator<Annotation> {

	transient Locator locator;
	transient ArrayList<String> pathStack = new ArrayList<String>();
	transient Hashtable<String, StringBuilder> buffers = new Hashtable<String, StringBuilder>();
    // Static, so it is shared by all instances and reloaded by each constructor; if loading fails,
    // the message is printed and the previous value, at first null, stays.
    static String template = null;
    static int MAX_SUFFIX_LENGTH = 6;

	// Every parse call appends to this list, and it is sorted by start only when a parse finishes
	// without error.
	ArrayList<Annotation> annotations = new ArrayList<Annotation> ();
	String imagefile;
	// Width of the latest annotations element in any parsed file, or -1 when that element has no
	// width attribute; addLinks passes it to the template first.
	int    currentWidth;
    SAXParser saxParser;
    String dirname;
    Config config;

	public Annotations (String dirname, Config config) throws Exception {
		try {
			template = IOAssistance
					.readEntireFile("textTemplate.html");
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
		}
        this.dirname = dirname;
        this.config = config;
		SAXParserFactory factory = SAXParserFactory.newInstance();
		saxParser = factory.newSAXParser();
	}

	// Returns false if dirname cannot be listed or if any file throws. The first failure ends the
	// loop, names that file in report and leaves the list unsorted. A non-numeric annotation
	// attribute is such a failure, because Integer.parseInt throws inside the callbacks.
	public boolean parse (StringBuilder report) throws Exception {
    	String fn = null;
        try {
            File dir = new File(dirname);
            File[] files = dir.listFiles();
            if (files == null)
                return false;
            for (File file : files) {
            	fn = file.getAbsolutePath();
                imagefile = file.getName();
                if (imagefile.endsWith(".xml"))
                    saxParser.parse (file, this);
            }
    		Collections.sort(annotations, this);            
            return true;
        }
        catch (Exception ex) {
			report.append(String.format(
					"%s: %s (processing stop for this directory)\n", fn,
					ex.getMessage()));
            return false;
        }
	}

	public void dump (String text, int n) {
		int j = 0;
		for (int i = 0; i < 40; i++) {
			j = n + i;
			System.out.println (TextFormatter.charToSlashU(text.charAt(j)));
		}
	}

	// Fills slot manuscriptNumber of each line's annotation list by merging the lines and the
	// sorted annotations in offset order, with i and j pointing one past the current line and
	// annotation. A line whose start or end falls inside an annotation takes that annotation and
	// the merge moves to the next line, so one annotation can cover many lines. An annotation
	// inside a line is set there and the merge moves to the next annotation, so the last such
	// annotation wins.
	@SuppressWarnings ("unused")
	public void identifyLines (StringBuilder report, int manuscriptNumber, ArrayList<LineInfo> lineInfo) {
		int numLines = lineInfo.size ();
		int numAnnotations = annotations.size();
		LineInfo li = null;
		int i;
		for (i = 0; i < numLines; i++) { 
			li = lineInfo.get(i);
			// A slot is appended only when all earlier manuscript slots are present; otherwise the
			// size mismatch is reported and this line gets no new slot.
			if (li.annotations.size() == manuscriptNumber) {
				li.annotations.add(new Annotation ());
			}
			else {
            	report.append(String.format("Expected size of %d but found %d\n", manuscriptNumber, li.annotations.size()));
			}
		}
        if (numAnnotations == 0) {
        	report.append("\tNo annotations\n");
        	return;
        }
        
		Annotation a  = annotations.get (0);
		li = lineInfo.get (0);
		i = 1;
		int j = 1;
		for(;;) {
			if ((a.start <= li.start && li.start <= a.end) || 
			    (a.start <= li.end && li.end <= a.end)) { // maximum: |----------a-----------|-----------a-----------...
				                                          //                   |---li---|
				li.annotations.set (manuscriptNumber, a); // minimum:                     |--li--|  
				if (i != numLines)
				    li = lineInfo.get (i++);
				else
					break;
			}
			else if (a.end < li.start) { // a at left of li:  |---a---| |---li---|
				if (j != numAnnotations)
					a = annotations.get (j++);
				else
					break;
			}
			else if (li.end < a.start) { // a at right of li: |---li---| |---a---|
				// A line keeps an annotation that lies inside it; an empty one becomes null.
				if (li.annotations.get(manuscriptNumber).image == null) li.annotations.set (manuscriptNumber, null); 
				if (i != numLines)
					li = lineInfo.get (i++);
				else
					break;
			}
			else if (li.start <= a.start && a.end <= li.end) { // Append annotation to current line
				li.annotations.set (manuscriptNumber, a); 
				if (j != numAnnotations)
					a = annotations.get (j++);
				else
					break;
			}
			else {
				System.out.println ("why?");
				return;
			}
		}
		// Leftover annotations are reported only when one of them names a different image than the
		// last one matched; trailing annotations of that same image pass silently.
		if (j != numAnnotations) {
			String lastImage = a.image;
			boolean benign = true;
			for (int k = j;  k < numAnnotations; k++) {
				if (!lastImage.equals(annotations.get(k).image)) {
					benign = false;
					break;
				}
			}
			if (!benign) {
				report.append(String.format("\tOnly %d of %d annotations processed.\n", j, numAnnotations));
				Annotation nexta = annotations.get(j);
				report.append (String.format("\t%d: li.start=%d, li.end=%d\n", i, li.start, li.end)); 
				report.append (String.format("\tLast annotation matched (%d): a.start=%d, a.end=%d, a.image=%s\n", j, a.start, a.end, a.image));
				for (int k = j; k < numAnnotations; k++) {
					a = annotations.get(k);
					report.append (String.format("\t%d: a.start=%d, a.end=%d, a.image=%s\n", k+1, a.start, a.end, a.image));
				}
			}
		}
		// i points one past the current line, so decrementing it starts the clearing at the
		// current line; a line holding the last annotation matched keeps it.
		if (--i < numLines) {
			for (; i < numLines; i++) {
				li = lineInfo.get (i);
				if (li.annotations.get(manuscriptNumber) != a) li.annotations.set(manuscriptNumber, null);
			}
		}
	}

	public boolean addLinks (String filename, String encoding, String id, String manuscriptdir, 
			ArrayList<String> prefixes) throws Exception {
		String text = IOAssistance.readEntireFile (String.format("%s%s.%s", config.textsDirectory, filename, encoding)); 
		StringBuilder sb = new StringBuilder(text.length() + annotations.size() * 40);
		if (annotations.size() == 0)
			return false;
		// Copying starts at the first annotation's start and ends at the last annotation's end.
		// For the text abcdefghij with annotations 2-4 and 6-8, the body is a link around cd, then
		// plain ef, then a link around gh. Each link passes the image name and x1, y1, x2, y2.
		int n = annotations.get(0).start;
		int lastend = -1;
		for (Annotation a : annotations) {
			for (; n < a.start; n++) {
				sb.append (text.charAt(n));
			}
			sb.append (String.format ("<a target='m' href='javascript:show(\"%s\", %d, %d, %d, %d)'>", completeName (a.image, manuscriptdir, prefixes), 
					a.x1, a.y1, a.x2, a.y2));
			for (; n < a.end; n++) {
				sb.append (text.charAt(n));
			}
			sb.append("</a>");
		}
		String out = String.format("%s%s_%s.html", config.demoDirectory, filename, id);
    	BufferedWriter bw = IOAssistance.openWriter(out);
    	String imagepath = String.format("%s/", manuscriptdir);
		try {
			bw.write(String.format (template, currentWidth, imagepath, sb.toString()));
		} finally {
			bw.close();
		}
		return true;	
	}

	// Names longer than MAX_SUFFIX_LENGTH come back unchanged. A shorter name is tried with each
	// prefix in list order, and the first prefix-plus-name whose jpg exists under
	// imagesSitaAnnotated and manuscriptdir is returned; if none matches, the short name is
	// returned.
	private String completeName (String shortName, String manuscriptdir, ArrayList<String> prefixes) {
		if (shortName.length() > MAX_SUFFIX_LENGTH) // longer names are taken as complete
			return shortName;
		for (String prefix: prefixes) {
			String fn = String.format ("%s%s/%s%s.jpg", config.imagesSitaAnnotated, manuscriptdir, prefix, shortName);
			File f = new File (fn);
			if (f.exists())
				return String.format ("%s%s", prefix, shortName);
		}
		return shortName;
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
		if (qName.equals("annotations")) {
			currentWidth = getAttribute (atts, "width", -1);
		}
		else if (qName.equals("annotation")) {
			// annotation elements without a start attribute are skipped; a missing end or
			// coordinate defaults to -1.
			int start = getAttribute (atts, "start", -1);
			if (start != -1) {
				int end = getAttribute (atts, "end", -1);
				int x1 = getAttribute (atts, "x1", -1);
				int x2 = getAttribute (atts, "x2", -1);
				int y1 = getAttribute (atts, "y1", -1);
				int y2 = getAttribute (atts, "y2", -1);
				annotations.add(new Annotation (imagefile, x1, x2, y1, y2, start, end));
			}
		}
	}

	private int getAttribute (Attributes atts, String name, int dflt) {
		String value = atts.getValue(name);
		int ret = dflt;
		if (value != null) {
			ret = Integer.parseInt(value);
		}
		return ret;
	}
	
	@Override
	public void endElement (String uri, String localName, String qName)
			throws SAXException
	{
		// The trimmed text is read and the buffer emptied, so a later element with the same path
		// starts with empty text.
		String path = buildPath ();
		StringBuilder buffer = buffers.get(path);
		String value = "";
		if (buffer != null) {
			value = buffer.toString().trim();
			buffer.setLength(0);
		}
		
		pop();
	}

	@Override
	public void characters (char []ch, int start, int length)
			throws SAXException
	{
		// Text is filed under the full dotted path, so nested elements keep separate buffers while
		// siblings of the same name share one.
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
	
	@Override
	public int compare(Annotation a1, Annotation a2) {
		// Orders by start only, and equal starts compare equal; Collections.sort is stable, so
		// such ties keep their parse order.
		if (a1.start > a2.start)
			return 1;
		else if (a1.start == a2.start)
			return 0;
		else
			return -1;
	}
	
    @Override
    public String toString() {
    	StringBuilder sb = new StringBuilder();
    	for (Annotation a : annotations) {
    		sb.append(String.format("%d - %d\n", a.start, a.end));
    	}
    	return sb.toString();
    }
}
