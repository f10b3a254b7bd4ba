package utilities.tei.manuscript;

/**
 * A dotted element path from the layout, e.g. "msItem.locus". It names a markup by its key and
 * tests whether a context path holds it.
 */
public class Path {
  String path;

  public Path(String path) {
    this.path = path.trim();
  }

  public String getKey() {
    return path;
  }

  /**
   * True when the path's elements appear one after another in the dotted context, so "msItem"
   * and "msItem.locus" are both in "TEI.text.msItem.locus", but "Item" is not.
   */
  public boolean compare(String context) {
    return String.format(".%s.", context).contains(String.format(".%s.", path));
  }
}
