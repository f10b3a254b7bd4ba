/*
 * Shows an instructions pane and a Doit button for bibliography formatting. A click reads
 * biblFormatting.txt, where each line not starting with "#" names a layout file, an input file and
 * an output file separated by commas. Each triple is run through PanelBiblLatexAction, and one
 * dialog reports the overall result once all lines are handled.
 */
package utilities;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.torneren.Config;
import org.torneren.IOAssistance;
import org.torneren.ResourceInputStream;

public class PanelBiblLatex extends JPanel implements ActionListener {
	/**
	 * Debug output is switched on when debugBibl.txt exists in the working directory at class load
	 * time.
	 */
	public static boolean debugBiblLatex = new File("debugBibl.txt").exists();

	public static void debug(String message) {
		if (debugBiblLatex)
			System.out.println(message);
	}

	JEditorPane instructions;
	ResourceInputStream ris;
	Config config;
	Annotations annotations;
	Catalog catalog;
	Pages pages;
	String manuscript;

	public PanelBiblLatex(ResourceInputStream ris, Config config) {
		super();
		this.ris = ris;
		this.config = config;
		this.setLayout(new BorderLayout());

		instructions = new JEditorPane();
		instructions.setContentType("text/html");
		instructions.setText("<b>Instructions for getting formatting texts</b>");
		add(instructions, BorderLayout.NORTH);
		JButton doit = new JButton("Doit");
		doit.addActionListener(this);
		add(doit, BorderLayout.SOUTH);
	}

	public void actionPerformed(ActionEvent ae) {
		String message = "OK";

		try {
			/* Get formatting layout files to process */
			debug("Opening biblFormatting.txt\n");
			String text = IOAssistance.readEntireFile("biblFormatting.txt");
			String[] lines = text.split("\n");
			int numLines = lines.length;
			int n = 0;

			for (int i = 0; i < numLines; i++) {
				String line = lines[i].trim();
				// Blank lines are not skipped. An empty line splits into one field, which triggers
				// the three-field error and stops processing.
				if (line.startsWith("#"))
					continue;
				String[] fields = line.split(",");
				int numFields = fields.length;
				if (numFields != 3) {
					message = String.format(
							"Error: %s does not have 3 comma separated " + "fields\n", line);
					// The break stops the remaining lines, but lines before it have already been
					// processed.
					break;
				}
				for (int j = 0; j < numFields; j++) {
					fields[j] = fields[j].trim();
				}
				String layoutFile = fields[0];
				String inputFile = fields[1];
				String outputFile = fields[2];
				debug(String.format("Use %s to format %s creating %s", layoutFile, inputFile, outputFile));
				// A failed triple does not stop the loop. The message keeps the most recent
				// failure, and later successes do not reset it.
				if (!parse(layoutFile, inputFile, outputFile))
					message = String.format("Error: %s not created\n", outputFile);
				debug(String.format("--------------------------------\n\n"));
			}
		} catch (Exception ex) {
			// An exception replaces any earlier message and ends processing of the remaining
			// lines.
			message = String.format("Error: %s\n", ex.toString());
		}

		// The dialog appears only once, after the loop, whatever the outcome.
		javax.swing.JOptionPane.showMessageDialog(null, message);
	}

	/**
	 * doit prints its own failure and returns false, which is passed on so the dialog can say so.
	 */
	private boolean parse(String formatFile, String sourceFile, String targetFile) throws Exception {
		PanelBiblLatexAction pbla = new PanelBiblLatexAction(formatFile, sourceFile, targetFile);
		if (pbla.doit()) {
			// The created file is reported on the console, and only the dialog shows problems.
			System.out.format("%s created\n", targetFile);
			return true;
		}
		return false;
	}
}
