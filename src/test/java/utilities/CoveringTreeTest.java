/*
 * Exercises the index tools on tiny catalog entries the tests write themselves: the covering tree
 * page with catindex.xml and labelDump.txt, ranges that bucket numbers, constraints, PathInfo
 * matching and joining, the XML query tab and MARC records. entry writes one msDesc with fixed
 * line breaks, so the line numbers the tools report are stable, and twoEntries builds two entries
 * with a Config pointing both catalog folders at one place. Output files have fixed names in the
 * working folder, so each test reads them right after its own run.
 */
package utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;
import org.torneren.Config;
import org.torneren.StackEntry;
import org.xml.sax.helpers.AttributesImpl;

/** Create covering tree, Query XML and Create MARC files on two small TEI catalog entries. */
class CoveringTreeTest {

	/** A catalog entry in folder; item is markup added inside its msItem. */
	static void entry(String folder, String name, String settlement, String idno, String title, String item,
			String material, int folios) throws Exception {
		TestFiles.write(folder + name, "<TEI><teiHeader><fileDesc><sourceDesc><msDesc>\n"
				+ "<msIdentifier><settlement>" + settlement + "</settlement><idno>" + idno + "</idno></msIdentifier>\n"
				+ "<msContents><msItem><title xml:lang='sa-Latn-x-SLP1'>" + title + "</title>"
				+ "<textLang mainLang='sa'/>" + item + "</msItem></msContents>\n"
				+ "<physDesc><objectDesc><supportDesc material='" + material + "'><extent><measure quantity='" + folios
				+ "'/></extent></supportDesc></objectDesc></physDesc>\n"
				+ "</msDesc></sourceDesc></fileDesc></teiHeader></TEI>\n");
	}

	static Config twoEntries(String folder) throws Exception {
		entry(folder, "br32.xml", "Berlin", "Ms. 32", "BagavadgItA", "", "palm-leaf", 42);
		// The nested msItem gives the second entry a commentary title one level deeper, which the
		// query test finds.
		entry(folder, "penn0351.xml", "Philadelphia", "Ms. 351", "rAmAyaRa",
				"<msItem><title type='commentary'>tilaka</title></msItem>", "paper", 120);
		return TestFiles.config("coveringConfig.xml", "catalogEntriesWithFacsimiles", folder,
				"catalogEntriesOriginal", folder, "transcoderDirectory",
				new File(TestFiles.settingsFolder(), "transcoders").getPath());
	}

	/**
	 * Copies each named settings file from the shipped settings folder into the working folder,
	 * where the tools read it.
	 */
	static void settings(String... names) throws Exception {
		for (String name : names)
			Files.copy(new File(TestFiles.settingsFolder(), name).toPath(), new File(name).toPath(),
					StandardCopyOption.REPLACE_EXISTING);
	}

	@Test
	void coveringTreeWritesIndexPageAndLabelDump() throws Exception {
		settings("index.xml", "indexTemplate.html");
		assertTrue(new PanelCoveringTreeAction(twoEntries("coveringTree/")).doit());

		assertTrue(TestFiles.read("catindex.xml").contains("<path>TEI.teiHeader.fileDesc.sourceDesc.msDesc</path>"));
		String page = TestFiles.read("catindex.html");
		assertTrue(page.contains("<title>Catalog index of 2 entries</title>"), page);
		assertTrue(page.contains("\t'br32.html',\n") && page.contains("\t'penn0351.html',\n"), page);
		assertTrue(page.contains("<option value='0'>bhagavadgītā [br32.xml:3]</option>"), page);
		assertTrue(page.contains("<option value='0'>Sanskrit ["), page);
		assertTrue(page.contains("<option value='1'>Philadelphia,Ms. 351 [:0]</option>"), page);
		assertTrue(page.contains("<option value='1'>101-1000 [penn0351.xml:4]</option>"), page);
		assertTrue(TestFiles.read("labelDump.txt").contains("****Label: Material\n"));
	}

