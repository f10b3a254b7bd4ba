/*
 * Holds one tag name with a count and a list of path strings; as a Comparator it orders instances
 * by tag name, ignoring case.
 */
package utilities.tei.manuscript;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * each {@link TagPaths} accumulates paths to a single named tag
 */
public class TagPaths implements Comparator<TagPaths> {
    String tagName;
    int count;
    ArrayList<String> paths = new ArrayList<>();

    public TagPaths () { 
    }
    
    public TagPaths (String tagName) {
        this.tagName = tagName;
    }
    
    @Override
    public int compare(TagPaths o1, TagPaths o2) {
        return o1.tagName.compareToIgnoreCase(o2.tagName);
    }
}
