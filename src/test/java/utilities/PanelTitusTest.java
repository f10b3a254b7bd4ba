/*
 * Tests the TITUS panel end to end on TEI files written under tt_titus. Its prepare button
 * flattens each text into path, ana and segment lines, and writes structure.xml and the texts
 * catalog. Its doit button then reads an edited copy of that structure and writes SLP1 and
 * romanized page files, categories and word lists. Doit depends on the files prepare leaves
 * behind, so the two clicks must run in this order within one test. A second test checks how
 * FSM.partition splits SLP1 text into characters.
 */
package utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.torneren.Config;
import org.torneren.FSM;
import org.torneren.ResourceInputStreamImpPath;

class PanelTitusTest {

	/**
	 * Builds a segment whose ana points at the given interp id, so the tests can mix declared ids
	 * (trc, trl) with an undeclared one (cmt).
	 */
	static String seg(String ana, String text) {
		return "<seg ana='#" + ana + "'>" + text + "</seg>";
	}

	@Test
	void bothButtonsFlattenStructureAndBuildTextsCategoriesAndWordLists() throws Exception {
		Config config = CatalogTabsTest.settings("tt_");
		// Only trc and trl are declared in the front, which is why cmt is later reported as a
		// missing ana.
		String interps = "<text><front><interp xml:id='trc'/><interp xml:id='trl'/></front><body>";
		CatalogTabsTest.tei("tt_titus/bhg.xml", "{B}agavadgItA", "{v}yAsa", "#itihAsa", interps
				+ "<div type='adhyAya' n='1'><div type='Sloka' n='1'>" + seg("trc", "Darmakzetre kim |") + seg("trl", "kim Darma-kzetre")
				+ "</div><div type='Sloka' n='2'>" + seg("trc", "saMjaya[=]") + seg("cmt", "x") + "</div></div>"
				+ "<div type='adhyAya' n='2'><div type='Sloka' n='1'>" + seg("trl", "tam tam") + "</div></div></body></text>");
		CatalogTabsTest.tei("tt_titus/veda/rv.xml", "{f}gveda", "", "#saMhitA", interps
				+ "<div type='sUkta' n='1'><seg type='pAda' n='a' ana='#trc'>agnim Ile</seg></div></body></text>");
		PanelTitus panel = new PanelTitus(new ResourceInputStreamImpPath(config.transcoderDirectory), config);

		// Each segment becomes one line of "type=n/type=n", ana and text in document order; the
		// cmt segment is still flattened here even though it is undeclared.
		panel.prepare.doClick();

		assertEquals("adhyAya=1/Sloka=1\t#trc\tDarmakzetre kim |\nadhyAya=1/Sloka=1\t#trl\tkim Darma-kzetre\n"
				+ "adhyAya=1/Sloka=2\t#trc\tsaMjaya[=]\nadhyAya=1/Sloka=2\t#cmt\tx\nadhyAya=2/Sloka=1\t#trl\ttam tam\n",
				TestFiles.read("Catalogs/flattened/bhg.txt"));
		String structure = TestFiles.read("structure.xml");
		// The page attribute takes the outermost div type, and records counts the segments with
		// that signature: bhg has two trc segments under adhyAya/Sloka.
		assertTrue(structure.contains("<text name=\"bhg\" page=\"adhyAya\">\n\t\t<signature types=\"adhyAya/Sloka\" ana=\"#trc\" records=\"2\"/>\n"), structure);
		assertTrue(structure.contains("<signature types=\"sUkta/pAda\" ana=\"#trc\" records=\"1\"/>"), structure);
		String texts = TestFiles.read("Catalogs/texts.txt");
		// Names and category are checked once transcoded (Vyāsa, Itihāsa) and once as written
		// (itihAsa), and the pAda line comes from the seg type attribute in rv.xml.
		assertTrue(texts.contains("bhg\tBhagavadgītā\tVyāsa\tItihāsa\n") && texts.contains("bhg\tBhagavadgītā\tVyāsa\titihAsa\t5\t5\n")
				&& texts.contains("Missing ana\t#cmt (bhg)\n")
				&& texts.contains("Segment type\tpAda\n"), texts);
		assertTrue(TestFiles.read("tt_html/texts/rv.html").contains("<h1>Ṛgveda</h1>"));

		// Dropping every structure line that names #cmt makes doit leave the cmt segment out, so
		// 1.2 in bhg.slp1 holds only saMjaya[=].
		Files.write(Paths.get("structure_editted.xml"), structure.replaceAll(".*#cmt.*\n", "").getBytes("UTF-8"));
		// These word list files are created empty before doit reads them; nirukta and paYcatantra
		// are then given content.
		for (String name : new String[] { "fgveda_prAtiSAKya", "kASikA", "mahABAzya", "niGaRwu", "nirukta", "taittriya_prAtiSAKya",
				"vajasaneyi_prAtiSAKya", "vArttika", "paYcatantra", "rAmopAKyAna", "azwADyAyI" })
			TestFiles.write("tt_data/wordlists/" + name + ".html", "");
		TestFiles.write("tt_data/wordlists/nirukta.html", "1 <a>tam</a>\n2 <a>dharma</a>\n");
		TestFiles.write("tt_data/wordlists/paYcatantra.html", "kim\ntam\n");
		String out = CatalogTabsTest.console(() -> panel.doit.doClick());

		// The path is reduced to its n values joined by dots, so adhyAya=1/Sloka=2 becomes 1.2.
		assertEquals("1.1\tDarmakzetre kim |\n1.1\tkim Darma-kzetre\n1.2\tsaMjaya[=]\n2.1\ttam tam\n", TestFiles.read("tt_data/texts/bhg.slp1"));
		// Pages follow the page attribute: adhyAya 1 goes to page1 and adhyAya 2 to page2.
		assertEquals("dharmakṣetre kim |\nkim dharma-kṣetre\nsaṃjaya[=]\n", TestFiles.read("tt_data/texts/bhg_page1.roman"));
		assertEquals("tam tam\n", TestFiles.read("tt_data/texts/bhg_page2.roman"));
		assertTrue(out.contains("=\n\t\tbhg\n"), out);
		assertTrue(TestFiles.read("Catalogs/categories.txt").contains("itihAsa\t{i}tihAsa\tbhg\n"));
		String removed = TestFiles.read("Catalogs/wordlistSandhiRemoved.txt");
		// Each entry is the word, three counts and the texts it comes from; nirukta's "dharma" is
		// listed as Darma.
		assertTrue(removed.contains("tam,3,2,2(bhg)\n") && removed.contains("Darma,1,1,1(nirukta)\n"), removed);
		assertTrue(TestFiles.read("Catalogs/wordlistContinuous.txt").contains("kim,2,2,1(bhg)\n"));

		// A second press reports only the texts that are there now.
		Files.delete(Paths.get("tt_titus/veda/rv.xml"));
		panel.prepare.doClick();
		texts = TestFiles.read("Catalogs/texts.txt");
		assertTrue(texts.contains("Missing ana\t#cmt (bhg)\n") && !texts.contains("pAda"), texts);
	}

	@Test
	void partitionKeepsABracketedGroupWhole() throws Exception {
		StringBuilder sb = new StringBuilder();
		// With true a bracketed group stays one element, giving 11: d e v a t A [=] A t m A.
		assertEquals(11, FSM.partition("devatA[=]AtmA", true, sb, FSM.slpCharacter).size());
		assertEquals("d e v a t A [=] A t m A", sb.toString());
		sb.setLength(0);
		// With false the brackets split into single characters, the accent "/" stays on its vowel,
		// and the space is an element of its own, hence three spaces between M and [.
		FSM.partition("a/gniM [x]", false, sb, FSM.slpCharacter);
		assertEquals("a/ g n i M   [ x ]", sb.toString());
	}
}
