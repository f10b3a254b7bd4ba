/*
 * Single-method callback that takes a name to process.
 */
package utilities.tei.manuscript;

public interface ElementHandler {
  public void process(String name);
}
