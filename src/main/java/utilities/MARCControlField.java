/*
 * Produces one MARC controlfield from collected text. The first "value" item of the parsed spec
 * names the source: "^" takes every text, "@att" takes that attribute, and any other name takes
 * only text saved under that name. format wraps the buffered text in the spec's pattern, or
 * returns "" when nothing was collected.
 */
package utilities;

import java.util.ArrayList;

import org.xml.sax.Attributes;

public class MARCControlField extends MARCElement {
	String tag;
	ArrayList<MARCFormatInfo> format;
	String name;
	
	StringBuilder buffer = new StringBuilder();
	
	MARCControlField(MARCMapInfo mi, String acsam, String tag, String value) {
		super(mi, acsam);
		this.tag = tag;
		format = MARCElement.parseValue(value);
		for (MARCFormatInfo fi : format) {
			if (fi.type.equals("value")) {
				name = fi.value;
				break;
			}
		}
	}
	
	/**
	 * Shares cf's parsed format list but starts with its own empty buffer and is bound to the
	 * given map info.
	 */
	MARCControlField(MARCMapInfo mi, MARCControlField cf) {
		this.mi = mi;
		this.acsam = cf.acsam;
		this.tag = cf.tag;
		this.format = cf.format;
		this.name = cf.name;
	}

	@Override
	public void setAttributeValues(Attributes atts) {
		if (name.charAt(0) == '@') {
			String att = name.substring(1);
			if (atts.getValue(att) != null)
				buffer.append(atts.getValue(att));
		}
	}
	
	@Override
	public void saveValue(String name, String value) {
		if (this.name.equals("^") || this.name.equals(name))
			buffer.append(value);
	}

	@Override
	public void clearBuffers() {
		buffer.setLength(0);
	}

	@Override
	public String format() {
		if (buffer.length() > 0) {
			StringBuilder sb = new StringBuilder();
			sb.append(String.format("<marc:controlfield tag='%s'>",tag));
			sb.append(MARCElement.format(format, buffer.toString()));
			sb.append("</marc:controlfield>");
			return sb.toString();
		}
		else
			return "";
	}
}
