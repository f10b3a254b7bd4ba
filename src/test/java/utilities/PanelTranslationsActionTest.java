/*
 * Checks that PanelTranslationsAction turns a book's Roman and Grammar files into a pntn.js object
 * of verses. It also logs characters it does not expect to chars.txt and writes the converted
 * Roman text to pntn_2Roman.txt.
 */
package utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

class PanelTranslationsActionTest {

	/**
	 * Encodes each line as ISO-8859-1 and ends it with a carriage return (13), the only line break
	 * these input files get.
	 */
	private static byte[] bytes(String... lines) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (String line : lines) {
			out.write(line.getBytes("ISO-8859-1"));
			out.write(13);
		}
		return out.toByteArray();
	}

	@Test
	void translationsBecomePntnJsAndCharsList() throws Exception {
		// The verse number is split off and the leading space stays on the slp text, as the
		// expected " rAma gacchati" shows.
		TestFiles.write("translations/pntn/2Roman", bytes("01001 r\u0088ma gacchati", "", "01002 vana\u00e7", "01003 gata"));
		// The asterisk after 01001 becomes "speaker":true; the fields after it are level, word and
		// morphid.
		TestFiles.write("translations/pntn/4Grammar", bytes("01001*\t1\trAma\tm.sg.nom", "01002\t2\tvana\tn"));
		PanelTranslationsAction action = new PanelTranslationsAction(
				TestFiles.config("translations.xml", "htmlDirectory", "translationsHtml/"));

		assertTrue(action.doit());

		String js = TestFiles.read("translationsHtml/js/pntn.js");
		assertTrue(js.startsWith("var pntn={\"book\":[\n{\n\tverse:01001,\n\"slp\":\" rAma gacchati\""), js);
		assertTrue(js.contains("grammar:[{\"speaker\":true,\"level\":\"1\",\"word\":\"rAma\",\"morphid\":\"m.sg.nom\"},"), js);
		assertTrue(js.contains("\"sandhi\":null"), js);
		// A blank line is passed over, and a verse without a grammar line gets an empty list.
		assertTrue(js.contains("verse:01003,\n\"slp\":\" gata\""), js);
		assertTrue(js.contains("grammar:[]"), js);
		assertEquals("[136]pntn/2Roman: 1.8\n[231]pntn/2Roman: 3.11\n", TestFiles.read("chars.txt"));
		assertEquals("01001 rAma gacchati\r\r01002 vanaf\r01003 gata\r", TestFiles.read("pntn_2Roman.txt"));
	}
}
