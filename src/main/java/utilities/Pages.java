package utilities;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.torneren.Regex;
import org.torneren.SAXParserHandler;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.DefaultHandler2;

/**
 * Determine the names of the prefixes of files in a single manuscript scan 
 *   directory as specified in the general index of the library.
 * 
 */
public class Pages extends DefaultHandler2 implements SAXParserHandler, Serializable
{
  transient           Locator                   locator;
  transient           ArrayList<String>         pathStack      = new ArrayList<String>();
  transient           Hashtable<String, StringBuilder> buffers = new Hashtable<String, StringBuilder>();
  String manuscript;
  String textType;
  String annotationsDirectory;
  boolean            directoryFound      = false;
  boolean            checkTextType        = false;
  boolean            textTypeFound    = false;
  /**
   * Collected in first-seen order with no duplicates.
   */
  ArrayList<String> prefixes = new ArrayList<String>() ;
  /**
   * Takes everything before the trailing run of digits and underscores, e.g. "abc_012.jpg" gives
   * "abc"; names not ending in ".jpg" do not match. Static, so all instances share one matcher and
   * it is reset with each name before use.
   */
  static Regex rePrefix = new Regex("", "(.*?)[_0-9]+\\.jpg$");

  /**
   * Initialize the object.
   *
   * @param fileName       The index file to parse.
   * @param annotationsDirectory The repository directory starting the manuscript directory.
   * @param textType       The category of the manuscript (e.g., KATRE, SKDY).
   * @param manuscript     The name of the manuscript within the catalog.
   *
   */
  public Pages(String fileName, String annotationsDirectory, String textType, String manuscript) throws Exception
  {
    this.manuscript  = manuscript;
    this.textType   = textType;
    this.annotationsDirectory = annotationsDirectory;
    SAXParserFactory factory = SAXParserFactory.newInstance();
    // Do not resolve external entities
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    SAXParser        saxParser = factory.newSAXParser();
    try {
      // Call the parser. This is what causes all the methods of this class to be called.
      saxParser.parse(new File(fileName), this);
    } catch (Exception ex) {
      throw ex;
    }
  } // constructor

  /**
   * Push a name onto the path stack.
   * 
   * @param qName The name to push onto the path stack.
   *
   */
  private void push(String qName)
  {
    pathStack.add(qName);
  } // push

  /**
   * Pop a name off the path stack.
   * 
   * @return The name popped off the stack.
   *
   */
  private String pop()
  {
    // Returns null on an empty stack instead of throwing.
    int    last = pathStack.size() - 1;
    String top  = null;
    
    if (last >= 0) {
      top = pathStack.get(last);
      pathStack.remove(last);
    }
    
    return top;
  } // pop

  /**
   * Inspect the top name of the path stack without altering the stack.
   * 
   * @return The name at the top of the stack.
   *
   */
  private String peek()
  {
    // Returns null on an empty stack instead of throwing.
    int    last = pathStack.size() - 1;
    String top  = null;
    
    if (last >= 0) {
      top = pathStack.get(last);
    }
    
    return top;
  } // peek

  /**
   * Build the current path as determined by the stack.
   * 
   * @return The path.
   *
   */
  private String buildPath()
  {
    StringBuilder sb      = new StringBuilder();
    String        delim   = "";

    // Names are joined with ".", e.g. stack [index, directory, page] gives "index.directory.page";
    // this string keys the text buffers.
    for (String name : pathStack) {
      sb.append(String.format("%s%s", delim, name));
      delim = ".";
    }
    
    return sb.toString();
  } // buildPath

  /**
   * Display an error message.
   * 
   * @param msg The custom portion of the error message.
   *
   */
  private void displayError(String msg)
  {
    System.out.format("Line %d: %s\n", locator.getLineNumber(), msg);
  } // displayError

  // Overrides of DefaultHandler2 interface methods
  
  public void warning(SAXParseException exception) throws SAXException
  {
    // Warnings and errors are only printed, never rethrown, so parsing goes on wherever the parser
    // allows it.
    displayError(exception.getMessage());
  } // warning

  public void error(SAXParseException exception) throws SAXException
  {
    displayError(exception.getMessage());
  } // error

  public void fatalError(SAXParseException exception) throws SAXException
  {
    displayError(exception.getMessage());
  } // fatalError

  public void setDocumentLocator(Locator locator)
  {
    this.locator = locator;
  } // setDocumentLocator

  public void startDocument() throws SAXException
  {
  } // startDocument

  public void endDocument() throws SAXException
  {
  } // endDocument

  public void startPrefixMapping(String prefix, String uri) throws SAXException
  {
  } // startPrefixMapping

  public void endPrefixMapping(String prefix) throws SAXException
  {
  } // endPrefixMapping

  /**
   * Update state as determined by opening element tag. This method accumulates 
   *   prefixes of files within the matching manuscript scan directory that do
   *   not have XML annotations.
   * 
   */
  public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException
  {
    // Push every element, matched or not, so the pop in endElement keeps the stack balanced.
    push(qName);

    if (qName.equals("directory")) {
      String name        = atts.getValue("name");
      if (name.equals(manuscript)) {
        directoryFound = true;
        // Reset for each matching directory so that the first page in it without a textType counts
        // as matching.
        checkTextType  = true;
      }
    } else if (directoryFound && qName.equals("page")) {
      // A page with a textType matches only if it equals the requested one. A page without one
      // keeps the previous page's result, except the first such page in the directory, which
      // matches.
      String type = atts.getValue("textType");
      if (type != null) {
        textTypeFound = type.equals(textType);
      } else if (checkTextType) {
        checkTextType = false;
        textTypeFound = true;
      }
      if (textTypeFound) {
        String name = atts.getValue("name");
        // No separator is inserted after annotationsDirectory, so it must end with one, e.g.
        // "ann/" + "KATRE" + "m1" + "p_001.jpg" gives "ann/KATRE/m1/p_001.jpg.xml".
        String fn   = String.format("%s%s/%s/%s.xml", annotationsDirectory, textType, manuscript, name);
        // Only pages that do not yet have an annotation file contribute a prefix.
        if (!new File(fn).exists()) {
          rePrefix.reset(name);
          if (rePrefix.find()) {
            String prefix = rePrefix.getGroup(1);
            if (!prefixes.contains(prefix)) {
              prefixes.add(prefix);
            }
          } else {
            System.out.format("%s does not match r.e. in Pages.java\n", name);
          }
        }
      }
    } // if
  } // startElement

  public void endElement(String uri, String localName, String qName) throws SAXException
  {
    // Built before the pop so the key is the same one characters used for this element.
    String        path   = buildPath();
    StringBuilder buffer = buffers.get(path);
    String        value  = "";

    if (buffer != null) {
      value = buffer.toString().trim();
      // Cleared so a later element with the same path starts with an empty buffer.
      buffer.setLength(0);
    }

    if (qName.equals("directory")) {
      // Closing any directory element, matching or not, ends page collection.
      directoryFound = false;
    }

    pop();
  } // endElement

  public void characters(char[] ch, int start, int length) throws SAXException
  {
    String        path  = buildPath();
    StringBuilder sb    = buffers.get(path);

    if (sb == null) {
      sb = new StringBuilder();
      buffers.put(path, sb);
    }

    sb.append(new String(ch, start, length));
  } // characters

  public void comment(char[] ch, int start, int length) throws SAXException {
  } // comment

} // Pages
