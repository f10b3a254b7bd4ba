/*
 * Builds the TextsList.jsp page that lists every text described in texts.xml as links sorted by
 * name. The constructor writes the page's include directives, parses texts.xml with this object as
 * handler, then writes the closing include and closes the page. During the parse, endElement keeps
 * the latest name and fileName text and adds a TextInfo at each closing text element. endDocument
 * sorts them with a TextSorter and writes one link per text, with this class acting as the
 * Comparator for that sort.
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

import org.torneren.Config;
import org.torneren.IOAssistance;
import org.torneren.SAXParserHandler;
import org.torneren.TextSorter;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.DefaultHandler2;

/**
 *
 * Make TextsList.jsp from texts.xml.
 */
public class Texts
    extends DefaultHandler2
    implements SAXParserHandler,
               Serializable,
               Comparator<TextInfo>
{
    transient Locator locator;
    transient ArrayList<String> pathStack = new ArrayList<String>();
    transient Hashtable<String, StringBuilder> buffers =
        new Hashtable<String, StringBuilder>();
    Config config;
    BufferedWriter jsp;
    ArrayList<TextInfo> texts = new ArrayList<TextInfo>();
    Hashtable<String, Integer> sortTable = new Hashtable<String, Integer>();
    /**
     * Mapping string handed to TextSorter when sortTexts first builds it.
     */
    String map = "*:slp1->roman";
    /**
     * Built on the first sort; compare depends on it being set.
     */
    TextSorter textSorter = null;
    String name;
    String filename;
    StringBuilder mainTitle = new StringBuilder();
    StringBuilder subtitle = new StringBuilder();
    boolean collectMainTitle = false;
    boolean collectSubtitle = false;

    public Texts(Config config)
            throws Exception
    {
        this.config = config;
        // SLDirectory and textsDirectory are joined by plain string formatting, so each must end
        // with a path separator.
        jsp = IOAssistance.openWriter(
                String.format("%sweb/TextsList.jsp", config.SLDirectory));
        jsp.write("<%@page contentType='text/html' pageEncoding='UTF-8'%>\n");
        jsp.write("<%@include file='WEB-INF/jspf/Head.jspf'%>\n");
        jsp.write("<%@include file='WEB-INF/jspf/BreadCrumbs.jspf'%>\n");
        jsp.write("<%@include file='WEB-INF/jspf/Menu.jspf'%>\n");
        jsp.write("<%@include file='WEB-INF/jspf/EnglishPage.jspf'%>\n");
        SAXParserFactory factory = SAXParserFactory.newInstance();
        SAXParser saxParser = factory.newSAXParser();
        // The links are written during the parse, from endDocument, so they fall between the
        // opening directives and the closing include.
        try {
            String filename = String.format("%stexts.xml",
                    config.textsDirectory);
            saxParser.parse(new File(filename), this);
            jsp.write("<%@include file='WEB-INF/jspf/BodyEnd.jspf'%>\n");
            jsp.close();
        } catch (Exception ex) {
            jsp.close();
            throw ex;
        }
    }

    /**
     * Sorts texts in place by name, creating the sorter on first use.
     */
    private void sortTexts()
    {
        if (textSorter == null) {
            textSorter = new TextSorter(map, config.transcoderDirectory);
        }
        Collections.sort(texts, this);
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
        sortTexts();
        try {
            for (TextInfo ti : texts) {
                // Each text becomes a LoadPage link carrying its file ID, with its name as link
                // text, one per line.
                jsp.write(String.format("<a href='LoadPage?id=%s'>%s</a><br/>\n",
                        ti.fileID, ti.name));
            }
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

    @Override
	public void startElement(String uri, String localName,
        String qName, Attributes atts)
        throws SAXException
    {
        push(qName);
    }

    @Override
	public void endElement(String uri, String localName, String qName)
        throws SAXException
    {
        // Text is gathered per dotted element path and cleared once read. name and filename are
        // not reset after a text, so a text element lacking one of them reuses the previous text's
        // value.
        String path = buildPath();
        StringBuilder buffer = buffers.get(path);
        String value = "";
        if (buffer != null) {
            value = buffer.toString().trim();
            buffer.setLength(0);
        }
        if (qName.equals("name")) {
            name = value;
        } else if (qName.equals("fileName")) {
            filename = value;
        } else if (qName.equals("text")) {
            // TextInfo derives the link ID from the file name.
            texts.add(new TextInfo(this.name, this.filename, config));
        }
        pop();
    }

    @Override
	public void characters(char[] ch, int start, int length)
        throws SAXException
    {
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

    /**
     * Orders by name through textSorter, which sortTexts sets before sorting; called earlier, it
     * would find textSorter null.
     */
    public int compare(TextInfo t, TextInfo t1)
    {
        return textSorter.compare(t.name, t1.name);
    }
}
