package org.torneren;

/** Copies a destination group (\colortbl, \themedata, ...) as it is: nothing in it is transcoded. */
public class PassThroughParser implements RTFParser {
	public void parse(RTF2 rtf, String word, Integer param) throws Exception {
		rtf.write(rtf.token + rtf.readGroup());
	}
}
