/*
 * Holds one field's settings as read by the definition parser: label, options, keyword and stop
 * lists, ranges, maps, source paths and group names. addPath reuses an existing PathInfo when the
 * path string and predicates match.
 */
package utilities;

import java.util.ArrayList;

public class LabelInfo {
	String label;
	ArrayList<Integer> selectNumbers=new ArrayList<Integer>();
	boolean hasMissing;
	boolean showMissing;
	String lang;
	boolean transcoded;
	boolean searchable;
	boolean exactKeywordMatch;
	String[] keywords;
	boolean exactStopListMatch;
	String[] stopList;
	ArrayList<RangeInfo> ranges;
	ArrayList<MapInfo> maps;
	ArrayList<PathInfo> paths = new ArrayList<PathInfo>();
	ArrayList<ValueInfo> combinedValues;
	ArrayList<String> groups = new ArrayList<String>();

	/**
	 * Returns an existing entry whose path and predicates match ppi. Otherwise it builds a
	 * PathInfo for this field, copies the predicates and attribute adjustments from ppi, and
	 * appends it.
	 */
	public PathInfo addPath(String path, PathInfo ppi) throws Exception {
		// Check that the path isn't already in paths
		for (PathInfo pi : paths) {
			if (pi.path.equals(path) && pi.predicatesAreSameAs(ppi)) {
				// Yes. Return it
				return pi;
			}
		}
		PathInfo pi = null;
		try {
			pi = new PathInfo(path,this);
		} catch (Exception ex) {
			throw new Exception(ex.getMessage());
		}
		pi.addPredicates(ppi);
		pi.fixupAttribute(ppi);
		paths.add(pi);
		return pi;
	}
}
