package org.torneren;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A text linked to its manuscript images: its lines, each with one annotation per manuscript, and
 * the manuscripts in the same order as those annotations.
 */
public class TextStructure implements Serializable {
	private static final long serialVersionUID = 1L;

	public ArrayList<LineInfo> lineInfo = new ArrayList<LineInfo>();
	public ArrayList<ManuscriptInfo> manuscriptDirectories = new ArrayList<ManuscriptInfo>();
	/** Per manuscript, its images in the order the lines first use them. */
	transient ArrayList<ArrayList<String>> images;

	/**
	 * Lists each manuscript's images, named as their annotation files without ".xml". The folder
	 * and name of the text's JSON file are not needed for it.
	 */
	public void createImageIndices(String directory, String textName) {
		images = new ArrayList<ArrayList<String>>();
		for (int m = 0; m < manuscriptDirectories.size(); m++) {
			ArrayList<String> list = new ArrayList<String>();
			for (LineInfo li : lineInfo) {
				Annotation a = annotation(li, m);
				if (a != null && !list.contains(imageName(a)))
					list.add(imageName(a));
			}
			images.add(list);
		}
	}

	/**
	 * JSON members, ASCII only and without braces: "manuscripts", each with its directory, the
	 * prefixes of its image files and its images; and "links", per line and manuscript null or
	 * [image index, x1, y1, x2, y2].
	 */
	public String toString() {
		if (images == null)
			createImageIndices(null, null);
		StringBuilder sb = new StringBuilder("\"manuscripts\":[");
		for (int m = 0; m < manuscriptDirectories.size(); m++) {
			ManuscriptInfo mi = manuscriptDirectories.get(m);
			sb.append(m == 0 ? "" : ",").append("{\"directory\":").append(quote(mi.directoryName));
			sb.append(",\"prefixes\":").append(array(mi.prefixes == null ? new ArrayList<String>() : mi.prefixes));
			sb.append(",\"images\":").append(array(images.get(m))).append("}");
		}
		sb.append("],\n\"links\":[");
		for (int i = 0; i < lineInfo.size(); i++) {
			sb.append(i == 0 ? "[" : ",\n[");
			for (int m = 0; m < manuscriptDirectories.size(); m++) {
				Annotation a = annotation(lineInfo.get(i), m);
				sb.append(m == 0 ? "" : ",");
				if (a == null)
					sb.append("null");
				else
					sb.append(String.format("[%d,%d,%d,%d,%d]", images.get(m).indexOf(imageName(a)), a.x1, a.y1, a.x2, a.y2));
			}
			sb.append("]");
		}
		return sb.append("]").toString();
	}

	/** The line's annotation for manuscript m, or null if it has none with an image. */
	private static Annotation annotation(LineInfo li, int m) {
		Annotation a = m < li.annotations.size() ? li.annotations.get(m) : null;
		return a == null || a.image == null ? null : a;
	}

	private static String imageName(Annotation a) {
		return a.image.replaceAll("\\.xml$", "");
	}

	private static String array(ArrayList<String> list) {
		StringBuilder sb = new StringBuilder("[");
		for (String s : list)
			sb.append(sb.length() == 1 ? "" : ",").append(quote(s));
		return sb.append("]").toString();
	}

	/** A JSON string, with every character outside printable ASCII as \\uXXXX. */
	private static String quote(String s) {
		if (s == null)
			return "null";
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray())
			sb.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 || c > 0x7E ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		return sb.append("\"").toString();
	}
}
