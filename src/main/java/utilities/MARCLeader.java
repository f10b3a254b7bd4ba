/*
 * Describes the leader of a MARC map. It parses a value specification into format entries and
 * treats the first "value" entry as the name of its data source. Text is gathered into a buffer
 * from a named attribute or from saved element values, and is written out as a marc:leader element
 * only when something was collected.
 */
package utilities;

import java.util.ArrayList;

import org.xml.sax.Attributes;

public class MARCLeader extends MARCElement {
	ArrayList<MARCFormatInfo> format;
	String name;
	StringBuilder buffer = new StringBuilder();
	
	public MARCLeader(MARCMapInfo mi, String acsam, String value) {
		super(mi, acsam);
		format = parseValue(value);
		for (MARCFormatInfo fi : format) {
			if (fi.type.equals("value")) {
				name = fi.value;
				break;
			}
		}
	}
	
	/**
	 * Shares the source leader's format list rather than copying it; the buffer starts empty
	 * through its field initializer.
	 */
	public MARCLeader(MARCMapInfo mi, MARCLeader leader) {
		this.mi = mi;
		this.acsam = leader.acsam;
		this.format = leader.format;
		this.name = leader.name;
	}

	@Override
	public void setAttributeValues(Attributes atts) {
		// A name of the form "@id" reads attribute "id" from the current element; absent
		// attributes add nothing.
		if (name.charAt(0) == '@') {
			String att = name.substring(1);
			if (atts.getValue(att) != null)
				buffer.append(atts.getValue(att));
		}
	}

	@Override
	public void saveValue(String name, String value) {
		// "^" accepts every saved value; any other name accepts only values saved under exactly
		// that name.
		if (this.name.equals("^") || this.name.equals(name))
			buffer.append(value);
	}

	@Override
	public void clearBuffers() {
		buffer.setLength(0);
	}

	@Override
	public String format() {
		// An empty buffer yields "", which MARCMapInfo.format treats as nothing to write.
		if (buffer.length() > 0) {
			StringBuilder sb = new StringBuilder();
			sb.append("<marc:leader>");
			sb.append(MARCElement.format(format, buffer.toString()));
			sb.append("</marc:leader>\n");
			return sb.toString();
		} else {
			return "";
		}
	}
}
