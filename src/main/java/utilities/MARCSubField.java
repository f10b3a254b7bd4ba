/*
 * Describes one MARC subfield: its code, a parsed format list, and a buffer that is written as a
 * marc:subfield element only when text has been collected.
 */
package utilities;

import java.util.ArrayList;

public class MARCSubField {
	String base;
	String acsam;
	String code;
	ArrayList<MARCFormatInfo> format = new ArrayList<MARCFormatInfo>();
	String name;
	StringBuilder buffer = new StringBuilder();
	
	public MARCSubField(String base, String acsam, String code, String value) {
		this.base = base;
		this.acsam = acsam;
		this.code = code;
		format = MARCElement.parseValue(value);
		// The name comes from the first "value" entry and stays null when there is none.
		for (MARCFormatInfo fi : format) {
			if (fi.type.equals("value")) {
				name = fi.value;
				break;
			}
		}
	}
	
	/**
	 * This copy leaves acsam and name null, shares the format list with sf, and starts with an
	 * empty buffer.
	 */
	public MARCSubField(String base, MARCSubField sf) {
		this.base = base;
		this.code = sf.code;
		this.format = sf.format;
	}
	
	public String format() {
		if (buffer.length() > 0) {
			StringBuilder sb = new StringBuilder();
			sb.append(String.format("<marc:subfield code='%s'>", code));
			// Buffered text is trimmed before formatting, so surrounding whitespace from several
			// saved pieces is dropped.
			sb.append(MARCElement.format(format, buffer.toString().trim()));
			sb.append("</marc:subfield>");
			return sb.toString();
		} else {
			return "";
		}
	}
}
