/*
 * Checks the Katre preparation on small hand-made inputs under Katre/. prepKatre reads a
 * transliterated sutra list, translations and tab-separated tables, and writes one katre.js of P.*
 * arrays. scharfAnuvrtti and katreFixup03 are called directly with an offsets table and one
 * anurefs array shared by the two calls. A third test writes every byte value and checks that the
 * raw decoder and encoder give them back unchanged.
 */
package utilities;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedWriter;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.torneren.FSM;
import org.torneren.IOAssistance;
import org.torneren.RawDecoder;
import org.torneren.RawEncoder;
import org.torneren.ResourceInputStreamImpPath;
import org.torneren.webservice.TransformMap;

class KatreTest {

	private static void write(String name, String text) throws Exception {
		// Written as ISO-8859-1 so each char below U+0100 becomes the single byte the 8-bit font
		// uses.
		TestFiles.write("Katre/" + name, text.getBytes("ISO-8859-1"));
	}

	@Test
	void prepKatreWritesOffsetsSutrasTranslationsAndSutraTypes() throws Exception {
		// 8-bit Katre font: 0xE6 r with ring below, 0xB7 a with macron, 0xDE n with dot below; 0xA0 has no entry
		write("katretrn.txt", "1.1.1 v\u00E6ddhir \u00B7daic\n1.1.2 ade\u00A3 gu\u00DEa\u00A0\n1.1.3 iko gu\u00DEav\u00E6ddh\u00CC\n"
				+ "1.2.1 g\u00B7\u00A3kut\u00B7dibhyo\n1.2.2 vija it\n");
		write("katre.txt", "1.1.1 V\u00E6ddhi is \u00B7, ai, au.\n1.1.2 Gu\u00DEa is a, e, o; cf. 1.\n1.1.3 Where ik is replaced, see 1.\n");
		// Tables are tab-separated with a header row; sutra 11002 is 1.1.2 here, as its place as
		// the second entry of P.an below shows.
		write("anuvrtti.txt", "sutra\tn\tpada\tfrom\n11002\t1\tvfdDiH\t11001\n11003\t1\tguRaH\t11002\n");
		write("padas.txt", "sutra\tn\tpada\tg\tn\tc\tv\tu\n11001\t1\tvfdDiH\tf\t1\t\t\tpraTamA\n");
		write("pratipadika.txt", "sutra\tpada\tlevel\tpp\tc\tl\ts\tm\tp\tt\n11001\t1\t0\tvfdDi\t\t\t\t\t\tt\n");
		write("sutras.txt", "a\tp\tn\tx\ty\tz\ttype\n1\t1\t1\tx\ty\tz\tsaMjYA\n1\t1\t2\tx\ty\tz\tsaMjYA\n1\t1\t3\tx\ty\tz\tpariBAzA\n");

		Katre.prepKatre(new ResourceInputStreamImpPath(new File(TestFiles.settingsFolder(), "transcoders").getPath()),
				new Hashtable<String, FSM[]>());

		String js = TestFiles.read("Katre/katre.js");
		// Each offset is the number of sutras before its pada: 1.1 starts at 0 and holds three
		// sutras, so 1.2 starts at 3.
		assertTrue(js.contains("P.offset[1][1] = 0;  // 3 sutras\nP.offset[1][2] = 3;  // 2 sutras\n"), js);
		assertTrue(js.contains("P.su = [\n'1.1.1 vr&#x0325;ddhir a&#x0304;daic',\n'1.1.2 adeN&#x0307; gun&#x0323;a<0xA0>',\n"), js);
		assertTrue(js.contains("'1.2.2 vija it',\n];\n"), js);
		// the reference in 1.1.2 comes by anuvrtti and is not linked; the one in 1.1.3 is
		assertTrue(js.contains("'Gun&#x0323;a is a, e, o; cf. 1.',\n'Where ik is replaced, see <a href=\\'#\\' onclick=lc(0)>1</a>.',\n"), js);
		// Entry i of P.an belongs to the i-th sutra, and n is the index of the source sutra: 11001
		// gives 0 and 11002 gives 1, while 1.1.1 has none.
		assertTrue(js.contains("P.an = [\n[],\n[{p:'v&#x1E5B;ddhi&#x1E25;', n:0}],\n[{p:'gu&#x1E47;a&#x1E25;', n:1}]\n];\n"), js);
		assertTrue(js.contains("P.pada=[\n[{p:'v&#x1E5B;ddhi&#x1E25;',g:'f',n:'1',u:'pratham&#x0101;',pps: [{pp:'v&#x1E5B;ddhi',t:'t'}]}],\n[],\n"), js);

		// The order of the two types is not fixed, so both are captured and their indices are
		// checked against each other rather than against set positions.
		Matcher m = Pattern.compile("P.sutraTypes = \\[\n'(.*)', // (\\d)\n'(.*)' // (\\d)\n\\];\n").matcher(js);
		assertTrue(m.find(), js);
		ArrayList<String> types = new ArrayList<String>();
		types.add(m.group(1));
		types.add(m.group(3));
		int samjna = types.indexOf("sa&#x1E43;j&#x00F1;&#x0101;");
		assertEquals(1 - samjna, types.indexOf("paribh&#x0101;&#x1E63;&#x0101;"));
		// The number after each type counts its sutras: sutras.txt has two saMjYA and one
		// pariBAzA.
		assertEquals(samjna == 0 ? "2" : "1", m.group(2));
		// P.sutraType gives each sutra's type index in order: 1.1.1 and 1.1.2 take samjna and
		// 1.1.3 the other type.
		assertTrue(js.endsWith(String.format("P.sutraType = [\n%d,%d,%d];\n", samjna, samjna, 1 - samjna)), js);
	}

