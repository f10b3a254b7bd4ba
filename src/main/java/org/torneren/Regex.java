package org.torneren;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A reusable matcher: reset it with new input, then find() through the matches and read their
 * groups and offsets.
 */
public class Regex {
	private final Matcher matcher;

	public Regex(String input, String pattern) {
		matcher = Pattern.compile(pattern).matcher(input);
	}

	public void reset(String input) {
		matcher.reset(input);
	}

	public boolean find() {
		return matcher.find();
	}

	/** The text of group n of the last match (0 the whole match), null when it took no part. */
	public String getGroup(int n) {
		return matcher.group(n);
	}

	/** Where group n of the last match starts in the input. */
	public int getOffset(int n) {
		return matcher.start(n);
	}

	public static String replace(String input, String pattern, String replacement) {
		return input.replaceAll(pattern, replacement);
	}
}
