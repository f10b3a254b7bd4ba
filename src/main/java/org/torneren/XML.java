package org.torneren;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;

/** DOM helpers. */
public class XML {

	private XML() {
	}

	/**
	 * The node reached from node by a relative path, null when there is none. The path is an
	 * XPath expression; a plain path of dotted steps ("msIdentifier.idno") is read as one too.
	 * The third argument is not used.
	 */
	public static Node getRelativeNode(Node node, String path, String[] unused) throws Exception {
		if (path.indexOf('/') < 0 && path.indexOf('@') < 0 && path.indexOf('[') < 0 && !path.equals("."))
			path = path.replace('.', '/');
		return (Node) XPathFactory.newInstance().newXPath().evaluate(path, node, XPathConstants.NODE);
	}
}
