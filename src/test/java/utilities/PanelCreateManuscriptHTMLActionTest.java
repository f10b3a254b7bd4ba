/*
 * Builds a small set of TEI manuscript files, a bibliography list and a person list in one folder,
 * copies the shipped layouts into the working folder, and runs PanelCreateManuscriptHTMLAction
 * over them with a config made by TestFiles.config. The checks read the HTML page written for each
 * input, validationReport.txt and sivaErrorReport.txt. They cover location lines, loci with
 * facsimile links, transcoded titles, rubrics and colophons resolved by corresp, escaped
 * bibliography text, and references that point nowhere.
 */
package utilities;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.Test;

class PanelCreateManuscriptHTMLActionTest {

	private static void tei(String file, String body) throws Exception {
		TestFiles.write("mscatEntries/" + file, "<TEI xmlns='http://www.tei-c.org/ns/1.0'>" + body + "</TEI>\n");
	}

	@Test
	void catalogsBibliographyAndValidationReportFromTheShippedLayouts() throws Exception {
		for (String name : new String[] { "layout.xml", "biblLayout.xml", "personLayout.xml" })
			Files.copy(new File(TestFiles.settingsFolder(), name).toPath(), new File(name).toPath(),
					StandardCopyOption.REPLACE_EXISTING);
		// msA links its locus to graphic f1r, its rubric to ab r1 in its own body and its bibl to
		// b1 in listbiblfile.xml; the SLP1 title and rubric are expected transcoded in the HTML.
		tei("msA.xml", "<teiHeader><fileDesc><sourceDesc><msDesc><msIdentifier><settlement>Pune</settlement>"
				+ "<repository>BORI</repository><idno>12</idno></msIdentifier><msContents><msItem>"
				+ "<locus from='1r' to='2v' facs='#f1r #f2v'/><title xml:lang='sa-Latn-x-SLP1'>raGuvaMSa</title>"
				+ "<rubric corresp='#r1'/><bibl corresp='xml/listbiblfile.xml#b1'>ed.</bibl></msItem></msContents>"
				+ "</msDesc></sourceDesc></fileDesc></teiHeader><facsimile><surface><zone>"
				+ "<graphic xml:id='f1r' url='img/f1r.jpg'/></zone></surface></facsimile>"
				+ "<text><body><ab xml:id='r1' xml:lang='sa-Latn-x-SLP1'>iti SrIraGuvaMSe</ab></body></text>");
		// msB's colophon points to #c9, an id no file defines, which yields the one expected
		// error.
		tei("msB.xml", "<teiHeader><fileDesc><sourceDesc><msDesc><msIdentifier><idno>13</idno></msIdentifier>"
				+ "<msContents><msItem><locus from='3r'/><colophon corresp='#c9'/></msItem></msContents>"
				+ "</msDesc></sourceDesc></fileDesc></teiHeader>");
		tei("listbiblfile.xml", "<text><body><listBibl><bibl xml:id='b1'><title>Raghuvamsa</title>"
				+ "<date>1897</date></bibl></listBibl></body></text>");
		// A side file of the ignore table is no catalog.
		tei("neh2008.xml", "<text><body><p>list</p></body></text>");
		tei("listpersonfile.xml", "<text><body><listPerson><person xml:id='p1'><persName>Kalidasa</persName>"
				+ "</person></listPerson></body></text>");
		// The settings are given as name, value pairs: the entries folder, the HTML output folder
		// and the transcoder folder.
		PanelCreateManuscriptHTMLAction action = new PanelCreateManuscriptHTMLAction(TestFiles.config("mscatConfig.xml",
				"catalogEntriesWithFacsimiles", "mscatEntries/", "catalogEntriesHTML", "mscatHtml",
				"transcoderDirectory", new File(TestFiles.settingsFolder(), "transcoders").getPath()));

		assertTrue(action.doit());

		String a = TestFiles.read("mscatHtml/msA.html");
		assertTrue(a.contains("<p>Pune, BORI, 12</p>"), a);
		// The link goes to the url of the facs graphic, and from plus to give "ff. 1r-2v", while
		// msB's lone from gives "f. 3r".
		assertTrue(a.contains("<li><a href='img/f1r.jpg'>ff. 1r-2v</a>: <i>raghuvaṃśa</i>"
				+ "<br/>Rubric: iti śrīraghuvaṃśe<br/>Edition: ed.</li>"), a);
		// An unresolved colophon still leaves its label, with empty text.
		assertTrue(TestFiles.read("mscatHtml/msB.html").contains("<li>f. 3r: <br/>Colophon: </li>"));
		assertTrue(TestFiles.read("mscatHtml/listbiblfile.html")
				.contains("<a name='b1'/>\n<table>\n<tr><td>Title:</td><td>Raghuvamsa</td></tr>\n<tr><td>Date:</td>"));
		assertFalse(new File("mscatHtml/neh2008.html").exists());
		assertTrue(TestFiles.read("mscatHtml/listpersonfile.html").contains("<tr><td>Name:</td><td>Kalidasa</td></tr>"));
		String report = TestFiles.read("validationReport.txt");
		assertTrue(report.contains("msB.xml:1.190 illegal reference: colophon.corresp='#c9'"), report);
		// The closing count matches the single bad reference.
		assertTrue(report.endsWith("*****1 errors found.*****\n"), report);
		assertTrue(TestFiles.read("sivaErrorReport.txt").contains("msB.xml: no content for colophon corresp='#c9'"));
	}

