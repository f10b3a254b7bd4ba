/*
 * Tests the TEI-to-BibLaTeX conversion three ways: through the tab's Doit button, through Main's
 * format= command and through PanelBiblLatexAction directly. The tab reads biblFormatting.txt, a
 * list of comma-separated layout, input and output triples, and ends by showing a dialog.
 * pressDoit runs the tab on the calling thread while a second thread watches for that dialog,
 * records its message and closes it, and printed captures System.out meanwhile. All tests but the
 * last use the shipped biblLatexLayout.xml; the last writes its own layout.
 */
package utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.concurrent.Callable;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

class PanelBiblLatexTest {
	static final String LAYOUT = new File(TestFiles.settingsFolder(), "biblLatexLayout.xml").getPath();

	/**
	 * The TEI namespace and the teiHeader/text/body/listBibl nesting make layout paths like
	 * TEI.text.body.listBibl match.
	 */
	static String tei(String header, String listBibl) {
		return "<TEI xmlns=\"http://www.tei-c.org/ns/1.0\"><teiHeader>" + header + "</teiHeader>\n"
				+ "<text><body><listBibl>\n" + listBibl + "</listBibl></body></text></TEI>\n";
	}

	/** Runs job with System.out caught; returns job's result and what it printed. */
	static String[] printed(Callable<String> job) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Autoflush and UTF-8 on both ends let bytes.toString return exactly what was printed,
		// non-ASCII text included.
		System.setOut(new PrintStream(bytes, true, "UTF-8"));
		try {
			// job.call runs before bytes.toString in the array initializer, so the printed text is
			// complete; finally restores System.out even when job throws.
			return new String[] { job.call(), bytes.toString("UTF-8") };
		} finally {
			System.setOut(old);
		}
	}

	/** Presses the tab's Doit; returns the dialog's message and the printed lines. */
	static String[] pressDoit() throws Exception {
		// A one-element array lets the lambda pass the message back; the loop ends once it is set.
		String[] message = new String[1];
		// The dialog is closed from another thread because actionPerformed runs on this one; that
		// thread polls every 50 ms.
		Thread closer = new Thread(() -> {
			while (message[0] == null) {
				for (Window w : Window.getWindows())
					if (w instanceof JDialog && w.isShowing()) {
						// The message comes from the JOptionPane that the dialog holds as its
						// first content component.
						message[0] = String.valueOf(((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).getMessage());
						w.dispose();
					}
				try {
					Thread.sleep(50);
				} catch (InterruptedException ex) {
					return;
				}
			}
		});
		closer.start();
		String out = printed(() -> {
			new PanelBiblLatex(null, null).actionPerformed(null);
			return null;
		})[1];
		// Waits at most ten seconds; if no dialog appeared, message[0] stays null and the caller's
		// assertion fails.
		closer.join(10000);
		return new String[] { message[0], out };
	}

	@Test
	void tabWritesOneBibLaTeXEntryPerBibl() throws Exception {
		TestFiles.write("bibl-tab.xml", tei("", "<head>Works cited</head>\n"
				+ "<bibl xml:id=\"macdonell1916\"><author>Macdonell, A. A.</author>\n"
				+ "<title><hi rend=\"italic\">Vedic</hi> Grammar</title><pubPlace>Oxford</pubPlace>\n"
				+ "<publisher>Clarendon</publisher><date>1916</date></bibl>\n"
				+ "<bibl><author>Whitney, W. D.</author><title>A Grammar</title><date>1889</date></bibl>\n"));
		// The leading # line is a comment, since a one-field line would stop the run as the next
		// test shows.
		TestFiles.write("biblFormatting.txt", "# layout, input, output\n" + LAYOUT + ", bibl-tab.xml, bibl-tab.bib\n");

		String[] result = pressDoit();

		assertEquals("OK", result[0]);
		assertEquals("bibl-tab.bib created\n", result[1]);
		// A bibl with an xml:id uses it as its key and one without gets its position, 2; the head
		// becomes an @comment and the italic hi becomes \emph.
		assertEquals("@comment{Works cited}\n"
				+ "@book{macdonell1916,\n  author = {Macdonell, A. A.},\n  title = {\\emph{Vedic} Grammar},\n"
				+ "  location = {Oxford},\n  publisher = {Clarendon},\n  date = {1916},\n}\n\n"
				+ "@book{2,\n  author = {Whitney, W. D.},\n  title = {A Grammar},\n  date = {1889},\n}\n\n",
				TestFiles.read("bibl-tab.bib"));
	}

	@Test
	void tabStopsAtTheFirstLineWithoutThreeFields() throws Exception {
		TestFiles.write("bibl-stop.xml", tei("", "<bibl><title>T</title></bibl>\n"));
		// Deleted first, so its absence below proves the third line never ran.
		new File("bibl-stop3.bib").delete();
		// The second line has only two fields: the first line's output is still written and
		// processing stops before the third.
		TestFiles.write("biblFormatting.txt", LAYOUT + ",bibl-stop.xml,bibl-stop1.bib\n"
				+ LAYOUT + ",bibl-stop.xml\n" + LAYOUT + ",bibl-stop.xml,bibl-stop3.bib\n");

		String[] result = pressDoit();

		assertEquals("Error: " + LAYOUT + ",bibl-stop.xml does not have 3 comma separated fields\n", result[0]);
		assertEquals("@book{1,\n  title = {T},\n}\n\n", TestFiles.read("bibl-stop1.bib"));
		assertFalse(new File("bibl-stop3.bib").exists());
	}

	@Test
	void tabReportsAMissingList() throws Exception {
		// Without biblFormatting.txt, the dialog carries the NoSuchFileException text.
		new File("biblFormatting.txt").delete();
		assertEquals("Error: java.nio.file.NoSuchFileException: biblFormatting.txt\n", pressDoit()[0]);
	}

	@Test
	void formatCommandFormatsEachTripleOfTheList() throws Exception {
		TestFiles.write("bibl-cmd.xml", tei("", "<biblStruct xml:id=\"renou1947\"><monogr><author>Renou, L.</author>\n"
				+ "<author>Filliozat, J.</author><title>L'Inde classique</title>\n"
				+ "<imprint><pubPlace>Paris</pubPlace><publisher>Payot</publisher><date>1947</date></imprint>\n"
				+ "</monogr></biblStruct>\n<biblStruct><monogr><title>Other</title></monogr></biblStruct>\n"));
		// Here layout, source and target sit on separate lines, after a comment line and a blank
		// line.
		TestFiles.write("bibl-cmd.txt", "# layout, source, target\n\n" + LAYOUT + "\nbibl-cmd.xml\nbibl-cmd.bib\n");

		String out = printed(() -> {
			Main.main(new String[] { "format=bibl-cmd.txt" });
			return null;
		})[1];

		assertEquals("Success: " + LAYOUT + ", bibl-cmd.xml, bibl-cmd.bib\n", out);
		// Two authors in one monogr are joined with " and ", and the imprint's place, publisher
		// and date map to location, publisher and date.
		assertEquals("@book{renou1947,\n  author = {Renou, L. and Filliozat, J.},\n  title = {L'Inde classique},\n"
				+ "  location = {Paris},\n  publisher = {Payot},\n  date = {1947},\n}\n\n"
				+ "@book{2,\n  title = {Other},\n}\n\n", TestFiles.read("bibl-cmd.bib"));
	}

	/**
	 * A before trigger closes the entry when the next bibl starts, predicates pick a field, a
	 * format applies only where its test holds, and an expression waits for both its paths.
	 */
	@Test
	void layoutRulesShapeTheEntries() throws Exception {
		// The dotted element path of each bibl, from which the fields and the before trigger hang.
		String p = "TEI.text.body.listBibl.bibl";
		TestFiles.write("bibl-rules-layout.xml", "<biblLayout namespacePrefix=\"x\"><generate path=\"TEI\"/>\n"
				+ "<expression template=\"@comment{%s: %s}\" paths=\"TEI.text.body.listBibl.head TEI.teiHeader.title\"/>\n"
				+ "<entry type=\"misc\"><field path=\"" + p + ".title\" name=\"title\"/>\n"
				+ "<field path=\"" + p + ".title[type=sub]\" name=\"subtitle\"/>\n"
				+ "<trigger path=\"" + p + "\" when=\"before\"/><trigger path=\"TEI.text.body.listBibl\"/></entry>\n"
				+ "<format path=\"hi\" test=\"rend=italic\" template=\"\\emph{%s}\" subordinate=\"true\"/></biblLayout>\n");
		TestFiles.write("bibl-rules.xml", tei("<title>Catalog</title>", "<head>Cited</head>\n"
				+ "<bibl><title>A <hi rend=\"italic\">B</hi><hi rend=\"bold\">C</hi></title></bibl>\n"
				+ "<bibl><title type=\"sub\">D</title></bibl>\n"));

		// The title[type=sub] predicate matches only the second bibl, so D appears as both title
		// and subtitle; the expression fills head then teiHeader title in path order, giving
		// "Cited: Catalog" though the header comes first; only the italic hi is kept, as \emph{B},
		// and the bold hi's text is absent.
		assertTrue(new PanelBiblLatexAction("bibl-rules-layout.xml", "bibl-rules.xml", "bibl-rules.bib").doit());

		assertEquals("@comment{Cited: Catalog}\n@misc{1,\n  title = {A \\emph{B}},\n}\n\n"
				+ "@misc{2,\n  title = {D},\n  subtitle = {D},\n}\n\n", TestFiles.read("bibl-rules.bib"));
	}
}
