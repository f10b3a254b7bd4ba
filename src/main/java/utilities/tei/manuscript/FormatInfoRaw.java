/*
 * Unparsed format text plus an optional test string, both read by FormatInfo's constructor.
 */
package utilities.tei.manuscript;

public class FormatInfoRaw {
  String test;
  String buffer;

  FormatInfoRaw() {
  }

  FormatInfoRaw(String test, String buffer) {
    this.test = test;
    this.buffer = buffer;
  }
}
