package org.torneren;

/**
 * What RTF2 hands a control word to when its Rules name a parser for it: the word without the
 * backslash and its parameter, or null. RTF2.token holds the word as it was written; a
 * destination's parser may read the rest of its group with RTF2.readGroup.
 */
public interface RTFParser {
	void parse(RTF2 rtf, String word, Integer param) throws Exception;
}