	@Test
	void rangesGatherTheValuesOfEachBucket() throws Exception {
		// Folios 3, 7 and 60 below meet three ranges: 3 and 7 share 1-10, 60 lands in 51-100, and
		// 11-50 gets no value and so no option.
		TestFiles.write("coveringRanges.xml", "<index proofreading='n'><fields><field><label>Folios</label>"
				+ "<path>TEI.teiHeader.fileDesc.sourceDesc.msDesc.physDesc.objectDesc.supportDesc.extent.measure@quantity</path>"
				+ "<ranges><range start='1' end='10'/><range start='11' end='50'/><range start='51' end='100'/></ranges>"
				+ "</field></fields><groups><group name='g'><label>Folios</label></group></groups></index>");
		settings("indexTemplate.html");
		entry("coveringRanges/", "br1.xml", "a", "1", "a", "", "paper", 3);
		entry("coveringRanges/", "br2.xml", "a", "2", "a", "", "paper", 60);
		entry("coveringRanges/", "br3.xml", "a", "3", "a", "", "paper", 7);
		InterfaceDefinition intdef = new InterfaceDefinition("coveringRanges.xml", null, "none");
		new CoveringTree("coveringRanges/", intdef, "none");

		String page = TestFiles.read("catindex.html");
		// choices lists, for each option, the indices of its files: two for 1-10 and one for
		// 51-100; the pattern leaves the digits open since the file order is not fixed.
		assertTrue(page.contains("<option value='0'>1-10</option>\n\t\t\t\t<option value='1'>51-100</option>\n"), page);
		assertTrue(page.matches("(?s).*choices: \\[\\[\\d,\\d\\],\\s*\\[\\d\\]\\]\\}.*"), page);

		// Values below or between the ranges are passed over, and a ranged label without values is kept.
		String measure = "TEI.teiHeader.fileDesc.sourceDesc.msDesc.physDesc.objectDesc.supportDesc.extent.measure";
		// Ranges 1-2, 5-10 and 51-100: folio 3 falls between ranges and is dropped, 7 goes to
		// 5-10, 60 to 51-100. Leaves reads an attribute no entry has, yet its label still appears
		// on the page.
		TestFiles.write("coveringGaps.xml", "<index proofreading='n'><fields><field><label>Scribe's folios</label>"
				+ "<path>" + measure + "@quantity</path><ranges><range start='1' end='2'/><range start='5' end='10'/>"
				+ "<range start='51' end='100'/></ranges></field><field><label>Leaves</label><path>" + measure
				+ "@leaves</path><ranges><range start='1' end='10'/></ranges></field></fields>"
				+ "<groups><group name='g'><label>Scribe's folios</label><label>Leaves</label></group></groups></index>");
		new CoveringTree("coveringRanges/", new InterfaceDefinition("coveringGaps.xml", null, "none"), "none");

		page = TestFiles.read("catindex.html");
		assertTrue(page.contains("<option value='0'>5-10</option>\n\t\t\t\t<option value='1'>51-100</option>\n"), page);
		// The apostrophe in the label is escaped for the page's JavaScript string.
		assertTrue(page.contains("\t'Scribe\\'s folios': {\n") && page.contains("\t'Leaves': {\n"), page);
	}

	/** A file that breaks off inside a buffered element leaves nothing behind for the next file. */
	@Test
	void aBrokenFileLeavesNoOpenBufferForTheNext() throws Exception {
		TestFiles.write("coveringBroken.xml", "<index proofreading='n'><fields><field><label>Title</label>"
				+ "<path>TEI.title</path></field></fields><groups><group name='g'><label>Title</label></group></groups></index>");
		settings("indexTemplate.html");
		TestFiles.write("coveringBroken/br1.xml", "");
		TestFiles.write("coveringBroken/br2.xml", "");
		File[] files = new File("coveringBroken/").listFiles();
		// Whichever file the listing gives first gets the broken text, with title left open inside
		// TEI.
		TestFiles.write(files[0].getPath(), "<TEI><title>Broken</TEI>");
		TestFiles.write(files[1].getPath(), "<TEI><title>Whole</title></TEI>");
		new CoveringTree("coveringBroken/", new InterfaceDefinition("coveringBroken.xml", null, "none"), "none");

		String page = TestFiles.read("catindex.html");
		// Only "Whole" appears, followed at once by the end of the select, so nothing from the
		// broken title was joined onto the next file's value.
		assertTrue(page.contains("<option value='0'>Whole</option>\n\t\t\t</select>"), page);
	}

