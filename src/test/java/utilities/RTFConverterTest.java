package utilities;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.torneren.FSM;
import org.torneren.RTF2;

class RTFConverterTest {

	@Test
	void madhushreeRunsAreTranscodedAndExtractedTheRestCopied() throws Exception {
		TestFiles.write("rtf-transcoders/madhushree_deva.xml", "<fsm><state name=\"I\"><t in=\"k\" out=\"\u0915\"/>"
				+ "<t in=\"&#xE9;\" out=\"\u093F\"/><t in=\"&#10;\" out=\"&#10;\"/></state></fsm>");
		TestFiles.write("rtf-transcoders/jaipur_deva.xml", "<fsm><state name=\"I\"/></fsm>");
		TestFiles.write("rtf-transcoders/manjushreecsx_roman.xml", "<fsm><state name=\"I\"/></fsm>");
		// Madhushree is the default font, so the destinations' text must be copied, not transcoded
		String head = "{\\rtf1\\mac\\deff1{\\fonttbl{\\f0\\froman Times;}{\\f1\\fnil\\fcharset77 Madhushree;}}"
				+ "{\\colortbl;\\red0\\green0\\blue0;}{\\*\\generator Kk;}\n";
		TestFiles.write("rtf-test/a.rtf", (head + "\\pard\\plain k\\'e9k\\'e9x{\\f0 Title k}\\par\n}").getBytes("ISO-8859-1"));

		new RTFConverter("rtf-transcoders").convertPatrickFiles(new String[] { "rtf-test/a.rtf" });

		assertEquals(head.replace("\\fcharset77 Madhushree", "\\fcharset0 Arial Unicode MS")
				+ "\\pard\\plain \\u2325 ?\\u2367 ?\\u2325 ?\\u2367 ?x{\\f0 Title k}\\par\n}", TestFiles.read("rtf-test/ax.rtf"));
		assertArrayEquals("k\u00E9k\u00E9x\n".getBytes("ISO-8859-1"), Files.readAllBytes(new File("rtf-test/ax.raw").toPath()));
		assertEquals("\u0915\u093F\u0915\u093Fx\n", TestFiles.read("rtf-test/ax.uni"));
		assertFalse(new File("rtf-test/ax.uni_1").exists());
		String log = TestFiles.read("rtf-test/ax.rtf.log");
		assertTrue(log.contains("font 0: Times\nfont 1: Madhushree, transcoded\n"), log);
		assertTrue(log.contains("madhushree: k\\u00e9k\\u00e9x -> \u0915\u093F\u0915\u093Fx\n1 not transcoded\n"), log);
		// the unknown x: once in the conversion, once more when verify transcodes the .raw file
		assertEquals(2, RTF2.fsmh.get("madhushree->deva")[0].getMissing().get('x'));
		assertTrue(FSM.unknownChars.containsKey("x"));
		assertEquals("a.rtf, madhushree: 1 not transcoded in k\\u00e9k\\u00e9x\na.rtf: 1 errors\n", TestFiles.read("transcodeErrors.txt"));
	}
}