	/** Bibliography text is escaped, and a double space in a reference stops neither validation pass. */
	@Test
	void markupInTheBibliographyAndDoubleSpacesInReferences() throws Exception {
		for (String name : new String[] { "layout.xml", "biblLayout.xml", "personLayout.xml" })
			Files.copy(new File(TestFiles.settingsFolder(), name).toPath(), new File(name).toPath(),
					StandardCopyOption.REPLACE_EXISTING);
		TestFiles.write("mscatSpaces/msC.xml", "<TEI xmlns='http://www.tei-c.org/ns/1.0'><teiHeader><fileDesc><sourceDesc>"
				+ "<msDesc><msIdentifier><idno>14</idno></msIdentifier><msContents><msItem><locus from='5r'/>"
				+ "<rubric corresp='#r1  #r2'/></msItem></msContents></msDesc></sourceDesc>"
				+ "</fileDesc></teiHeader><text><body><ab xml:id='r1'>iti</ab><ab xml:id='r2'>eva</ab></body></text></TEI>\n");
		// The title holds escaped &, < and >; the expected HTML keeps them escaped.
		TestFiles.write("mscatSpaces/listbiblfile.xml", "<TEI xmlns='http://www.tei-c.org/ns/1.0'><text><body><listBibl>"
				+ "<bibl xml:id='b1'><title>Smith &amp; Jones &lt;ed.&gt;</title></bibl></listBibl></body></text></TEI>\n");
		TestFiles.write("mscatSpaces/listpersonfile.xml", "<TEI xmlns='http://www.tei-c.org/ns/1.0'><text><body>"
				+ "<listPerson/></body></text></TEI>\n");

		assertTrue(new PanelCreateManuscriptHTMLAction(TestFiles.config("mscatSpaces.xml", "catalogEntriesWithFacsimiles",
				"mscatSpaces/", "catalogEntriesHTML", "mscatSpacesHtml")).doit());

		assertTrue(TestFiles.read("mscatSpacesHtml/listbiblfile.html")
				.contains("<tr><td>Title:</td><td>Smith &amp; Jones &lt;ed.&gt;</td></tr>"));
		assertTrue(TestFiles.read("mscatSpacesHtml/msC.html").contains("<br/>Rubric: itieva</li>"));
		String report = TestFiles.read("validationReport.txt");
		// Error lines come before the stars summary, so a report starting with stars lists no
		// errors.
		assertTrue(report.startsWith("*****"), report);
	}
}