	/** A /regex/ suffix is no part of the path matched; "[-name]" asks that the attribute be absent. */
	@Test
	void pathsMatchWithoutTheirRegexAndHonourAbsentAttributes() throws Exception {
		LabelInfo label = new LabelInfo();
		label.label = "l";
		AttributesImpl typed = new AttributesImpl();
		typed.addAttribute("", "type", "type", "CDATA", "x");
		ArrayList<StackEntry> plain = new ArrayList<StackEntry>(), withType = new ArrayList<StackEntry>();
		// A StackEntry takes a name and its attributes, null meaning none.
		plain.add(new StackEntry("a", null));
		plain.add(new StackEntry("b", null));
		withType.add(new StackEntry("a", null));
		withType.add(new StackEntry("b", typed));

		// The trailing /(.*)/ is dropped before the path is compared with "a.b".
		assertTrue(new PathInfo("a.b/(.*)/", label).matches(plain, "a.b"));
		PathInfo absent = new PathInfo("a.b[-type]", label);
		// [-type] passes while b has no attributes and fails once b carries type, for a full match
		// and a prefix match alike.
		assertTrue(absent.matches(plain) && absent.prefixMatches(plain));
		assertFalse(absent.matches(withType));
		assertFalse(absent.prefixMatches(withType));
	}

	/** The covering tree page of the entries in folder, for an index of these fields in group g. */
	static String coveringPage(String folder, String fields, String labels) throws Exception {
		// The index file takes the folder's name plus ".xml", and every label goes into the one
		// group g.
		TestFiles.write(folder + ".xml", "<index proofreading='n'><fields>" + fields + "</fields><groups><group name='g'>"
				+ labels + "</group></groups></index>");
		settings("indexTemplate.html");
		new CoveringTree(folder + "/", new InterfaceDefinition(folder + ".xml", null, "none"), "none");
		return TestFiles.read("catindex.html");
	}

	@Test
	void aConstraintTakesTheFileFromItsFieldAndALongNumberIsAValue() throws Exception {
		String item = "TEI.teiHeader.fileDesc.sourceDesc.msDesc.msContents.msItem";
		String shelf = "TEI.teiHeader.fileDesc.sourceDesc.msDesc.msIdentifier";
		// 19870012345 is larger than an int holds; only br1 is in Pune.
		entry("coveringConstraint/", "br1.xml", "Pune", "19870012345", "a", "", "paper", 3);
		entry("coveringConstraint/", "br2.xml", "Berlin", "2", "b", "", "paper", 4);
		// Title counts a file only when its settlement is Pune; the trigger is the title with
		// xml:lang, which entry always writes.
		String page = coveringPage("coveringConstraint", "<field><label>Title</label><path>" + item + ".title</path>"
				+ "<constraint><path>" + shelf + ".settlement</path><value>Pune</value>"
				+ "<trigger>" + item + ".title[xml:lang]</trigger></constraint></field>"
				+ "<field><label>Number</label><path>" + shelf + ".idno</path></field>"
				+ "<field><label>Place</label><path>" + shelf + ".settlement</path></field>", "<label>Title</label><label>Number</label>");

		// br2 is not in Pune, so its title keeps no file
		assertTrue(page.contains("'Title': {\n\t\tindices:[0],\n\t\thasMissing:false,\n\t\tchoices: [[1],\n\t\t\t[]]}"), page);
		// The eleven-digit idno is listed as an option of its own.
		assertTrue(page.contains("<option value='1'>19870012345</option>"), page);
	}

	@Test
	void allPathsGoesOnAfterAFileBrokenInsideItsFacsimile() throws Exception {
		// whichever is read first, the other's paths must still be recorded
		TestFiles.write("coveringBroken/a.xml", "<TEI><teiHeader/><facsimile><surface>");
		TestFiles.write("coveringBroken/b.xml", "<TEI><text/><facsimile><surface>");
		AllPaths allPaths = new AllPaths("coveringBroken/");
		assertTrue(allPaths.pathList.contains("TEI.teiHeader") && allPaths.pathList.contains("TEI.text"), allPaths.pathList.toString());
	}

