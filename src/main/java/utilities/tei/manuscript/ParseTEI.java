package utilities.tei.manuscript;

import java.io.BufferedWriter;
import java.io.File;

/**
 * The base of the TEI catalog readers. It holds the settings the run shares and the name of one
 * catalog entry.
 */
public class ParseTEI {
  /**
   * Opened by the run before the entries are read and closed after them. Each line names the
   * entry and what was wrong in it.
   */
  public static BufferedWriter sivaErrorReport;
  /**
   * The encoding that transcoded text is written in.
   */
  public static String target = "roman";

  String teiFile;
  /**
   * The file name, e.g. "penn0351.xml", as References keys the ids of the entry.
   */
  String shortname;

  public ParseTEI(String teiFile) {
    this.teiFile = teiFile;
    shortname = new File(teiFile).getName();
  }

  void report(String message) throws Exception {
    sivaErrorReport.write(String.format("%s: %s\n", shortname, message));
  }
}
