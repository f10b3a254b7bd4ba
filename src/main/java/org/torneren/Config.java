package org.torneren;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.Field;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * The program's settings, read from an XML file whose root element has one child element per
 * field, named as the field; the trimmed text of the child is the value.
 */
public class Config implements Serializable {
	private static final long serialVersionUID = 1L;

	public String textsDirectory;
	public String dataDirectory;
	public String transcoderDirectory;
	public String titusDirectory;
	public String catalogEntriesWithFacsimiles;
	public String catalogEntriesOriginal;
	public String catalogEntriesHTML;
	public String masterCatalog;
	public String imageAnnotations;
	public String imagesSitaAnnotated;
	public String imagesLayout;
	public String SLDirectory;
	public String demoDirectory;
	public String htmlDirectory;
	public String textHeadersDirectory;
	public String textHeadersHTMLDirectory;
	public String textHeadersJsonManuscriptDirectory;
	public String dictionaryHeadersDirectory;
	public String dictionaryHeadersHTMLDirectory;

	/**
	 * @param fileName - the config file; surrounding white space (such as the line end of
	 *                 config.txt) is ignored
	 */
	public Config(String fileName) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(fileName.trim()));
		for (Node n = doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() != Node.ELEMENT_NODE)
				continue;
			Field f = Config.class.getField(n.getNodeName());
			f.set(this, n.getTextContent().trim());
		}
	}
}
