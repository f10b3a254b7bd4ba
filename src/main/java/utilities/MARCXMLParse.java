/*
 * Reads a MARC map definition file with SAX in its constructor and builds the model from it. Each
 * map element starts a new MARCMapInfo, and each marc:datafield starts a MARCDataField attached to
 * that map. Subfields, leaders and controlfields are created as their elements close. Character
 * text is gathered per dotted element path, then read and reset in endElement. The current map,
 * current datafield and acsam value carry state between events, so a map must open before any
 * datafield or fragment inside it closes.
 */
package utilities;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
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

public class MARCXMLParse extends DefaultHandler2 implements SAXParserHandler, Serializable {
    transient Locator locator;
    /**
     * The transient fields are parsing scratch state and are excluded when the object is
     * serialized.
     */
    transient ArrayList<StackEntry>                    pathStack = new ArrayList<StackEntry>();
    transient Hashtable<String, StringBuilder>         buffers   = new Hashtable<String, StringBuilder>();
    /**
     * Holds an empty list under each distinct fragment text seen in the file.
     */
    Hashtable<String, ArrayList<String>> fragments = new Hashtable<String, ArrayList<String>>();
    String currentAcsam;
    MARCElement currentDataField;
    /**
     * Collects every created element, but leaders and controlfields are added only here and not to
     * their map's element list.
     */
    ArrayList<MARCElement> elements = new ArrayList<MARCElement>();
    MARCMapInfo currentMapInfo = null;
    ArrayList<MARCMapInfo> maps = new ArrayList<MARCMapInfo>();
    
    public MARCXMLParse(String fileName) throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        SAXParser saxParser = factory.newSAXParser();
        try {
            saxParser.parse(new File(fileName), this);
        } catch (Exception ex) {
            throw ex;
        }
    }
    
    private void push(String qName, Attributes atts) {
        pathStack.add(new StackEntry(qName, atts));
    }

    /**
     * Returns null instead of failing when the stack is empty.
     */
    private StackEntry pop() {
        int last = pathStack.size() - 1;
        StackEntry top = null;
        if (last >= 0) {
            top = pathStack.get(last);
            pathStack.remove(last);
        }
        return top;
    }

    private StackEntry peek() {
        int last = pathStack.size() - 1;
        StackEntry top = null;
        if (last >= 0) {
            top = pathStack.get(last);
        }
        return top;
    }

    /**
     * A stack of map, fragment, for example, gives "map.fragment", the same key that characters
     * uses for buffering.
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

    /**
     * The error callbacks only print the message with the locator's line and return, so warnings
     * and recoverable errors do not stop the parse.
     */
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
        push(qName, atts);
        // The datafield is created when the element opens so that subfields closing later can
        // attach to it through currentDataField.
        if (qName.equals("marc:datafield")) {
            StackEntry se = peek();
            String tag = se.atthash.get("tag");
            String ind1 = se.atthash.get("ind1");
            String ind2 = se.atthash.get("ind2");
            currentDataField = new MARCDataField(currentMapInfo, currentAcsam, tag, ind1, ind2);
            elements.add(currentDataField);
            currentMapInfo.elements.add(currentDataField);
        } else if (qName.equals("map")) {
            currentMapInfo = new MARCMapInfo();
            maps.add(currentMapInfo);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (locator.getLineNumber() == 30) {
            localName = null;
        }
        // The path is built before pop, so it names the closing element and matches the key that
        // characters used while inside it.
        String path = buildPath();
        StringBuilder buffer = buffers.get(path);
        String value = "";
        if (buffer != null) {
            // The buffer is reset so a later element at the same path starts empty. Text of child
            // elements sits under longer paths and is not included.
            value = buffer.toString().trim();
            buffer.setLength(0);
        }

        if (qName.equals("fragment")) {
            currentMapInfo.fragment = value;
            // A list is created only for a new fragment, so a list already stored under that text
            // is kept.
            ArrayList<String> a = fragments.get(value);
            if (a == null) {
                fragments.put(value, new ArrayList<String>());
            }
        } else if (qName.equals("acsam")) {
            currentAcsam = value;
        } else if (qName.equals("marc:subfield")) {
            // The top of the stack is still the closing subfield, so its code and value attributes
            // are read here, and it attaches to the most recently opened datafield.
            MARCSubField sf = new MARCSubField(currentMapInfo.fragment, currentAcsam, peek().atthash.get("code"), peek().atthash.get("value"));
            ((MARCDataField) currentDataField).subfields.add(sf);
        } else if (qName.equals("marc:leader")) {
            elements.add(new MARCLeader(currentMapInfo, currentAcsam, value));
        } else if (qName.equals("marc:controlfield")) {
            elements.add(new MARCControlField(currentMapInfo, currentAcsam, peek().atthash.get("tag"), value));
        }

        // Popping last keeps peek above pointing at the element being closed.
        pop();
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // SAX may deliver one text node in several chunks, and appending to the path's buffer
        // joins them.
        String path = buildPath();
        StringBuilder sb = buffers.get(path);
        if (sb == null) {
            sb = new StringBuilder();
            buffers.put(path, sb);
        }
        sb.append(new String(ch, start, length));
    }

    @Override
    public void comment(char[] ch, int start, int length) throws SAXException {
    }
}
