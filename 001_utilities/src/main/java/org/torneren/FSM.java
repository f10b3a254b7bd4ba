package org.torneren;

/** A finite-state transcoder from one encoding to another. */
public class FSM {

	/**
	 * The transcoder files for a transform, relative to the transcoder folder: the direct machine
	 * first, then the two machines of a chain through SLP1 (left out when either end is SLP1).
	 */
	public static String[] createFileNames(String prefix, String sourceEncoding, String targetEncoding) {
		String s = sourceEncoding.toLowerCase(), t = targetEncoding.toLowerCase();
		if (s.equals(t))
			return new String[0];
		if (s.equals("slp1") || t.equals("slp1"))
			return new String[] { prefix + s + "_" + t + ".xml" };
		return new String[] { prefix + s + "_" + t + ".xml", prefix + s + "_slp1.xml", prefix + "slp1_" + t + ".xml" };
	}
}
