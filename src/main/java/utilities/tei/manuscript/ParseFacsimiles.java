/*
 * Reads a facsimile file into a map from each graphic element's xml:id to its url, for graphics on
 * paths ending in zone.graphic. The SAX parse runs in the constructor and getZoneMap returns the
 * map. Character text is buffered per element path and cleared at each element's end, but the map
 * is built from attributes alone.
 */
package utilities.tei.manuscript;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.torneren.SAXParserHandler;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.DefaultHandler2;

public class ParseFacsimiles extends DefaultHandler2
implements SAXParserHandler, Serializable {
  transient Locator locator;
  transient ArrayList<String> pathStack = new ArrayList<String>();
  transient Hashtable<String, StringBuilder> buffers = new Hashtable<String, StringBuilder>();

  /**
   * Graphic xml:id mapped to its url; a repeated id keeps the later url, and Hashtable.put throws
   * if either attribute is missing.
   */
  private Hashtable<String, String> zoneMap = new Hashtable<String, String>();

  /**
   * Parses fileName at once; exceptions from parsing reach the caller unchanged.
   */
  public ParseFacsimiles(String fileName) throws Exception {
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

  public Hashtable<String, String> getZoneMap() {
    return zoneMap;
  }

  // Push an item onto the path stack.
  private void push(String qName) {
    pathStack.add(qName);
  }

  /**
   * Returns null rather than throwing when the stack is empty.
   */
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
    // E.g. a stack of [facsimile, surface, zone] gives "facsimile.surface.zone".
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
    // Uses the locator that the parser supplied through setDocumentLocator.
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
    // Called by the parser before content callbacks, so displayError can report line numbers.
    this.locator = locator;
  }

  // SAX callback
  public void startDocument() throws SAXException {
  }

  // SAX callback
  public void endDocument() throws SAXException {
  }

  public void startPrefixMapping(String prefix, String uri) throws SAXException {
  }

  public void endPrefixMapping(String prefix) throws SAXException {
  }

  // SAX callback
  public void startElement(String uri, String localName, String qName,
      Attributes atts) throws SAXException {
    push(qName);
    // Any path ending in "zone.graphic" qualifies, e.g. "facsimile.surface.zone.graphic",
    // regardless of depth.
    if (buildPath().endsWith("zone.graphic")) {
      String id = atts.getValue("xml:id");
      String url =  atts.getValue("url");
      zoneMap.put(id, url);
    }
  }

  // SAX callback
  public void endElement(String uri, String localName, String qName) throws SAXException {
    // Built before pop, so the path still names the ending element.
    String path = buildPath();
    StringBuilder buffer = buffers.get(path);
    String value = "";
    if (buffer != null) {
      value = buffer.toString().trim();
      // Clearing the buffer keeps text from running on into a later element at the same path.
      buffer.setLength(0);
    }
    pop();
  }

  // SAX callback
  public void characters(char[] ch, int start, int length) throws SAXException {
    // SAX may split text over several calls, so pieces are appended to the current path's buffer.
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
