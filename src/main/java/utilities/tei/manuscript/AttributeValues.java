/*
 * Holds a name, a count starting at zero and a string-keyed value table, and compares instances by
 * name ignoring case.
 */
package utilities.tei.manuscript;

import java.util.Comparator;
import java.util.Hashtable;

import utilities.ValueInfo;

public class AttributeValues implements Comparator<AttributeValues> {
  String name;
  int count = 0;
  Hashtable<String, ValueInfo> values = new Hashtable<String, ValueInfo>();

  public AttributeValues() {
  }

  public AttributeValues(String name) {
    this.name = name;
  }

  // sort ascending
  public int compare(AttributeValues o1, AttributeValues o2) {
    // A null name on o1 throws NullPointerException.
    return o1.name.compareToIgnoreCase(o2.name);
  }
}
