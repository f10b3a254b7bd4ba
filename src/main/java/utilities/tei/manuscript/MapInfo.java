/*
 * Options for one map entry, with both flags parsed from strings ignoring case: "identity" and
 * "true" set them; null arguments throw.
 */
package utilities.tei.manuscript;

public class MapInfo {
  public boolean identityMapForMissing = true;
  public String sourceEncoding;
  public boolean capitalizeFirstLetter = false;

  public MapInfo(String missing, String sourceEncoding, String capitalizeFirstLetter) {
    identityMapForMissing = missing.toLowerCase().equals("identity");
    this.sourceEncoding = sourceEncoding;
    this.capitalizeFirstLetter = capitalizeFirstLetter.toLowerCase().equals("true");
  }

}
