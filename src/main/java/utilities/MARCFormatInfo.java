/*
 * Pairs an item kind, "text" or "value", with its string.
 */
package utilities;

class MARCFormatInfo {
	String type;
	String value;
	
	MARCFormatInfo(String type, String value) {
		this.type = type;
		this.value = value;
	}
}
