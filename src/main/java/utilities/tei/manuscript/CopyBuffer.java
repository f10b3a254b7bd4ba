/*
 * Pairs a key and a path with a text buffer that starts empty.
 */
package utilities.tei.manuscript;

public class CopyBuffer {
  public String key;
  public String path;
  public StringBuilder buffer = new StringBuilder();

  public CopyBuffer(String key, String path) {
    this.key = key;
    this.path = path;
  }
}
