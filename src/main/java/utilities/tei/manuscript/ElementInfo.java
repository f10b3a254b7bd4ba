/*
 * Wraps a single StringBuilder that starts empty.
 */
package utilities.tei.manuscript;

public class ElementInfo {
  StringBuilder buffer = new StringBuilder();
}
