/*
 * Renders an XML bibliography file as one HTML page, using the labelled paths read by a
 * ParseCatalogBibl. The SAX parse runs in the constructor and getHTML returns what it built. Each
 * element is keyed by the dot-joined names of its open ancestors: the element at the layout's base
 * path opens a table, and attributes or text whose path is in the path map become labelled rows.
 * Text of an element carrying an xml:lang ending in SLP1 or KH is transcoded to ParseTEI.target
 * first.
 */
package utilities.tei.manuscript;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.torneren.Config;
import org.torneren.SAXParserHandler;
import org.torneren.webservice.WebServices;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.DefaultHandler2;

import utilities.CoveringTree;

public class FormatWithLayout extends DefaultHandler2
implements SAXParserHandler, Serializable {
  transient Locator locator;
  /**
   * Open element names, innermost last.
   */
  transient ArrayList<String> pathStack = new ArrayList<String>();
  /**
   * Character text keyed by element path, cleared when that element ends.
   */
  transient Hashtable<String, StringBuilder> buffers = new Hashtable<String, StringBuilder>();

  private ParseCatalogBibl layout;
  private String prefix;
  private String base;
  private boolean firstEntry = true;
  private Hashtable<String, String> pathmap;
  /**
   * xml:lang values keyed by the path of the element that declared them.
   */
  private Hashtable<String, String> lang = new Hashtable<String, String>();
  private StringBuilder sb = new StringBuilder();
  private ArrayList<ArrayList<String>> sequence;
  private Config config;

  /**
   * Parses fileName at once; exceptions from parsing reach the caller unchanged.
   */
  public FormatWithLayout(String fileName, ParseCatalogBibl layout, Config config) throws Exception {
    this.layout = layout;
    this.config = config;
    prefix = layout.getPrefix();
    base = layout.getBase();
    pathmap = layout.getPathMap();

    // Create a SAX parser factory.
    SAXParserFactory factory = SAXParserFactory.newInstance();
    // Do not resolve external entities.
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

    // Get a new saxParser from the factory.
    SAXParser saxParser = factory.newSAXParser();

    // Parse the XML input.
    try {
      saxParser.parse(new File(fileName), this);
    }
    catch (Exception ex) {
      throw ex;
    }
  }

  public String getHTML() {
    return sb.toString();
  }

  // Push an item onto the path stack.
  private void push(String qName) {
    pathStack.add(qName);
  }

  private String pop() {
    int last = pathStack.size() - 1;
    String top = null;
    if (last >= 0) {
      top = pathStack.get(last);
      pathStack.remove(last);
    }
    return top;
  }

  // Peek at the top of the stack.
  private String peek() {
    int last = pathStack.size() - 1;
    String top = null;
    if (last >= 0) {
      top = pathStack.get(last);
    }
    return top;
  }

  // Build a path from the current contexts in the stack.
  private String buildPath() {
    // E.g. a stack of [a, b, c] gives "a.b.c"; an empty stack gives "".
    String delim = "";
    StringBuilder sb = new StringBuilder();
    for (String name : pathStack) {
      sb.append(String.format("%s%s", delim, name));
      delim = ".";
    }
    return sb.toString();
  }

  // Display an error either a parse or scan error.
  private void displayError(String msg) {
    System.out.format("Line %d: %s\n", locator.getLineNumber(), msg);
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

  public void setDocumentLocator(Locator locator) {
    this.locator = locator;
  }

  // SAX callback
  public void startDocument() throws SAXException {
    // Generate an HTML header.
    sb.append("<!DOCTYPE html>\n<html>\n<head>\n<title>Bibliography</title>\n</head>\n<body>\n");
  }

  // SAX callback
  public void endDocument() throws SAXException {
    sb.append("</body></html>");
  }

  public void startPrefixMapping(String prefix, String uri) throws SAXException {
  }

  public void endPrefixMapping(String prefix) throws SAXException {
  }

  class ValueInfo {
    String value;
    int idx;
  }

  // SAX callback
  public void startElement(String uri, String localName, String qName,
      Attributes atts) throws SAXException {
    push(qName);
    String path = buildPath();
    // An entry element: an anchor named by its xml:id, a line break before every entry but the
    // first, then its table.
    if (path.equals(base)) {
      sb.append(String.format("<a name='%s'/>\n", atts.getValue("xml:id")));
      if (firstEntry)
        firstEntry = false;
      else
        sb.append("<br/>");
      sb.append("<table>\n");
    }
    else {
      // Other elements: each attribute whose path@name key is in the map becomes a row with its
      // value HTML-escaped.
      int length = atts.getLength();
      for (int i=0; i < length; ++i) {
        String name = atts.getQName(i);
        String key = String.format("%s@%s", path, name);
        String label = pathmap.get(key);
        if (label != null) {
          sb.append (String.format("<tr><td>%s:</td><td>%s</td></tr>\n", label, CoveringTree.escapeHtml(atts.getValue(i))));
        }
        // Lets endElement of this same element transcode its text; child elements have their own
        // paths and need their own xml:lang to be transcoded.
        if (name.equals("xml:lang"))
          lang.put(path, atts.getValue(i));
      }
    }
  }

  // SAX callback
  public void endElement(String uri, String localName, String qName) throws SAXException {
    // Built before pop, so the path still names the ending element.
    String path = buildPath();
    StringBuilder buffer = buffers.get(path);
    String value = "";
    if (buffer != null) {
      // Read then clear, so a later element at the same path starts empty.
      value = buffer.toString().trim();
      buffer.setLength(0);
    }
    // Closing the entry element closes its table; text directly inside it is dropped.
    if (path.equals(base)) {
      sb.append("</table>\n");
    }
    else if (value.trim().length() > 0) {
      // Generate HTML.
      String label = pathmap.get(path);
      if (label != null) {
        String _lang = lang.get(path);
        if (_lang != null) {
          // Codes are reduced to their encoding suffix, e.g. "xx-SLP1" becomes "SLP1"; others are
          // passed to the transcoder as given.
          if (_lang.endsWith("SLP1"))
            _lang = "SLP1";
          else if (_lang.endsWith("KH"))
            _lang = "KH";

          // Convert value to the target encoding.
          try {
            value = WebServices.transformString(value, _lang, ParseTEI.target, config.transcoderDirectory);
          }
          catch (Exception ex) {
            // A transcoder failure shows "???" in the row.
            value = "???";
          }
        }

        sb.append (String.format("<tr><td>%s:</td><td>%s</td></tr>\n", label, CoveringTree.escapeHtml(value)));
      }
    }
    // Forget this path's language so a later element at the same path is not transcoded by
    // mistake.
    lang.remove(path);
    pop();
  }

  // SAX callback
  public void characters(char[] ch, int start, int length) throws SAXException {
    // SAX may deliver one text run in several calls, so each piece is appended to the current
    // path's buffer.
    String path = buildPath();
    StringBuilder sb = buffers.get(path);
    if (sb == null) {
      sb = new StringBuilder();
      buffers.put(path, sb);
    }
    sb.append(new String(ch, start, length));
  }

  // SAX callback
  public void comment(char[] ch, int start, int length) throws SAXException {
  }

}
