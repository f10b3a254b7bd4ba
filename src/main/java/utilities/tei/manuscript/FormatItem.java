package utilities.tei.manuscript;

public class FormatItem {
  boolean evaluate;   // false if to be output as is.
  boolean isAttribute;
  boolean isMacro;
  String id;          // id of macro
  String value;
  String map;

  FormatItem(boolean evaluate, String value, String map) {
    this(evaluate, value);
    this.map = map;
  }

  FormatItem(boolean evaluate, String value) {
    this.evaluate = evaluate;
    // In an evaluated value a leading '@' marks an attribute name and is stripped; literal text is
    // kept as it is. The value must be non-empty or charAt throws.
    isAttribute = evaluate && value.charAt(0) == '@';
    if (isAttribute)
      value = value.substring(1);
    this.value = value;
  }

  FormatItem(String id) {
    this.id = id;
    isMacro = true;
  }
}
