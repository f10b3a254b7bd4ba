/*
 * Streams one XML file through SAX and copies out each element whose path of tag names
 * prefix-matches a path query and that is not already inside a copied element. For each one it
 * writes the file name (once), then the match's start line and its rebuilt XML to the given
 * writer. startElement pushes the path, decides on a match and writes start tags; characters
 * buffers text; endElement closes tags through dumpBuffer and pops. The ignore flag and stackDepth
 * bound one matched subtree, while the ParseState stack decides whether an element closes as '/>'
 * or with a full end tag. The static tables gather, across all instances, every matched path and
 * the tags seen at depth three or more.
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

import org.torneren.SAXParserHandler;
import org.torneren.StackEntry;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.DefaultHandler2;

public class SearchXML
    extends DefaultHandler2
    implements SAXParserHandler,
               Serializable
{
    /**
     * Set by the parser before the first event; displayError and the line numbers written for
     * matches read it.
     */
    transient Locator locator;
    /**
     * Open elements from root to current, each with its attributes; matches() tests it against
     * pathQuery and buildPath joins its names with dots.
     */
    transient ArrayList<StackEntry> pathStack = new ArrayList<StackEntry>();
    transient Hashtable<String, StringBuilder> buffers =
        new Hashtable<String, StringBuilder>();
    String filename;
    PathInfo pathQuery;
    BufferedWriter bw;
    /**
     * True while outside a matched subtree; while true, characters are dropped and startElement
     * writes nothing.
     */
    boolean ignore = true;
    SAXParser saxParser;
    boolean endCommentWithEOL = true;
    int charactersLength = 0;
    /**
     * One ParseState per open copied element, innermost last; endElement removes the top one after
     * closing the element.
     */
    ArrayList<ParseState> XMLCounter = new ArrayList<ParseState>();
    /**
     * Counts start tags and text chunks inside matched subtrees; comparing it with an element's
     * starting count tells whether anything came between its start and end tag.
     */
    int currentXMLCounter = 0;
    Hashtable<String, Hashtable<String, String>> attributes =
        new Hashtable<String, Hashtable<String, String>>();
    Hashtable<String, String> reusableHash = new Hashtable<String, String>();
    private StringBuilder buffer = new StringBuilder();
    /**
     * Set once a start tag has been written without its closing '>', which dumpBuffer then
     * supplies.
     */
    private boolean endOfStartElementPending = false;
    private boolean doDumpBuffer = true;
    private boolean filenameWritten = false;
    private int stackDepth = 0;

    // Static data shared across instances
    public static Hashtable<String, Boolean> allpaths =
        new Hashtable<String, Boolean>();

    /**
     * Only stores the arguments and builds the parser; parse() must be called to do the work.
     */
    public SearchXML(String filename, String pathQuery, BufferedWriter bw)
            throws Exception
    {
        this.filename = filename;
        this.pathQuery = new PathInfo(pathQuery, new LabelInfo());
        this.bw = bw;

        SAXParserFactory factory = SAXParserFactory.newInstance();
        saxParser = factory.newSAXParser();
    }

    /**
     * Runs this object as handler over the named file; an exception from the parser or from
     * writing is rethrown unchanged.
     */
    public void parse()
            throws Exception
    {
        try {
            saxParser.parse(new File(filename), this);
        } catch (Exception ex) {
            throw ex;
        }
    }

    private void push(String qName, Attributes atts)
    {
        pathStack.add(new StackEntry(qName, atts));
    }

    /**
     * Returns null instead of failing on an empty stack, as peek does.
     */
    private StackEntry pop()
    {
        int last = pathStack.size() - 1;
        StackEntry top = null;
        if (last >= 0) {
            top = pathStack.get(last);
            pathStack.remove(last);
        }
        return top;
    }

    private StackEntry peek()
    {
        int last = pathStack.size() - 1;
        StackEntry top = null;
        if (last >= 0) {
            top = pathStack.get(last);
        }
        return top;
    }

    /**
     * Joins the open element names with dots, e.g. root, item, title gives 'root.item.title'; an
     * empty stack gives an empty string.
     */
    private String buildPath()
    {
        StringBuilder sb = new StringBuilder();
        String delim = "";
        for (StackEntry name : pathStack) {
            sb.append(String.format("%s%s", delim, name.qName));
            delim = ".";
        }
        return sb.toString();
    }

    /**
     * Warnings, errors and fatal errors all go to standard output with the locator's current line;
     * none of the three handlers rethrows.
     */
    private void displayError(String msg)
    {
        System.out.format("Line %d: %s\n",
            locator.getLineNumber(),
            msg);
    }

    @Override
	public void warning(SAXParseException exception)
        throws SAXException
    {
        displayError(exception.getMessage());
    }

    @Override
	public void error(SAXParseException exception)
        throws SAXException
    {
        displayError(exception.getMessage());
    }

    @Override
	public void fatalError(SAXParseException exception)
        throws SAXException
    {
        displayError(exception.getMessage());
    }

    // Save the document locator
    @Override
	public void setDocumentLocator(Locator locator)
    {
        this.locator = locator;
    }

    @Override
	public void startDocument()
        throws SAXException
    {
    }

    /**
     * Writes any text still held in buffer; the writer is not closed here.
     */
    @Override
	public void endDocument()
        throws SAXException
    {
        try {
            bw.write(buffer.toString());
        } catch (Exception ex) {
            throw new SAXException(ex.getMessage());
        }
    }

    @Override
	public void startPrefixMapping(String prefix, String uri)
        throws SAXException
    {
    }

    @Override
	public void endPrefixMapping(String prefix)
        throws SAXException
    {
    }

    /**
     * Called with null just before a child start tag is written, and with the element name when a
     * copied element ends. With null it closes the parent's open start tag with '>' only while
     * that parent has no child yet, so '>' appears once. With a name, it compares
     * currentXMLCounter with the count saved at the element's start: no events in between gives
     * '/>'; otherwise '>' if still needed, the buffered text, then '</name>'. Example: <a>x</a>
     * starts at count 1, the text raises it to 2, so the difference 1 gives '<a>x</a>'.
     */
    private void dumpBuffer(String qName)
        throws SAXException
    {
        // When doDumpBuffer is false the buffered text is discarded instead of written, and the
        // flag is set back to true.
        if (!doDumpBuffer) {
            buffer.setLength(0);
            doDumpBuffer = true;
            return;
        }
        try {
            // If there is an end of the start element pending, write it
            boolean writeEnd = false;
            ParseState ps = null;
            if (XMLCounter.size() > 0) {
                ps = XMLCounter.get(XMLCounter.size() - 1);
            }
            if (qName == null) {
                if (ps != null && endOfStartElementPending && ps.elementCount == 0) {
                    bw.write(">");
                }
            } else {
                // ps is the closing element's own ParseState, still on top because endElement
                // removes it only after this call.
                int xmlLength = currentXMLCounter - ps.xmlCount;
                if (xmlLength == 0) {
                    bw.write("/>");
                } else {
                    if (endOfStartElementPending && ps.elementCount == 0) {
                        bw.write(">");
                    }
                    writeEnd = true;
                }
            }
            if (buffer.length() > 0) {
                String s = buffer.toString();
                // The parser has decoded the text, so ampersands and less-than signs are escaped
                // again.
                s = s.replace("&", "&amp;").replace("<", "&lt;");
                bw.write(s);
                buffer.setLength(0);
            }
            if (writeEnd) {
                bw.write(String.format("</%s>", qName));
            }
        } catch (Exception ex) {
            throw new SAXException(ex);
        }
    }

    @Override
	public void startElement(String uri, String localName,
        String qName, Attributes atts)
        throws SAXException
    {
        // Pushed before any check so that both the endElements bookkeeping and matches() see the
        // new element.
        push(qName, atts);
        buildPath();
        // Only elements at depth three or more are recorded, grouped under the first two names:
        // root.item.title files 'title' under 'root.item', and root.item.title.sub files 'sub'
        // under the same key. Entries are found by name alone, so one name at several depths under
        // a key shares one count.
        if (pathStack.size() > 2) {
            String key = String.format("%s.%s",
                pathStack.get(0).qName, pathStack.get(1).qName);
            ArrayList<ContainerInfo> a = endElements.get(key);
            if (a == null) {
                a = new ArrayList<ContainerInfo>();
                endElements.put(key, a);
            }
            boolean found = false;
            for (ContainerInfo ci : a) {
                if (ci.qName.equals(qName)) {
                    ci.numOccurences += 1;
                    found = true;
                    break;
                }
            }
            if (!found) {
                a.add(new ContainerInfo(qName, locator.getLineNumber()));
            }
        }
        // See if this element matches the path query.
        if (ignore && matches()) {
            allpaths.put(buildPath(), true);
            stackDepth = pathStack.size();
            // Write the file name (once) and the line number
            try {
                if (!filenameWritten) {
                    bw.write("\n\n");
                    bw.write(new File(filename).getName());
                    filenameWritten = true;
                    bw.write("\n");
                }
                bw.write(String.format("%d: ", locator.getLineNumber()));
            } catch (Exception ex) {
                throw new SAXException(ex.getMessage());
            }
            ignore = false;
        }
        if (ignore) {
            return;
        }
        // Closes the parent's open start tag if needed and writes text buffered before this child,
        // ahead of the child's own tag.
        this.dumpBuffer(null);
        // Counting the child in the parent's ParseState keeps later siblings from writing a second
        // '>'.
        if (XMLCounter.size() > 0) {
            XMLCounter.get(XMLCounter.size() - 1).elementCount++;
        }
        endCommentWithEOL = false;
        // The new element's ParseState records the count after this increment; dumpBuffer uses the
        // difference at the end tag.
        currentXMLCounter++;
        ParseState ps = new ParseState();
        ps.xmlCount = currentXMLCounter;
        XMLCounter.add(ps);
        writeStartElement(qName, atts);
    }

    private boolean matches()
    {
        return pathQuery.prefixMatches(pathStack);
    }

    @Override
	public void endElement(String uri, String localName, String qName)
        throws SAXException
    {
        // Outside a match only the pop is needed. Inside, the element is closed and its ParseState
        // dropped; when the stack depth equals the depth saved at the match, this is the matched
        // element's own end, so a newline ends the output line and copying stops.
        if (!ignore) {
            writeEndElement(qName);
            XMLCounter.remove(XMLCounter.size() - 1);
            if (stackDepth == pathStack.size()) {
                try {
                    bw.write("\n");
                } catch (Exception ex) {
                    throw new SAXException(ex.getMessage());
                }
                ignore = true;
            }
        }
        // Popping last keeps the closing element counted in the depth test above.
        pop();
    }

    /**
     * Stores h under the element name in attributes, then fills it with each attribute's qualified
     * name and value.
     */
    private void copyAttributes(Hashtable<String, String> h, String key, 
            Attributes atts)
    {
        attributes.put(key, h);
        int len = atts.getLength();
        for (int i = 0; i < len; i++) {
            String name = atts.getQName(i);
            String value = atts.getValue(i);
            h.put(name, value);
        }
    }

    private void writeStartElement(String qName, Attributes atts)
            throws SAXException
    {
        // The same reusableHash object is cleared, refilled and stored by copyAttributes for each
        // element, so every entry in attributes shows only the latest element's attributes.
        reusableHash.clear();
        copyAttributes(reusableHash, qName, atts);
        writeStartElement(qName, reusableHash);
    }

    /**
     * Leaves the tag open after the attributes; '>' or '/>' comes later from dumpBuffer, once it
     * is known whether content follows.
     */
    private void writeStartElement(String qName, Hashtable<String,String> h)
            throws SAXException
    {
        try {
            String s = String.format("<%s", qName);
            bw.write(s);
            if (h.size() > 0) {
                bw.write(" ");
            }
            // Attributes come out in Hashtable enumeration order, not document order, with values
            // single-quoted and escaped.
            Enumeration<String> en = h.keys();
            String delim = "";
            while (en.hasMoreElements()) {
                String name = en.nextElement();
                String value = h.get(name).replace("&", "&amp;").replace("<", "&lt;").replace("'", "&apos;");
                s = String.format("%s%s='%s'", delim, name, value);
                delim = " ";
                bw.write(s);
            }
            endOfStartElementPending = true;
        } catch (Exception ex) {
            throw new SAXException(ex);
        }
    }

    private void writeEndElement(String qName)
        throws SAXException
    {
        try {
            dumpBuffer(qName);
        } catch (Exception ex) {
            throw new SAXException(ex);
        }
    }

    /**
     * Inside a match, each text chunk raises currentXMLCounter, so an element with any text, even
     * whitespace, is never written as '/>'.
     */
    @Override
	public void characters(char[] ch, int start, int length)
        throws SAXException
    {
        if (ignore) {
            return;
        }
        currentXMLCounter++;

        String s = new String(ch, start, length);
        buffer.append(s);
        charactersLength += s.length();
    }

    /**
     * xmlCount is the counter value when the element started; elementCount is how many child
     * elements it has had so far.
     */
    class ParseState
    {
        int xmlCount;
        int elementCount;
    }

    // Static data shared across instances
    public static Hashtable<String, ArrayList<ContainerInfo>> endElements =
        new Hashtable<String, ArrayList<ContainerInfo>>();

    /**
     * Made on the first sighting of a name under a key; fn is the creating instance's file, and
     * numOccurences grows with later sightings from any instance since endElements is static.
     */
    class ContainerInfo
    {
        String qName;
        String fn;
        int lineNumber;
        int numOccurences;

        ContainerInfo(String qName, int lineNumber)
        {
            this.qName = qName;
            this.lineNumber = lineNumber;
            this.fn = filename; // from outer context
            this.numOccurences = 1;
        }
    }
}
