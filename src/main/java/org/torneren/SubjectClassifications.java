package org.torneren;

import java.io.File;
import java.util.Hashtable;

import org.torneren.webservice.WebServices;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The subject classification of the texts: a TEI taxonomy whose category elements have an xml:id
 * and a catDesc in SLP1.
 */
public class SubjectClassifications {
	Hashtable<String,String> classifications = new Hashtable<String,String>();

	/**
	 * @param classFile - the taxonomy
	 * @param config - gives the transcoder folder
	 */
	public SubjectClassifications(File classFile, Config config) throws Exception {
		NodeList categories = TEICatalog.parse(classFile.getPath()).getElementsByTagNameNS("*", "category");
		for (int i = 0; i < categories.getLength(); i++) {
			Element category = (Element) categories.item(i);
			classifications.put(category.getAttributeNS(TEICatalog.XML_NS, "id"), WebServices.transformString(
					TEICatalog.first(category, "catDesc"), "slp1", "roman", config.transcoderDirectory));
		}
	}

	/** Category id to its label in roman. */
	public Hashtable<String,String> getClassifications() {
		return classifications;
	}
}
