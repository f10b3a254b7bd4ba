package org.torneren.catalogs;

import java.util.ArrayList;
import java.util.Hashtable;

import org.torneren.StackEntry;

/**
 * A format of a bibliography layout: template has one %s for the element's text. A subordinate
 * format's result goes into the parent element's text. test, "att=value" or null, is what the
 * element must carry for the format to apply.
 */
public class FormatInfo {
	public boolean subordinate;
	private String template;
	private String test;

	public FormatInfo(String template, String test, boolean subordinate) {
		this.template = template;
		this.test = test;
		this.subordinate = subordinate;
	}

	/** True when there is no test or the current element, last on pathStack, has the attribute value. */
	public boolean testConditions(ArrayList<StackEntry> pathStack) {
		if (test == null)
			return true;
		String[] av = test.split("=", 2);
		Hashtable<String,String> atts = pathStack.get(pathStack.size() - 1).atthash;
		return atts != null && av[1].equals(atts.get(av[0]));
	}

	public String format(String value) {
		return String.format(template, value);
	}
}