	@Test
	void rejectedNumbersKeepTheirPlacesInPAnAndPTr() throws Exception {
		int[][] offsets = new int[8][4];
		offsets[0][1] = 4; // 1.1 holds four sutras
		// Sized from the last offset plus 68, which is 68 here because offsets[7][3] is 0.
		ArrayList[] anurefs = new ArrayList[offsets[7][3] + 68];
		write("an2.txt", "sutra\tn\tpada\tfrom\n11002\t1\tvfdDiH\t11001\n11003\t1\tguRaH\t19999\n11004\t1\tguRaH\t11003\n");
		// Row 11003 names source 19999, which is outside the table; the expected output keeps its
		// slot as [] so that 11004 still lands at index 3 with n:2.
		String an = Katre.scharfAnuvrtti("Katre/an2.txt", offsets, anurefs, new TransformMap("*:slp1->roman",
				new ResourceInputStreamImpPath(new File(TestFiles.settingsFolder(), "transcoders").getPath()), new Hashtable<String, FSM[]>()));
		assertEquals("P.an = [\n[],\n[{p:'v&#x1E5B;ddhi&#x1E25;', n:0}],\n[],\n[{p:'gu&#x1E47;a&#x1E25;', n:2}]\n];\n", an);

		write("tr2.txt", "1.1.2 Two.\n1.1.9 Stray, see 1.\n1.1.4 Four.\n");
		// 1.1.9 lies outside the four sutras of 1.1 and 1.1.4 follows it; the expected text keeps
		// all three lines in order and still links the stray line's reference.
		Katre.katreFixup03("Katre/tr2.txt", "Katre/tr2out.txt", "", "", offsets, anurefs);
		assertEquals("1.1.2 Two.\n1.1.9 Stray, see <a href='#' onclick=lc(0)>1</a>.\n1.1.4 Four.\n", TestFiles.read("Katre/tr2out.txt"));
	}

	@Test
	void rawDecoderAndEncoderKeepEveryByte() throws Exception {
		byte[] bytes = new byte[256];
		for (int i = 0; i < 256; i++)
			bytes[i] = (byte) i;
		TestFiles.write("katre-raw.bin", bytes);
		// The test expects each byte to become the char of the same value, as the length and the
		// charAt check at 0xE9 show.
		String text = IOAssistance.readEntireFile("katre-raw.bin", new RawDecoder());
		assertEquals(256, text.length());
		assertEquals(0xE9, text.charAt(0xE9));
		BufferedWriter bw = IOAssistance.openWriter("katre-raw2.bin", new RawEncoder());
		bw.write(text);
		bw.close();
		// Writing the text back through RawEncoder must give the same 256 bytes, so the pair
		// round-trips every byte.
		assertArrayEquals(bytes, Files.readAllBytes(new File("katre-raw2.bin").toPath()));
	}
}
