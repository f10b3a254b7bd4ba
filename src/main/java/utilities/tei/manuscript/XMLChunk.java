package utilities.tei.manuscript;

/**
 * The copied markup of an element that another element refers to in place, with the language in
 * force there and its dotted path.
 */
public class XMLChunk {
  String xml;
  String lang;
  String path;

  public XMLChunk(String xml, String lang, String path) {
    this.xml = xml;
    this.lang = lang;
    this.path = path;
  }
}
