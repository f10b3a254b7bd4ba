package utilities;

//PartialInfo -- helper class for parsing the Segment
public class PartialInfo {
    String component; // name of the segment component
    String attribute; // name of the attribute within the component, or null
    PredicateInfo predicate; // predicate for the group structure, or null
    /**
     * "div@n" gives component "div" and attribute "n"; without "@" the attribute stays null.
     */
    PartialInfo(String component, PredicateInfo predicate) {
	int idx = component.indexOf("@");
	if (idx != -1) {
	    String parts[] = component.split("@");
	    this.component = parts[0];
	    this.attribute = parts[1];
	} else {
	    this.component  = component;
	}
	this.predicate = predicate;
    }

    /**
     * The attribute is not part of this text.
     */
    @Override
    public String toString() {
	StringBuilder sb = new StringBuilder();
	sb.append(component);
	if (predicate != null) {
	    sb.append(predicate.toString());
	}
	return sb.toString();
	
    }
}
