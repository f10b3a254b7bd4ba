/*
 * Base for MARC fields, with no-op hooks that subclasses override, plus static helpers. parseValue
 * turns a spec into literal "text" and placeholder "value" items, and format rebuilds output from
 * those items.
 */
package utilities;

import java.util.ArrayList;

import org.torneren.Regex;
import org.xml.sax.Attributes;

public class MARCElement {
	protected MARCMapInfo mi;
	protected String acsam;
	
	static Regex re = new Regex("", "\\((.*?)\\)([^(]+)?");

	public MARCElement() {
		
	}

	public MARCElement(MARCMapInfo mi, String acsam) {
		this.mi = mi;
		this.acsam = acsam;
	}

	public void setAttributeValues(Attributes atts) {
	}
	
	public void clearBuffers() {
	}

	public void saveValue(String name, String value) {
	}
	
	/**
	 * For "(a)b(c)" this yields text a, value b, then text c. Characters before the first
	 * parenthesis are not captured. A spec without parentheses becomes a single value item.
	 */
	static ArrayList<MARCFormatInfo> parseValue(String value) {
		ArrayList<MARCFormatInfo> format = new ArrayList<MARCFormatInfo>();
		if (value.indexOf("(") != -1) {
			re.reset(value);
			while (re.find()) {
				// get the string between the parentheses
				format.add(new MARCFormatInfo("text", re.getGroup(1)));
				if (re.getGroup(2) != null)
					format.add(new MARCFormatInfo("value",re.getGroup(2)));
			}
		}
		else
			format.add(new MARCFormatInfo("value", value));

		return format;
	}

	/**
	 * A value item is replaced by the whole value, not its own string: items text "[", value, text
	 * "]" with "abc" give "[abc]". An empty value yields null.
	 */
	static String format(ArrayList<MARCFormatInfo> format, String value) {
		StringBuilder sb = new StringBuilder();
		for (MARCFormatInfo item : format) {
			if (item.type.equals("text"))
				sb.append(item.value);
			else if (value.length() > 0)
				sb.append(value);
			else {
				// required field is missing - don't generate anything
				return null;
			}
		}
		
		return sb.toString();
	}
	
	public String format() {
		return toString();
	}
}
