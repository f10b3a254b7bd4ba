/*
 * Parses format text into literal, value and macro items, and renders a node with the first
 * alternative format that succeeds. An alternative is skipped when its test fails and abandoned
 * when an attribute, child or mapped value is missing. Mapped values come from ParseLayout.maps
 * and may be transcoded to ParseTEI.target through the web service.
 */
package utilities.tei.manuscript;

import java.util.ArrayList;
import java.util.Hashtable;

import org.torneren.Config;
import org.torneren.Regex;
import org.torneren.XML;
import org.torneren.webservice.WebServices;
import org.w3c.dom.Node;

import utilities.PathInfo;

public class FormatInfo {
  private static Regex formatMap = new Regex("", "\\s*map\\s*=\\s*['\"]([^'\"]+)");
  /**
   * Group 1 is a value tag's attribute text, group 2 its content and group 3 a macro id; lazy
   * quantifiers keep each match to one tag.
   */
  private static Regex formatRE = new Regex("",
      "(?:<value(.*?)>(.*?)</value>)|(?:<macro id='(.*?)'/>)"
  );
  TestValueInfo test;
  ArrayList<FormatItem> items = new ArrayList<FormatItem>();

  FormatInfo(FormatInfoRaw raw) {
    formatRE.reset(raw.buffer);
    // n marks the end of the last match, so the gap before the next match becomes a literal item.
    int n = 0;
    while (formatRE.find()) {
      int offset = formatRE.getOffset(0);
      if (offset > n) {
        // Literal text before the match. Output raw.
        items.add(new FormatItem(false, raw.buffer.substring(n, offset)));
      }

      String match = formatRE.getGroup(0);

      if (match.startsWith("<value")) {
        // Value element, with an optional map attribute.
        formatMap.reset(formatRE.getGroup(1));
        String map = null;
        if (formatMap.find()) {
          map = formatMap.getGroup(1);
          if (map.length() == 0) map = null;
        }
        String value = formatRE.getGroup(2);
        items.add(new FormatItem(true, value, map));
      }
      else if (match.startsWith("<macro")) {
        String  id = formatRE.getGroup(3);
        items.add(new FormatItem(id));
      }
      n = offset + match.length();
    }
    if (n < raw.buffer.length()) {
      // Leftover literal text.
      items.add(new FormatItem(false, raw.buffer.substring(n)));
    }
    // A missing test string leaves test null, which format treats as passing.
    if (raw.test != null)
      test = new TestValueInfo(raw.test);
  }

  /**
   * Returns the text of the first alternative whose test passes and whose items all resolve, or ""
   * if the list is empty or none succeeds.
   */
  static String format(PathInfo pi, Style style, ArrayList<FormatInfo> fis, Node node, String context, Config config) {
    StringBuilder sb = new StringBuilder();
    int len = fis.size();
    if (len > 0) {
      for (int i=0; i < len; ++i) {
        boolean matchFound = true;
        sb.setLength(0);
        FormatInfo fi = fis.get(i);
        if (fi.test == null || fi.test.evaluate(node)) {
          for (FormatItem item : fi.items) {
            if (item.isMacro) {
              MacroInfo mi = ParseLayout.getMacro(style, item.id);
              sb.append(mi.execute(pi, style, node, context, config));
            }
            else if (!item.evaluate) {
              sb.append(item.value);
            }
            else {
              if (item.isAttribute) {
                // Get the value of the attribute.
                Node att = node.getAttributes().getNamedItem(item.value);
                // A missing attribute or child element rejects this whole alternative.
                if (att == null)
                  matchFound = false;
                else
                  matchFound = append(pi, sb, att.getNodeValue(), item, config);
              }
              else {
                try {
                  Node child = XML.getRelativeNode(node, item.value, new String[] {});
                  if (child == null)
                    matchFound = false;
                  else
                    matchFound = append(pi, sb, child.getTextContent(), item, config);
                }
                catch (Exception ex) {
                  // A lookup exception writes "?" and leaves matchFound unchanged, so this
                  // alternative can still succeed.
                  sb.append("?");
                  System.out.println(ex.getMessage());
                }
              }
            }
            if (!matchFound) break;
          }
          if (matchFound)
            return sb.toString();
        }
      }
      return "";
    }
    return "";
  }

  // Append 'text' to 'sb' after possibly mapping it to the target encoding.
  private static boolean append(PathInfo pi, StringBuilder sb, String text, FormatItem item, Config config) {
    boolean matchFound = true;
    MapInfo mi = null;
    if (item.map != null) {
      Hashtable<String, MapInfo> mis = ParseLayout.maps.get(item.map);
      // Now see if there is an exact match in the map.
      mi = mis.get(text);
      if (mi != null) {
        matchFound = true;
        if (mi.capitalizeFirstLetter && mi.sourceEncoding.equals("SLP1")) {
          // SLP1 text gets its first character braced before transcoding, e.g. "rAma" becomes
          // "{r}Ama"; empty text would throw.
          text = String.format("{%c}%s", text.charAt(0), text.substring(1));
        }

        // Convert text to the target encoding.
        try {
          text = WebServices.transformString(text, mi.sourceEncoding, ParseTEI.target, config.transcoderDirectory);
        }
        catch (Exception ex) {
          text = "???";
        }
      }
      else {
        // Nope, check for the '?' entry.
        mi = mis.get("?");
        // Without an exact key the '?' entry must exist; if it is not an identity map the item
        // fails and nothing is appended.
        matchFound = mi.identityMapForMissing;
        if (matchFound && mi.capitalizeFirstLetter) {
          // E.g. "deva" becomes "Deva" with no transcoding.
          text = String.format("%c%s", Character.toUpperCase(text.charAt(0)), text.substring(1));
        }
      }
    }
    if (matchFound)
      sb.append(text);

    return matchFound;
  }
}
