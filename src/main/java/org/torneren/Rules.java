package org.torneren;

import java.util.Hashtable;

/** RTF control words, without the backslash, and the parsers RTF2 hands them to. */
public class Rules {
	Hashtable<String, RTFParser> parsers = new Hashtable<String, RTFParser>();

	public void add(String controlWord, RTFParser parser) {
		parsers.put(controlWord, parser);
	}

	RTFParser get(String controlWord) {
		return parsers.get(controlWord);
	}
}