	@Test
	void concatenationJoinsItsLeavesWithTheDelimiter() throws Exception {
		Hashtable<String, PathInfo> paths = new Hashtable<String, PathInfo>();
		// Builds the chain city, ", ", idno by hand; head points both leaves at city, where the
		// joined value is kept.
		PathInfo city = new PathInfo("a.city", null), idno = new PathInfo("a.idno", null);
		city.setNext(new Delimiter(", "));
		city.getNext().setNext(idno);
		city.head = city;
		idno.head = city;

		city.addValue(paths, "Pune", 0, "f", 1);
		// Once both leaves have values for file index 0, city holds "Pune, 12" and idno keeps none
		// of its own.
		city.checkConcatenation(paths, 0);
		idno.addValue(paths, "12", 0, "f", 2);
		idno.checkConcatenation(paths, 0);
		assertEquals("Pune, 12", city.values.get(0).value);
		assertTrue(idno.values.isEmpty());

		// A leaf without a value at the end of the file takes its delimiter away.
		city.addValue(paths, "Berlin", 1, "g", 1);
		// At the end of file 1 only city has a value, so the delimiter is dropped and "Berlin"
		// stands alone.
		city.dumpConcatenatedValue(paths, 1, null);
		assertEquals("Berlin", city.values.get(1).value);
	}

	@Test
	void queryXmlWritesTheQueryTheMatchesAndTheirPaths() throws Exception {
		Config config = twoEntries("coveringSearch/");
		// The query is the default text of the search panel, built here with a null first
		// argument.
		String query = new PanelSearchXML(null, config).query.getText();
		assertTrue(new PanelSearchXMLAction(config).doit(query));

		assertEquals(query + "\n\n\npenn0351.xml\n3: <title type='commentary'>tilaka</title>\n"
				+ "TEI.teiHeader.fileDesc.sourceDesc.msDesc.msContents.msItem.msItem.title\n",
				TestFiles.read("queryResult.txt"));
	}

	@Test
	void marcFilesFollowTheMappingForEachEntry() throws Exception {
		settings("mapmarc.xml");
		// Written before twoEntries adds two more entries to the same folder, so the run covers
		// three.
		entry("coveringMarc/", "msindic5_7.xml", "Pune", "Ms. 7", "SAkuntala", "", "paper", 9);
		assertTrue(new PanelMARCFilesAction(twoEntries("coveringMarc/")).doit());

		// The expected record maps settlement and idno to 852 a and h, the title to 245 a, copied
		// in SLP1 as written, and the folio count to 300 a with " leaves".
		assertEquals("<marc:datafield tag='852' ind1=' ' ind2=' '>\n\t<marc:subfield code='a'>Philadelphia</marc:subfield>\n"
				+ "\t<marc:subfield code='h'>Ms. 351</marc:subfield>\n</marc:datafield>\n"
				+ "<marc:datafield tag='245' ind1='0' ind2='0'>\n\t<marc:subfield code='a'>rAmAyaRa</marc:subfield>\n"
				+ "</marc:datafield>\n<marc:datafield tag='300' ind1=' ' ind2=' '>\n"
				+ "\t<marc:subfield code='a'>120 leaves</marc:subfield>\n</marc:datafield>\n",
				TestFiles.read("MARCRecords/penn0351.xml"));
		String record = TestFiles.read("MARCRecords/msindic5_7.xml");
		assertTrue(record.contains("<marc:subfield code='a'>Pune</marc:subfield>\n\t<marc:subfield code='h'>Ms. 7<")
				&& record.contains(">SAkuntala<") && record.contains(">9 leaves<"), record);
	}

	@Test
	void missingCatalogFolderGivesFalse() throws Exception {
		// coveringNone/ is never created; each of the three actions then returns false instead of
		// throwing.
		Config config = TestFiles.config("coveringMissing.xml", "catalogEntriesWithFacsimiles", "coveringNone/",
				"catalogEntriesOriginal", "coveringNone/");
		settings("mapmarc.xml");
		assertFalse(new PanelCoveringTreeAction(config).doit());
		assertFalse(new PanelSearchXMLAction(config).doit("TEI"));
		assertFalse(new PanelMARCFilesAction(config).doit());
	}
}
