/*
 * Drives the tab that prepares a named text. doit builds the tab with a config pointing at
 * slprep_data/ and slprep_SL/, types the name, presses Doit on a new thread, and returns the
 * message of the dialog it shows. The tests check the copied .slp page and the Devanagari .deva
 * file. Where a zip program exists, they also check that the generated _zip.sh packs the page.
 */
package utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipFile;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.torneren.ResourceInputStreamImpPath;

class PanelPrepareSLDocumentV2Test {

	/** Types name into the tab, presses Doit and gives the message of the dialog it shows. */
	static String doit(String name) throws Exception {
		PanelPrepareSLDocumentV2 panel = new PanelPrepareSLDocumentV2(
				new ResourceInputStreamImpPath(new File(TestFiles.settingsFolder(), "transcoders").getPath()),
				TestFiles.config("slprep.xml", "dataDirectory", "slprep_data/", "textsDirectory", "slprep_data/texts/",
						"SLDirectory", "slprep_SL/"));
		panel.documentType.setText(name);
		Thread press = new Thread(() -> panel.actionPerformed(null));
		press.start();
		// Polls up to 600 times; the sleep sits in the for update, so each scan is followed by a
		// 50 ms wait, about 30 seconds in all.
		for (int i = 0; i < 600; i++, Thread.sleep(50))
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing()) {
					String message = (String) ((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).getMessage();
					// Disposal goes through the event thread, and press is joined before returning
					// so the action's files are complete.
					SwingUtilities.invokeAndWait(w::dispose);
					press.join();
					return message;
				}
		throw new AssertionError("no dialog");
	}

	@Test
	void textGetsItsPageDevaAndAZipScriptThatRuns() throws Exception {
		String slp1 = "rAmo vanaM gacCati\nsIte\n";
		TestFiles.write("slprep_data/texts/rAmAyaRa.slp1", slp1);

		assertEquals("Done. Now run pages/_zip.sh to create zip files.", doit("rAmAyaRa"));

		assertEquals(slp1, TestFiles.read("slprep_data/pages/rAmAyaRa.slp"));
		assertEquals("रामो वनं गच्छति\nसीते\n", TestFiles.read("slprep_data/texts/rAmAyaRa.deva"));
		// The zip part is skipped rather than failed where no zip program is on the path.
		assumeTrue(new ProcessBuilder("sh", "-c", "command -v zip").start().waitFor() == 0, "zip is not installed");
		assertEquals(0, new ProcessBuilder("sh", "slprep_data/pages/_zip.sh").inheritIO().start().waitFor());
		try (ZipFile zip = new ZipFile("slprep_data/pages/rAmAyaRa.zip")) {
			assertEquals(slp1, new String(zip.getInputStream(zip.getEntry("rAmAyaRa.slp")).readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	@Test
	void unknownTextAndAFailedPreparationAreReported() throws Exception {
		assertEquals("slprep_data/texts/nosuchtext.slp1 does not exist.", doit("nosuchtext"));
		TestFiles.write("slprep_data/texts/broken.slp1", "rAma\n");
		// A folder in place of the .slp output makes the write fail, and the dialog shows the
		// exception message.
		new File("slprep_data/pages/broken.slp").mkdirs();
		assertEquals("slprep_data/pages/broken.slp (Is a directory)", doit("broken"));
	}
}
