/*
 * Reads an XML file and gathers the distinct textType values of the manuscripts that may be
 * displayed. The constructor parses the whole file at once, so getTexts is ready as soon as it
 * returns. startElement tracks whether the current manuscript may be shown, characters gathers
 * text per dotted element path, and endElement takes and clears that text when an element closes,
 * keeping it if it is a textType. endDocument adds 'All' and sorts the list.
 */
package utilities;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.torneren.SAXParserHandler;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.DefaultHandler2;

public class TextNames
    extends DefaultHandler2
    implements SAXParserHandler,
               Serializable
{
    transient Locator locator;
    transient ArrayList<String> pathStack = new ArrayList<String>();
    transient Hashtable<String, StringBuilder> buffers =
        new Hashtable<String, StringBuilder>();
    /**
     * Distinct values in first-seen order until endDocument sorts them.
     */
    ArrayList<String> texts = new ArrayList<String>();
    /**
     * Set at each manuscript start and kept until the next one, so every textType after it follows
     * that manuscript's display attribute.
     */
    boolean useText = false;

    public TextNames(String fileName)
            throws Exception
    {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        SAXParser saxParser = factory.newSAXParser();
        try {
            saxParser.parse(new File(fileName), this);
        } catch (Exception ex) {
            throw ex;
        }
    }

    public ArrayList<String> getTexts()
    {
        return texts;
    }

    private void push(String qName)
    {
        pathStack.add(qName);
    }

    private String pop()
    {
        int last = pathStack.size() - 1;
        String top = null;
        if (last >= 0) {
            top = pathStack.get(last);
            pathStack.remove(last);
        }
        return top;
    }

    private String peek()
    {
        int last = pathStack.size() - 1;
        String top = null;
        if (last >= 0) {
            top = pathStack.get(last);
        }
        return top;
    }

    private String buildPath()
    {
        StringBuilder sb = new StringBuilder();
        String delim = "";
        for (String name : pathStack) {
            sb.append(String.format("%s%s", delim, name));
            delim = ".";
        }
        return sb.toString();
    }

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

    @Override
	public void endDocument()
        throws SAXException
    {
        // 'All' is added without a contains check and sorted with the rest by natural String
        // order, which puts capitals before lower case.
        texts.add("All");
        Collections.sort(texts);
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

    @Override
	public void startElement(String uri, String localName,
        String qName, Attributes atts)
        throws SAXException
    {
        push(qName);
        if (qName.equals("manuscript")) {
            String display = atts.getValue("display");
            // A display value of 'no' in any letter case hides the manuscript; a missing attribute
            // shows it.
            useText = (display == null || !display.toLowerCase().equals("no"));
        }
    }

    @Override
	public void endElement(String uri, String localName, String qName)
        throws SAXException
    {
        // Text is keyed by full path, so a textType's text stays apart from its parent's; clearing
        // the buffer lets a later element at the same path start empty.
        String path = buildPath();
        StringBuilder buffer = buffers.get(path);
        String value = "";
        if (buffer != null) {
            value = buffer.toString().trim();
            buffer.setLength(0);
        }
        if (qName.equals("textType") && useText) {
            value = value.trim();
            // The placeholders '_missing_text' and '_unknown_text' and repeated values are
            // skipped.
            if (!value.equals("_missing_text") && !value.equals("_unknown_text")) {
                if (!texts.contains(value)) {
                    texts.add(value);
                }
            }
        }
        pop();
    }

    @Override
	public void characters(char[] ch, int start, int length)
        throws SAXException
    {
        // One element's text may arrive in several chunks, so it is appended to the current path's
        // buffer, made on first use.
        String path = buildPath();
        StringBuilder sb = buffers.get(path);
        if (sb == null) {
            sb = new StringBuilder();
            buffers.put(path, sb);
        }
        sb.append(new String(ch, start, length));
    }

    @Override
	public void comment(char[] ch, int start, int length)
        throws SAXException
    {
    }
}
