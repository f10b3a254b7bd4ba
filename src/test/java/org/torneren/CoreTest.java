/*
 * Checks four parts of the core library through what they return: Config reading a settings file
 * named in a text file, Regex groups and offsets over repeated finds, the SAXParserAdapter path
 * stack, and IOAssistance reading a file exactly as stored. Each test writes its own inputs into
 * the working folder first.
 */
package org.torneren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.xml.sax.helpers.AttributesImpl;

class CoreTest {

	/**
	 * Writes text as UTF-8 under the given name, replacing any earlier file, and returns the name
	 * so the call can be passed straight to a reader.
	 */
	private static String write(String name, String text) throws Exception {
		Files.write(new File(name).toPath(), text.getBytes(StandardCharsets.UTF_8));
		return name;
	}

	@Test
	void configReadsEachFieldAndTheNameFromConfigTxtWithItsLineEnd() throws Exception {
		write("core-config.xml", "<config>\n  <textsDirectory> data/texts/ </textsDirectory>\n"
				+ "  <transcoderDirectory>transcoders</transcoderDirectory>\n</config>\n");
		// The name ends in CRLF, and the expected values show that Config strips that line end and
		// the spaces around " data/texts/ "; a field absent from the XML stays null.
		write("core-config.txt", "core-config.xml\r\n");
		Config config = new Config(IOAssistance.readEntireFile("core-config.txt"));
		assertEquals("data/texts/", config.textsDirectory);
		assertEquals("transcoders", config.transcoderDirectory);
		assertNull(config.dataDirectory);
	}

	@Test
	void regexGivesGroupsOffsetsAndNullForAGroupThatTookNoPart() {
		Regex re = new Regex("", "(\\d)\\.(\\d)(x)?");
		re.reset("a1.2 b3.4x");
		assertTrue(re.find());
		assertEquals("1.2", re.getGroup(0));
		// Offsets are character positions in the input: group 2 of the first match is the "2" at
		// index 3 of "a1.2 b3.4x".
		assertEquals(3, re.getOffset(2));
		assertNull(re.getGroup(3));
		assertTrue(re.find());
		assertEquals("x", re.getGroup(3));
		// The second match begins at "3.4x", index 6, and there the optional group takes the "x".
		assertEquals(6, re.getOffset(0));
		assertFalse(re.find());
		assertEquals("ax.rtf", Regex.replace("a.rtf", "\\.rtf$", "x.rtf"));
	}

	@Test
	void adapterPathFollowsPushAndPopAndCopiesAttributes() {
		SAXParserAdapter adapter = new SAXParserAdapter();
		AttributesImpl atts = new AttributesImpl();
		atts.addAttribute("", "", "xml:lang", "CDATA", "sa");
		adapter.push("TEI", new AttributesImpl());
		adapter.push("text", atts, 7);
		atts.clear();
		adapter.push("bibl", atts);
		assertEquals("TEI.text.bibl", adapter.buildPath());
		// The attributes were cleared after the push, yet the entry still holds "sa", so push
		// keeps its own copy.
		assertEquals("sa", adapter.pathStack.get(1).atthash.get("xml:lang"));
		assertEquals(7, adapter.pathStack.get(1).lineNumber);
		// An empty attribute set leaves atthash null rather than an empty table.
		assertNull(adapter.pathStack.get(0).atthash);
		assertEquals("bibl", adapter.pop().qName);
		assertEquals("TEI.text", adapter.buildPath());
		adapter.pop();
		adapter.pop();
		// Popping an empty stack gives null instead of throwing.
		assertNull(adapter.pop());
	}

	@Test
	void readEntireFileKeepsCarriageReturnsSoOffsetsStayExact() throws Exception {
		write("core-lines.txt", "a\r\nबि\rc");
		String text = IOAssistance.readEntireFile("core-lines.txt");
		assertEquals("a\r\nबि\rc", text);
		// With \r\n and \r both kept and "बि" taking two chars, 'c' sits at index 6: a, \r, \n, ब,
		// ि, \r, c.
		assertEquals(6, text.indexOf('c'));
		assertEquals("", IOAssistance.readEntireFile(write("core-empty.txt", "")));
	}
}
