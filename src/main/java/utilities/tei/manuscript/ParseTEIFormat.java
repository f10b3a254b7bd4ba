package utilities.tei.manuscript;

import java.io.BufferedWriter;
import java.io.File;
import java.io.StringReader;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.torneren.Config;
import org.torneren.IOAssistance;
import org.torneren.webservice.WebServices;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Formats one catalog entry as HTML with the layout that ParseLayout has read. Each element is
 * written through the markup of the longest end of its dotted path, in the style in force (else
 * ANY): its before formats, then its first format that passes or, when it has none, its content,
 * then its after formats. An element without a markup gives its content.
 */
public class ParseTEIFormat extends ParseTEI {
  /**
   * The elements whose content is written in another style. Above them the style is ANY.
   */
  static Hashtable<String, Style> styles = new Hashtable<String, Style>();

  static {
    styles.put("teiHeader", Style.HEADER);
    styles.put("physDesc", Style.MANUSCRIPT_LAYOUT);
    styles.put("text", Style.TEXT_STRUCTURE);
  }

  private Config config;
  private String manuscriptKey;
  private DocumentBuilder builder;
  private Hashtable<String, String> zones;
  private StringBuilder sb = new StringBuilder();

  public ParseTEIFormat(String teiFile, Config config) throws Exception {
    super(teiFile);
    this.config = config;
    builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
  }

  /**
   * The name of the entry without ".xml", e.g. "penn0351": the title and file name of its HTML.
   */
  public void setManuscriptKey(String key) {
    manuscriptKey = key;
  }

  /**
   * Writes config.catalogEntriesHTML/key.html. An entry that validation found not well formed
   * is skipped.
   */
  public void parseTEI() throws Exception {
    if (References.notWellFormed.get(shortname) != null)
      return;
    Element root = builder.parse(new File(teiFile)).getDocumentElement();
    zones = new ParseFacsimiles(teiFile).getZoneMap();
    sb.append(String.format("<!DOCTYPE html>\n<html>\n<head>\n<meta charset='UTF-8'/>\n<title>%s</title>\n</head>\n<body>\n",
        manuscriptKey));
    format(root, root.getNodeName(), Style.ANY, null);
    sb.append("\n</body>\n</html>\n");
    BufferedWriter out = IOAssistance.openWriter(String.format("%s/%s.html", config.catalogEntriesHTML, manuscriptKey));
    out.write(sb.toString());
    out.close();
  }

  private void format(Element element, String path, Style style, String lang) throws Exception {
    if (styles.get(element.getNodeName()) != null)
      style = styles.get(element.getNodeName());
    copyInplace(element);
    if (element.hasAttribute("xml:lang"))
      lang = element.getAttribute("xml:lang");
    // A facs reference gives the element the url of its first image, for the layout to use.
    String facs = element.getAttribute("facs");
    if (facs.startsWith("#")) {
      String url = zones.get(facs.split(" ")[0].substring(1));
      if (url != null)
        element.setAttribute("url", url);
      else
        report(String.format("%s: no facsimile for facs='%s'", path, facs));
    }

    MarkupInfo mi = getMarkup(path, style);
    if (mi != null)
      sb.append(mi.format(null, style, element, mi.before, path, config));
    if (mi != null && mi.format.size() > 0)
      sb.append(mi.format(null, style, element, mi.format, path, config));
    else {
      for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
        if (child.getNodeType() == Node.ELEMENT_NODE)
          format((Element) child, String.format("%s.%s", path, child.getNodeName()), style, lang);
        else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE)
          sb.append(text(child.getNodeValue(), lang));
      }
    }
    if (mi != null)
      sb.append(mi.format(null, style, element, mi.after, path, config));
  }

  /**
   * Gives an element that refers to other markup in place (e.g. rubric corresp='#r1') the
   * content that validation copied from there, with its language.
   */
  private void copyInplace(Element element) throws Exception {
    String attribute = References.hasInplaceAttribute.get(element.getNodeName());
    if (attribute == null)
      return;
    for (String reference : element.getAttribute(attribute).split(" ")) {
      if (!reference.startsWith("#"))
        continue;
      XMLChunk chunk = References.xmlidContent.get(shortname + reference);
      if (chunk == null) {
        report(String.format("no content for %s %s='%s'", element.getNodeName(), attribute, reference));
        continue;
      }
      Node copy;
      try {
        copy = builder.parse(new InputSource(new StringReader(chunk.xml))).getDocumentElement();
      }
      catch (Exception ex) {
        report(String.format("content of %s at %s cannot be read: %s", reference, chunk.path, ex.getMessage()));
        continue;
      }
      copy = element.getOwnerDocument().importNode(copy, true);
      while (copy.getFirstChild() != null)
        element.appendChild(copy.getFirstChild());
      if (chunk.lang != null && !element.hasAttribute("xml:lang"))
        element.setAttribute("xml:lang", chunk.lang);
    }
  }

  /**
   * The markup for the longest end of path, e.g. "msItem.locus" before "locus".
   */
  private MarkupInfo getMarkup(String path, Style style) {
    while (true) {
      MarkupInfo mi = ParseLayout.markups.get(String.format("%s/%s", path, style.name()));
      if (mi == null)
        mi = ParseLayout.markups.get(String.format("%s/%s", path, Style.ANY.name()));
      if (mi != null)
        return mi;
      int idx = path.indexOf('.');
      if (idx < 0)
        return null;
      path = path.substring(idx + 1);
    }
  }

  /**
   * Text written as HTML. Text in SLP1 or KH (an xml:lang ending so) is transcoded to the target
   * first, and "???" stands for text that cannot be.
   */
  private String text(String text, String lang) {
    if (lang != null && (lang.endsWith("SLP1") || lang.endsWith("KH"))) {
      try {
        text = WebServices.transformString(text, lang.endsWith("KH") ? "KH" : "SLP1", target, config.transcoderDirectory);
      }
      catch (Exception ex) {
        text = "???";
      }
    }
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }
}
