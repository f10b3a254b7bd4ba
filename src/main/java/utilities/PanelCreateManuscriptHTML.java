/*
 * Shows a Swing panel with an HTML instruction pane on top and one button below. Pressing the
 * button runs PanelCreateManuscriptHTMLAction with the panel's Config and reports the outcome in a
 * modal dialog.
 */
package utilities;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.torneren.Config;
import org.torneren.ResourceInputStream;

/**
 * Panel that starts the creation of the manuscript HTML files.
 */
public class PanelCreateManuscriptHTML extends JPanel
implements ActionListener
{
	JEditorPane instructions;
	Config config;
	Annotations annotations;
	Catalog catalog;
	Pages pages;
	String manuscript;
	
	public PanelCreateManuscriptHTML(ResourceInputStream ris, Config config)
	{
		this.config = config;
		
		setLayout(new BorderLayout());
		instructions = new JEditorPane();
		instructions.setContentType("text/html");
		instructions.setText("<b>Instructions for getting formatting texts</b>");
		add(instructions,BorderLayout.NORTH);
		JButton doit = new JButton("Doit");
		doit.addActionListener(this);
		add(doit,BorderLayout.SOUTH);
	}
	
	
	@Override
	public void actionPerformed(ActionEvent ae)
	{
		// A new action object is built on every press. Its doit runs on the Swing event thread, so
		// the panel does not respond until validation and formatting have finished.
		PanelCreateManuscriptHTMLAction pcmh =
			new PanelCreateManuscriptHTMLAction(config);
		String message = "";
		if (pcmh.doit()) {
			message = "Done";
		} else {
			message = "Failed. See console.";
		}
		// With a null parent, Swing places the dialog on a default frame instead of over this
		// panel.
		JOptionPane.showMessageDialog(null,message);

	}
}
