/*
 * Reads a layout file of fields, each with a label and one or more paths, into a map from prefixed
 * path to label that FormatWithLayout uses to pick and label rows. The SAX parse runs in the
 * constructor, and the getters expose the map, the prefix and the base afterwards. The prefix is
 * the fields element's xml:base with slashes turned into dots, and the base is the prefix minus
 * its last character.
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

public class ParseCatalogBibl extends DefaultHandler2
implements SAXParserHandler, Serializable {
  transient Locator locator;
  transient ArrayList<String> pathStack = new ArrayList<String>();
  transient Hashtable<String, StringBuilder> buffers = new Hashtable<String, StringBuilder>();

  /**
   * Prefixed path, or path@attribute, mapped to the label of the field that listed it.
   */
  private Hashtable<String, String> pathmap = new Hashtable<String, String>();
  /**
   * Label and paths of the field being read, reset when it ends.
   */
  private String currentLabel;
  private ArrayList<String> paths = new ArrayList<String>();
  /**
   * Stay empty unless a fields element supplies xml:base.
   */
  private String prefix = "";
  private String base = "";

  public ParseCatalogBibl(String fileName) throws Exception {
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

  public Hashtable<String, String> getPathMap() {
    return pathmap;
  }

  public String getPrefix() {
    return prefix;
  }

  public String getBase() {
    return base;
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
    // E.g. a stack of [fields, field, path] gives "fields.field.path".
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
    if (qName.equals("fields")) {
      // xml:base is required and must be non-empty, or this throws; e.g. "a/b/" gives prefix
      // "a.b." and base "a.b".
      prefix = atts.getValue("xml:base").replaceAll("/", ".");
      base = prefix.substring(0, prefix.length() - 1);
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
      // Cleared so the next field's label or path starts from empty text.
      buffer.setLength(0);
    }
    // Paths count from the document root, so these branches apply only when fields is the root
    // element.
    if (path.equals("fields.field.label")) {
      currentLabel = value;
    }
    else if (path.equals("fields.field.path")) {
      // Blank path entries are skipped.
      if (value.trim().length() > 0)
        paths.add(value);
    }
    else if (path.equals("fields.field")) {
      // Map each collected path to the current label.
      for (String p : paths) {
        // Mapping waits for the field's end, so label and paths may come in any order; e.g. path
        // "title" with prefix "a.b." gives key "a.b.title". A later field listing the same path
        // overrides the label, and a field with paths but no label element makes put throw.
        pathmap.put(prefix + p, currentLabel);
      }
      // Cleared so these paths do not carry into the next field.
      paths.clear();
      currentLabel = null;
    }
    pop();
  }

  // SAX callback
  public void characters(char[] ch, int start, int length) throws SAXException {
    // Text may arrive in several calls, so pieces collect in the buffer for the current path.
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
