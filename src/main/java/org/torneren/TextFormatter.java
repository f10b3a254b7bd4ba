package org.torneren;

import java.io.File;
import java.util.ArrayList;

/** Character escapes and image-name helpers. */
public class TextFormatter {
	/** Image names of up to this many characters are completed with the manuscript's prefixes. */
	static final int MAX_SUFFIX_LENGTH = 6;

	private TextFormatter() {
	}

	/** Each character above 0x7F as \\uxxxx, ASCII unchanged. */
	public static String charToSlashU(String s) {
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray())
			sb.append(charToSlashU(c));
		return sb.toString();
	}

	public static String charToSlashU(char c) {
		return c > 0x7F ? String.format("\\u%04x", (int) c) : String.valueOf(c);
	}

	/** Each code point above 0x7F as &#xHHHH;, ASCII unchanged. */
	public static String charToEntity(String s) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i += Character.charCount(s.codePointAt(i))) {
			int cp = s.codePointAt(i);
			if (cp > 0x7F)
				sb.append(String.format("&#x%04X;", cp));
			else
				sb.appendCodePoint(cp);
		}
		return sb.toString();
	}

	/** Each \\u followed by four hex digits as &#xHHHH;. */
	public static String slashUToEntity(String s) {
		return s.replaceAll("\\\\u([0-9A-Fa-f]{4})", "&#x$1;");
	}

	public static String toHexString(char c) {
		return String.format(c > 0xFF ? "%04X" : "%02X", (int) c);
	}

	/**
	 * Every existing image under imagesDir + manuscriptDir that the annotation's image name
	 * denotes. A short name is completed with each prefix in turn; a longer one is complete.
	 */
	public static ArrayList<String> completeNames(String imagesDir, String manuscriptDir, String image,
			ArrayList<String> prefixes) {
		ArrayList<String> names = new ArrayList<String>();
		String name = image.replaceAll("\\.xml$", "").replaceAll("\\.jpg$", "");
		String folder = imagesDir + manuscriptDir + "/";
		if (name.length() > MAX_SUFFIX_LENGTH) {
			if (new File(folder + name + ".jpg").exists())
				names.add(name);
		} else if (prefixes != null) {
			for (String prefix : prefixes)
				if (new File(folder + prefix + name + ".jpg").exists())
					names.add(prefix + name);
		}
		return names;
	}
}
