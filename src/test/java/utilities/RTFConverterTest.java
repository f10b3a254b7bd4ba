/*
 * Runs RTFConverter on a small Mac RTF whose default font is Madhushree, with one run in Times and
 * one in ManjushreeCSX. It then checks the rewritten RTF, the raw and Unicode side files, the log
 * and the error list. A second test checks that verify loads its machine from the folder passed
 * in.
 */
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
	void manjushreeRunsBecomeRomanMadhushreeCodesPassThroughTheRestIsCopied() throws Exception {
		// Madhushree is the default font, so the destinations' text must be copied, not transcoded
		String head = "{\\rtf1\\mac\\deff1{\\fonttbl{\\f0\\froman Times;}{\\f1\\fnil\\fcharset77 Madhushree;}"
				+ "{\\f2\\fnil ManjushreeCSX;}}{\\colortbl;\\red0\\green0\\blue0;}{\\*\\generator Kk;}\n";
		TestFiles.write("rtf-test/a.rtf", (head + "\\pard\\plain k\\'e9{\\f0 Title s\\'e0dhana}"
				+ "{\\f2 s\\'e0dhana \\'f7\\'e7\\'fc\\'fe}\\par\n}").getBytes("ISO-8859-1"));

		new RTFConverter(new File(TestFiles.settingsFolder(), "transcoders").getPath())
				.convertPatrickFiles(new String[] { "rtf-test/a.rtf" });

		assertEquals(head.replace("\\fcharset77 Madhushree", "\\fcharset0 Arial Unicode MS")
				.replace("\\fnil ManjushreeCSX", "\\fnil\\fcharset0 Arial Unicode MS")
				+ "\\pard\\plain k\\u233 ?{\\f0 Title s\\'e0dhana}{\\f2 s\\u257 ?dhana \\u347 ?\\u7771 ?\\u7747 ?\\u7717 ?}\\par\n}",
				TestFiles.read("rtf-test/ax.rtf"));
		// The .raw file holds the original bytes of the transcoded runs only; the Times title is
		// not in it.
		assertArrayEquals("k\u00E9\ns\u00E0dhana \u00F7\u00E7\u00FC\u00FE\n".getBytes("ISO-8859-1"),
				Files.readAllBytes(new File("rtf-test/ax.raw").toPath()));
		assertEquals("k\u00E9\ns\u0101dhana \u015B\u1E5B\u1E43\u1E25\n", TestFiles.read("rtf-test/ax.uni"));
		String log = TestFiles.read("rtf-test/ax.rtf.log");
		assertTrue(log.contains("font 1: Madhushree, transcoded\nfont 2: ManjushreeCSX, transcoded\n"), log);
		assertTrue(log.contains("madhushree: k\\u00e9 -> k\u00E9\n2 not transcoded\n"), log);
		assertTrue(FSM.unknownChars.containsKey("\u00E9"));
		assertEquals("a.rtf, madhushree: 2 not transcoded in k\\u00e9\na.rtf: 2 errors\n", TestFiles.read("transcodeErrors.txt"));
	}

	@Test
	void verifyReadsMadhushreeFromTheTranscodersFolder() throws Exception {
		// Emptying RTF2.fsmh forces verify to load Madhushree from the transcoders folder given to
		// the constructor.
		RTF2.fsmh.clear(); // nothing loaded yet
		TestFiles.write("rtf-verify/ax.raw", "ka ");
		TestFiles.write("rtf-verify/ax.uni", "ka ");
		new RTFConverter(new File(TestFiles.settingsFolder(), "transcoders").getPath()).verify("rtf-verify/ax.raw", "rtf-verify/ax.uni");
		// Where raw and uni hold the same text, verify writes no ax.uni_1.
		assertFalse(new File("rtf-verify/ax.uni_1").exists());
	}
}
