/*
 * Builds the main window on the Swing event thread from copies of the shipped config.txt and
 * config.xml placed in the working folder. It collects the title of every tab in its tabbed panes,
 * disposes the window, and checks the count and two known titles.
 */
package utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class MainWindowTest {

	@Test
	void windowOpensWithItsTabsFromTheShippedSettings() throws Exception {
		for (String name : new String[] { "config.txt", "config.xml" })
			Files.copy(new File(TestFiles.settingsFolder(), name).toPath(), new File(name).toPath(),
					StandardCopyOption.REPLACE_EXISTING);
		List<String> titles = new ArrayList<>();
		// invokeAndWait blocks until construction is done; checked exceptions are wrapped because
		// Runnable cannot throw them, and invokeAndWait rethrows them wrapped in
		// InvocationTargetException.
		SwingUtilities.invokeAndWait(() -> {
			try {
				Main main = new Main();
				for (Component c : main.getContentPane().getComponents())
					if (c instanceof JTabbedPane) {
						JTabbedPane jtp = (JTabbedPane) c;
						for (int i = 0; i < jtp.getTabCount(); i++)
							titles.add(jtp.getTitleAt(i));
					}
				main.dispose();
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		});
		assertEquals(21, titles.size(), titles.toString());
		assertTrue(titles.contains("Create Paths"), titles.toString());
		assertTrue(titles.contains("LIES table"), titles.toString());
	}
}
