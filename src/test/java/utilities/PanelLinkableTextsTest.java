/*
 * Tests the tab that links each line of a text to the image regions annotated for it.
 * linkableTexts builds a self-contained data tree under a prefix folder and returns a Config
 * naming its parts. Each test makes the tab from that config, selects a list entry, and uses
 * pressAndCloseDialog to run the action on a new thread and dismiss the dialog that ends it.
 * Results are read back from the serialized TextStructure in texts/<name>.bin, from
 * textLinksReport.txt and from textIndex.html.
 */
package utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;
import org.torneren.Config;
import org.torneren.TextStructure;

class PanelLinkableTextsTest {

	/** Runs the button's action on its own thread and closes the dialog it opens; returns its message. */
	static String pressAndCloseDialog(Runnable press) throws Exception {
		// The action runs off the test thread so this loop can find and close its dialog, polling
		// every 100 ms for up to 600 rounds, about a minute.
		Thread t = new Thread(press);
		t.start();
		for (int n = 0; n < 600; n++) {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing()) {
					Object message = ((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).getMessage();
					w.dispose();
					// Joined after dispose so that the action's later file writes are finished
					// before the caller reads them.
					t.join();
					return String.valueOf(message);
				}
			Thread.sleep(100);
		}
		fail("no dialog");
		return null;
	}

	/**
	 * Texts of three lines, each in the catalog with manuscript m1, whose two annotation files link
	 * the last two lines to pages p001 and p002; the page layout and the images.
	 */
	static Config linkableTexts(String p, String... texts) throws Exception {
		StringBuilder catalog = new StringBuilder("<catalog>");
		for (String text : texts) {
			// Every text gets the same manuscript entry M1 with directory m1.
			catalog.append("<manuscript id='M1'><directoryName>m1</directoryName><textType>" + text + "</textType></manuscript>");
			// Lines 0-3, 4-6 and 7-9.
			TestFiles.write(p + "texts/" + text + ".deva", "\u0930\u093e\u092e\n\u0935\u0928\n\u0917\u0924\n");
			String dir = p + "annotations/" + text + "/m1/";
			// start 4 to 6 covers the second line and start 7 to 9 the third, so the first line
			// gets no annotation.
			TestFiles.write(dir + "001.xml", "<annotations width='600'>"
					+ "<annotation start='4' end='6' x1='10' y1='20' x2='300' y2='40'/></annotations>");
			TestFiles.write(dir + "002.xml", "<annotations width='600'>"
					+ "<annotation start='7' end='9' x1='10' y1='60' x2='300' y2='80'/></annotations>");
		}
		TestFiles.write(p + "catalog.xml", catalog + "</catalog>");
		// Page names carry a p before the number, which shows up below as the prefixes [p].
		TestFiles.write(p + "layout.xml", "<index><directory name='m1'><page name='p001.jpg'/>"
				+ "<page name='p002.jpg'/></directory></index>");
		TestFiles.write(p + "images/m1/p001.jpg", "");
		TestFiles.write(p + "images/m1/p002.jpg", "");
		return TestFiles.config(p + "config.xml", "masterCatalog", p + "catalog.xml", "textsDirectory", p + "texts/",
				"imageAnnotations", p + "annotations/", "imagesLayout", p + "layout.xml", "imagesSitaAnnotated",
				p + "images/", "dataDirectory", p + "data/", "textHeadersJsonManuscriptDirectory", p + "json/",
				"transcoderDirectory", new File(TestFiles.settingsFolder(), "transcoders").getPath());
	}

	@Test
	void doitLinksEachLineToItsImageAndReportsTheLineWithout() throws Exception {
		PanelLinkableTexts panel = new PanelLinkableTexts(null, linkableTexts("linkTexts/", "kaTre"));
		// Entry 1 is the text itself; the next test selects entry 0 to run all texts.
		assertEquals("kaTre", panel.model.get(1));
		panel.lb.setSelectedIndex(1);

		assertEquals("See textLinksReport.txt", pressAndCloseDialog(() -> panel.actionPerformed(null)));

		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream("linkTexts/texts/kaTre.bin"))) {
			TextStructure ts = (TextStructure) in.readObject();
			assertEquals("m1", ts.manuscriptDirectories.get(0).directoryName);
			assertEquals("[p]", ts.manuscriptDirectories.get(0).prefixes.toString());
			assertNull(ts.lineInfo.get(0).annotations.get(0));
			assertEquals("001.xml", ts.lineInfo.get(1).annotations.get(0).image);
			// y2 comes from the region in 001.xml.
			assertEquals(40, ts.lineInfo.get(1).annotations.get(0).y2);
			assertEquals("002.xml", ts.lineInfo.get(2).annotations.get(0).image);
		}
		String report = TestFiles.read("textLinksReport.txt");
		assertTrue(report.contains("# of lines: 3\nm1 (2)\n"), report);
		assertFalse(report.contains("not found"), report);
		assertTrue(TestFiles.read("textIndex.html").contains("href='../LoadText?text=kaTre'>kaTre</a>"));
	}

	@Test
	void allTextsReportsATextThatFails() throws Exception {
		PanelLinkableTexts panel = new PanelLinkableTexts(null, linkableTexts("linkAll/", "kaTre"));
		// A folder in place of kaTre.bin makes writing it fail, and the report carries the
		// exception message.
		new File("linkAll/texts/kaTre.bin").mkdirs();
		panel.lb.setSelectedIndex(0);

		assertEquals("See textLinksReport.txt", pressAndCloseDialog(() -> panel.actionPerformed(null)));

		String report = TestFiles.read("textLinksReport.txt");
		assertTrue(report.contains("linkAll/texts/kaTre.bin (Is a directory)\n"), report);
	}

	@Test
	void anAnnotationInsideALineKeepsItWhenTheNextLiesOnALaterLine() throws Exception {
		Config config = linkableTexts("linkInside/", "vana");
		TestFiles.write("linkInside/annotations/vana/m1/001.xml", "<annotations width='600'>"
				+ "<annotation start='1' end='2' x1='10' y1='20' x2='300' y2='40'/></annotations>");
		PanelLinkableTexts panel = new PanelLinkableTexts(null, config);
		panel.lb.setSelectedIndex(1);
		pressAndCloseDialog(() -> panel.actionPerformed(null));

		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream("linkInside/texts/vana.bin"))) {
			TextStructure ts = (TextStructure) in.readObject();
			assertEquals("001.xml", ts.lineInfo.get(0).annotations.get(0).image);
			assertNull(ts.lineInfo.get(1).annotations.get(0));
			assertEquals("002.xml", ts.lineInfo.get(2).annotations.get(0).image);
		}
	}
}
