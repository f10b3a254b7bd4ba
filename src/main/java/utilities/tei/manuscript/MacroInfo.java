/*
 * A named macro: existence tests on the context, then alternative formats rendered against a node.
 */
package utilities.tei.manuscript;

import java.util.ArrayList;

import org.torneren.Config;
import org.w3c.dom.Node;

import utilities.PathInfo;

public class MacroInfo {
  String id;
  public ArrayList<TestExistenceInfo> test;
  public ArrayList<FormatInfo> format;

  MacroInfo(String id, ArrayList<FormatInfo> format, ArrayList<TestExistenceInfo> test) {
    this.id = id;
    this.format = format;
    this.test = test;
  }

  String execute(PathInfo pi, Style style, Node node, String context, Config config) {
    StringBuilder sb = new StringBuilder();
    // A null test list means no constraint; one failing test returns "" without formatting,
    // otherwise the first successful format's text is returned.
    if (test != null) {
      for (TestExistenceInfo ti : test) {
        if (!ti.satisfiesConstraint(context)) {
          return "";
        }
      }
    }
    return FormatInfo.format(pi, style, format, node, context, config);
  }
}
