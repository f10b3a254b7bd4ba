package utilities.tei.manuscript;

import java.util.ArrayList;

import org.torneren.Config;
import org.torneren.Regex;
import org.w3c.dom.Node;

import utilities.PathInfo;

public class MarkupInfo {
  /**
   * Shared by all instances. Each new object takes the next number, starting at 1, as its
   * debugging id.
   */
  public static int objectCount = 1;
  public Path path;
  public Regex re;
  public ArrayList<FormatInfo> format; // list of alternate formats. A format is chosen if
                     // its test condition is satisfied.
  public ArrayList<FormatInfo> before;
  public ArrayList<FormatInfo> after;
  public String style;   // name of _style, ANY if none was given
  public Style _style;
  public int lineNumber;
  public int debugging;

  public MarkupInfo(String path, ArrayList<FormatInfo> format, ArrayList<FormatInfo> before,
      ArrayList<FormatInfo> after, Style style, int lineNumber) {
    this.path = new Path(path);
    this.format = format;
    this.before = before;
    this.after = after;
    _style = style;
    // Without a style, the key uses the name of Style.ANY.
    if (style != null)
      this.style = style.name();
    else
      this.style = Style.ANY.name();
    this.lineNumber = lineNumber;
    debugging = objectCount++;
  }

  public String getKey() {
    // Objects with the same path but different styles get distinct keys, e.g. "<path key>/ANY".
    return String.format("%s/%s", path.getKey(), style);
  }

  // Output format for the current markupInfo located at path.
  // If there are multiple formats, use the first format that passes.
  public String format(PathInfo pi, Style style, Node node, ArrayList<FormatInfo> fis, String context, Config config) {
    return FormatInfo.format(pi, style, fis, node, context, config);
  }

}
