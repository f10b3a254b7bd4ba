/*
 * Runs the text and dictionary catalog tabs against small TEI headers written on the spot, then
 * reads the pages and lists they produce. settings copies the shipped subject classification and
 * the catalog templates beside the test and builds a Config whose folders all start with the given
 * prefix, so the two tests write to separate HTML folders; the Catalogs folder is a fixed name
 * both use.
 */
package utilities;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.Test;
import org.torneren.Config;
import org.torneren.ResourceInputStreamImpPath;

class CatalogTabsTest {

	/** A TEI file with a header (SLP1 title and author, catRef) and the given text part. */
	static File tei(String path, String title, String author, String catRef, String text) throws Exception {
		// Title and author go in raw, so their SLP1 must be transcoded by the code under test;
		// catRef target may hold several space-separated references.
		return TestFiles.write(path, "<TEI xmlns='http://www.tei-c.org/ns/1.0'><teiHeader><fileDesc><titleStmt><title>"
				+ title + "</title><author>" + author + "</author></titleStmt><publicationStmt><date>1947</date>"
				+ "</publicationStmt></fileDesc><profileDesc><textClass><catRef target='" + catRef
				+ "'/></textClass></profileDesc></teiHeader>" + text + "</TEI>");
	}

	/** The shipped classification and templates, and a Config naming the prefix's folders. */
	static Config settings(String prefix) throws Exception {
		File run = TestFiles.settingsFolder();
		new File(prefix + "titus/TEI_MS").mkdirs();
		new File("Catalogs").mkdirs();
		Files.copy(new File(run, "titus/TEI_MS/IndicSubjectClassification.xml").toPath(),
				new File(prefix + "titus/TEI_MS/IndicSubjectClassification.xml").toPath(), StandardCopyOption.REPLACE_EXISTING);
		for (String t : new String[] { "Catalogs/templateText.txt", "Catalogs/templateDictionary.txt" })
			Files.copy(new File(run, t).toPath(), new File(t).toPath(), StandardCopyOption.REPLACE_EXISTING);
		// TestFiles.config takes the file name, then alternating field names and values.
		return TestFiles.config(prefix + "config.xml", "titusDirectory", prefix + "titus/", "dataDirectory", prefix + "data/",
				"transcoderDirectory", new File(run, "transcoders").getAbsolutePath(),
				"textHeadersDirectory", prefix + "headers", "textHeadersHTMLDirectory", prefix + "html/texts/",
				"dictionaryHeadersDirectory", prefix + "dictionaries", "dictionaryHeadersHTMLDirectory", prefix + "html/dict/");
	}

	/**
	 * Captures what r prints to System.out, restoring the stream in finally so a throwing run does
	 * not leave the capture in place.
	 */
	static String console(Runnable r) {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			r.run();
		} finally {
			System.setOut(out);
		}
		return bytes.toString();
	}

	@Test
	void textCatalogsWritePagesLinksTextsAndTitlesAndReportABrokenHeader() throws Exception {
		Config config = settings("tc_");
		// Though this header sits in a subfolder, its page is named after the file alone,
		// bhg.html, in the HTML folder.
		tei("tc_headers/epic/bhg.xml", "{B}agavadgItA", "{v}yAsa", "#itihAsa", "");
		// Two catRef targets are joined with a comma, "Veda, Saṃhitā", in texts.txt; the empty
		// author leaves an empty tab column there.
		tei("tc_headers/rv.xml", "{f}gveda", "", "#veda #saMhitA", "");
		// Not well formed XML: the panel prints its absolute path followed by ": " and writes no
		// page for it.
		TestFiles.write("tc_headers/broken.xml", "<TEI><teiHeader><title>x</teiHeader></TEI>");
		PanelTextCatalogFromTEI panel = new PanelTextCatalogFromTEI(
				new ResourceInputStreamImpPath(config.transcoderDirectory), config);

		// actionPerformed runs the whole catalog even with a null event.
		String out = console(() -> panel.actionPerformed(null));

		String page = TestFiles.read("tc_html/texts/bhg.html");
		assertTrue(page.contains("<h1>Bhagavadgītā</h1>") && page.contains("<td>Itihāsa</td>")
				&& page.contains("<td>Vyāsa</td>") && page.contains("<td>1947</td>"), page);
		assertTrue(TestFiles.read("Catalogs/links.txt").contains("<a href='bhg.html'>Bhagavadgītā</a>\n"));
		String texts = TestFiles.read("Catalogs/texts.txt");
		// Each line of texts.txt is key, title, author and class, separated by tabs and ending in
		// a newline.
		assertTrue(texts.contains("bhg\tBhagavadgītā\tVyāsa\tItihāsa\n") && texts.contains("rv\tṚgveda\t\tVeda, Saṃhitā\n"), texts);
		assertTrue(TestFiles.read("titles.txt").contains("Bhagavadgītā\n"));
		assertTrue(out.contains(new File("tc_headers/broken.xml").getAbsolutePath() + ": "), out);
		assertFalse(new File("tc_html/texts/broken.html").exists());
	}

	@Test
	void dictionaryCatalogsWritePages() throws Exception {
		Config config = settings("td_");
		tei("td_dictionaries/amara.xml", "{a}marakoSa", "{a}marasiMha", "#koSa", "");
		PanelDictionaryCatalogFromTEI panel = new PanelDictionaryCatalogFromTEI(
				new ResourceInputStreamImpPath(config.transcoderDirectory), config);

		panel.actionPerformed(null);

		String page = TestFiles.read("td_html/dict/amara.html");
		// For a dictionary the transcoded title also goes into the page's title element.
		assertTrue(page.contains("<title>Amarakośa</title>") && page.contains("<td>Kośa</td>")
				&& page.contains("<td>Amarasiṃha</td>"), page);
	}
}
