package utilities;

import java.io.BufferedWriter;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/*
 * Hiearchy:
 *   MARCMapInfo (describes formatting for a document)
 *     MARCElement (describes an element --- leader, controlfield, datafield)
 *       MARCSubField (describes a subfield of a datafield)
 */
public class MARCMapInfo {
	String fragment;
	ArrayList<MARCElement> elements = new ArrayList<MARCElement>();
	
	public void saveAttributes(Attributes atts) {
		for (MARCElement me : elements) {
			me.setAttributeValues(atts);
		}
	}
	
	public void saveValue(String currentPath, String name, String value) {
		// Bracketed parts are removed before comparing, e.g. fragment "rec[2].item" and name
		// "title" give "rec.item.title".
		if (currentPath.equals(normalize(String.format("%s.%s", fragment, name)))) {
			for (MARCElement me : elements)
				me.saveValue(name, value);
		}
	}
	
	private String normalize(String s) {
		s = s.replaceAll("\\[.*?\\]", "");
		return s;
	}
	
	public void clearBuffers() {
		for(MARCElement me : elements)
			me.clearBuffers();
	}
	
	public void format(BufferedWriter bw) throws SAXException {
		try {
			for (MARCElement me : elements) {
				String s = me.format();
				if (s.length() > 0) {
					bw.write(s);
					bw.write("\n");
				}
			}
			// Buffers are cleared after writing so the next record starts empty; a write failure
			// skips the clear and ends the parse.
			this.clearBuffers();
		} catch (Exception ex) {
			System.out.format("In MARCMapInfo: %s\n", ex.getMessage());
			throw new SAXException(ex);
		}
	}
}
