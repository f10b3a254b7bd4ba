package org.torneren;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The font table and the font words. Each font of the table is recorded in RTF2 by number; a font
 * whose text is transcoded is written back as the Unicode font of its transcoding. \fN selects a
 * font and \deffN the default font; \af, \adeff and \dn are copied.
 */
public class FonttblParser implements RTFParser {
	/** A font entry: its number, then the rest up to the ';' that ends its name. */
	static final Pattern ENTRY = Pattern.compile("\\\\f(\\d+)([^;]*);");

	public void parse(RTF2 rtf, String word, Integer param) throws Exception {
		if (word.equals("fonttbl")) {
			StringBuilder sb = new StringBuilder(rtf.token);
			Matcher m = ENTRY.matcher(rtf.readGroup());
			while (m.find()) {
				// the name is the entry's text without its groups and control words
				String name = m.group(2).replaceAll("\\{[^{}]*\\}|\\\\'[0-9a-fA-F]{2}|\\\\[a-zA-Z]+-?\\d* ?", "").trim();
				if (rtf.addFont(Integer.parseInt(m.group(1)), name))
					m.appendReplacement(sb, Matcher.quoteReplacement(String.format("\\f%s\\fnil\\fcharset0 %s;", m.group(1), rtf.unicodeFont)));
				else
					m.appendReplacement(sb, "$0");
			}
			m.appendTail(sb);
			rtf.write(sb.toString());
			return;
		}
		if (word.equals("f"))
			rtf.setFont(param);
		else if (word.equals("deff"))
			rtf.setFont(rtf.defaultFont = param);
		rtf.write(rtf.token);
	}
}
