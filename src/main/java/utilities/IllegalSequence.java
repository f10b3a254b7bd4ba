/*
 * Holds a warning with an ordered list of elements, each having a cardinality string, a name and
 * its attributes.
 */
package utilities;

import java.util.ArrayList;

public class IllegalSequence {
	String warning;
	ArrayList<ElementInfo> elements = new ArrayList<ElementInfo>();
	ElementInfo workingElement;
	
	public IllegalSequence(String warning) {
		this.warning = warning;
	}
	
	public void addElement(String card, String name) {
		workingElement = new ElementInfo(card, name);
		elements.add(workingElement);
	}
	
	/**
	 * Attaches to the most recently added element; before any addElement call, workingElement is
	 * null.
	 */
	public void addAttribute(String name, String value) {
		workingElement.attributes.add(new AttributeInfo(name,value));
	}
	
	class ElementInfo {
		String card;
		String name;
		ArrayList<AttributeInfo> attributes = new ArrayList<AttributeInfo>();
		ElementInfo(String card, String name) {
			this.card = card;
			this.name = name;
		}
	}
	
	class AttributeInfo {
		String name;
		String value;
		AttributeInfo(String name, String value) {
			this.name = name;
			this.value = value;
		}
	}
}
