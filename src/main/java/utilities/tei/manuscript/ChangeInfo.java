/*
 * Groups a person, a date string and a comment, all set by the one constructor.
 */
package utilities.tei.manuscript;

public class ChangeInfo {
  String person;
  String date;
  String comment;

  public ChangeInfo(String person, String date, String comment) {
    this.person = person;
    this.date = date;
    this.comment = comment;
  }
}
