package org.torneren;

import java.util.Comparator;
import java.util.Hashtable;

import org.torneren.webservice.WebServices;

/**
 * Orders romanised Sanskrit, the output of a transform such as "*:slp1->roman", in Sanskrit
 * alphabetical order: each string is transcoded back to SLP1, whose letters are ranked in that
 * order, case and the {} capital marks aside. Without a transcoder it orders plain strings.
 */
public class TextSorter implements Comparator<String> {
	static final String ORDER = "aAiIuUfFxXeEoOMHkKgGNcCjJYwWqQRtTdDnpPbBmyrlvSzsh";
	String inverse;
	String transcoderDirectory;
	Hashtable<String, String> keys = new Hashtable<String, String>();

	public TextSorter(String transformSpec, String transcoderDirectory) {
		String spec = transformSpec.substring(transformSpec.indexOf(':') + 1);
		String[] ends = spec.split("->");
		inverse = ends[ends.length - 1] + "->" + ends[0];
		this.transcoderDirectory = transcoderDirectory;
	}

	/** The SLP1 form of s, without {} marks; s itself when it cannot be transcoded. */
	String key(String s) {
		String key = keys.get(s);
		if (key == null) {
			try {
				key = WebServices.transformString(s, inverse, transcoderDirectory).replace("{", "").replace("}", "");
			} catch (Exception ex) {
				key = s;
			}
			keys.put(s, key);
		}
		return key;
	}

	public int compare(String a, String b) {
		String ka = key(a), kb = key(b);
		for (int i = 0; i < ka.length() && i < kb.length(); i++) {
			int d = rank(ka.charAt(i)) - rank(kb.charAt(i));
			if (d != 0)
				return d;
		}
		if (ka.length() != kb.length())
			return ka.length() - kb.length();
		return a.compareTo(b);
	}

	/** The place of c in the alphabet; characters outside it come after, by code point. */
	static int rank(char c) {
		int r = ORDER.indexOf(c);
		return r >= 0 ? r : ORDER.length() + c;
	}
}
