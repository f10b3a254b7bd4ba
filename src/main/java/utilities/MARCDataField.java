/*
 * Produces one MARC datafield with a tag, two indicators and subfields. Each subfield collects
 * text by its name: "^" takes every text, "@att" takes that attribute, and any other name takes
 * only matching text. format emits the field with one tab-indented line per subfield.
 */
package utilities;

import java.util.ArrayList;

import org.xml.sax.Attributes;

public class MARCDataField extends MARCElement {
	String tag;
	String ind1;
	String ind2;
	ArrayList<MARCSubField> subfields = new ArrayList<MARCSubField>();
	

	/**
	 * For example tag 245, ind1 1, ind2 0 gives "245.1.0".
	 */
	public static String buildKey(String tag, String ind1, String ind2) {
		return String.format("%s.%s.%s", tag, ind1, ind2);
	}
	
	public MARCDataField(MARCMapInfo mi, String acsam, String tag, String ind1, String ind2) {
		super(mi, acsam);
		this.tag = tag;
		this.ind1 = ind1;
		this.ind2 = ind2;
	}
	
	/**
	 * Subfields are copied one by one with the map's fragment, so the copy does not share subfield
	 * buffers.
	 */
	public MARCDataField(MARCMapInfo mi, MARCDataField df) {
		this.mi = mi;
		this.acsam = df.acsam;		
		this.tag = df.tag;
		this.ind1 = df.ind1;
		this.ind2 = df.ind2;
		for (MARCSubField sf : df.subfields) {
			subfields.add(new MARCSubField(mi.fragment, sf));
		}
	}

	@Override
	public void setAttributeValues(Attributes atts) {
		for (MARCSubField sf : subfields) {
			if (sf.name.charAt(0) == '@') {
				String att = sf.name.substring(1);
				if (atts.getValue(att) != null)
					sf.buffer.append(atts.getValue(att));
			}
		}
	}
	
	@Override
	public void saveValue(String name, String value) {
		for (MARCSubField sf : subfields) {
			if (sf.name.equals("^") || sf.name.equals(name))
				sf.buffer.append(value);			
		}
	}
	
	@Override
	public void clearBuffers() {
		for (MARCSubField sf : subfields) {
			sf.buffer.setLength(0);
		}
	}

	@Override
	public String format() {
		StringBuilder sb = new StringBuilder();
		sb.append(String.format("<marc:datafield tag='%s' ind1='%s' ind2='%s'>\n", tag, ind1, ind2));
		int len = sb.length();
		for (MARCSubField sf : subfields)
			sb.append(String.format("\t%s\n", sf.format()));
		// Each subfield adds at least a tab and a newline, so the length is unchanged only when
		// there are no subfields.
		if (sb.length() == len)
			return "";
		sb.append("</marc:datafield>");
		
		return sb.toString();
	}

}
