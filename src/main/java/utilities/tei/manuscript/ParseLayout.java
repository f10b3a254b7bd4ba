package utilities.tei.manuscript;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the layout file into static tables, which stay in force after the object is dropped
 * until the next layout is read:
 * <pre>
 * &lt;layout&gt;
 *   &lt;map name="script"&gt;
 *     &lt;entry source="devanAgarI" sourceEncoding="SLP1" capitalizeFirstLetter="true"/&gt;
 *     &lt;entry source="?" missing="identity" capitalizeFirstLetter="false"/&gt;
 *   &lt;/map&gt;
 *   &lt;macro id="locus" style="HEADER"&gt;
 *     &lt;exists path="msItem" outcome="true"/&gt;
 *     &lt;format test="@to"&gt;ff. &lt;value&gt;@from&lt;/value&gt;-&lt;value&gt;@to&lt;/value&gt;&lt;/format&gt;
 *   &lt;/macro&gt;
 *   &lt;markup path="msItem.locus" style="HEADER"&gt;
 *     &lt;before&gt;...&lt;/before&gt; &lt;format test="..."&gt;...&lt;/format&gt; &lt;after&gt;...&lt;/after&gt;
 *   &lt;/markup&gt;
 * &lt;/layout&gt;
 * </pre>
 * The bodies of format, before and after are text (CDATA), as FormatInfo reads them. A style left
 * out is ANY; outcome and the map flags left out are "true", "" and "false".
 */
public class ParseLayout extends DefaultHandler {
  /**
   * Map name, then source text, to MapInfo. The entry "?" serves text that is not listed.
   */
  public static Hashtable<String, Hashtable<String, MapInfo>> maps;
  /**
   * Keyed by MarkupInfo.getKey(), e.g. "msItem.locus/HEADER".
   */
  public static Hashtable<String, MarkupInfo> markups;
  /**
   * Keyed "id/STYLE", e.g. "locus/ANY".
   */
  static Hashtable<String, MacroInfo> macros;

  private Locator locator;
  private StringBuilder buffer = new StringBuilder();
  private Hashtable<String, MapInfo> map;
  private String path, id, test;
  private Style style;
  private int lineNumber;
  private ArrayList<FormatInfo> format, before, after;
  private ArrayList<TestExistenceInfo> tests;

  public ParseLayout(String layoutFile) throws Exception {
    maps = new Hashtable<String, Hashtable<String, MapInfo>>();
    markups = new Hashtable<String, MarkupInfo>();
    macros = new Hashtable<String, MacroInfo>();
    SAXParserFactory.newInstance().newSAXParser().parse(new File(layoutFile), this);
  }

  /**
   * The macro of this style, else the one given for ANY; null when neither is in the layout.
   */
  static MacroInfo getMacro(Style style, String id) {
    MacroInfo mi = macros.get(String.format("%s/%s", id, style.name()));
    if (mi == null)
      mi = macros.get(String.format("%s/%s", id, Style.ANY.name()));
    return mi;
  }

  private static String value(Attributes atts, String name, String missing) {
    String value = atts.getValue(name);
    return value == null ? missing : value;
  }

  public void setDocumentLocator(Locator locator) {
    this.locator = locator;
  }

  public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
    buffer.setLength(0);
    if (qName.equals("map")) {
      map = new Hashtable<String, MapInfo>();
      maps.put(atts.getValue("name"), map);
    }
    else if (qName.equals("entry")) {
      map.put(atts.getValue("source"), new MapInfo(value(atts, "missing", ""), atts.getValue("sourceEncoding"),
          value(atts, "capitalizeFirstLetter", "false")));
    }
    else if (qName.equals("markup") || qName.equals("macro")) {
      path = atts.getValue("path");
      id = atts.getValue("id");
      style = Style.valueOf(value(atts, "style", "ANY"));
      lineNumber = locator.getLineNumber();
      format = new ArrayList<FormatInfo>();
      before = new ArrayList<FormatInfo>();
      after = new ArrayList<FormatInfo>();
      tests = new ArrayList<TestExistenceInfo>();
    }
    else if (qName.equals("exists")) {
      TestExistenceInfo ti = new TestExistenceInfo();
      ti.path = new Path(atts.getValue("path"));
      ti.outcome = value(atts, "outcome", "true").equals("true");
      tests.add(ti);
    }
    else if (qName.equals("format") || qName.equals("before") || qName.equals("after")) {
      test = atts.getValue("test");
    }
  }

  public void endElement(String uri, String localName, String qName) throws SAXException {
    if (qName.equals("format"))
      format.add(new FormatInfo(new FormatInfoRaw(test, buffer.toString())));
    else if (qName.equals("before"))
      before.add(new FormatInfo(new FormatInfoRaw(test, buffer.toString())));
    else if (qName.equals("after"))
      after.add(new FormatInfo(new FormatInfoRaw(test, buffer.toString())));
    else if (qName.equals("markup")) {
      MarkupInfo mi = new MarkupInfo(path, format, before, after, style, lineNumber);
      markups.put(mi.getKey(), mi);
    }
    else if (qName.equals("macro"))
      macros.put(String.format("%s/%s", id, style.name()), new MacroInfo(id, format, tests));
  }

  public void characters(char[] ch, int start, int length) throws SAXException {
    buffer.append(ch, start, length);
  }
}
