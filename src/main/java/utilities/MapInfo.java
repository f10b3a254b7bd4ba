/*
 * From and to values taken from one map element of a field.
 */
package utilities;

public class MapInfo {
	public String from;
	public String to;
	public MapInfo(String from,String to) {
		this.from=from;
		this.to=to;
	}
}
