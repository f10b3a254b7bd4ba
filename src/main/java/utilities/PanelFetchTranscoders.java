/*
 * Shows an instruction pane and a button. Pressing the button runs PanelFetchTranscodersAction,
 * which downloads the four transcoding scripts from the local service into the js folder under
 * config.htmlDirectory. A dialog then says whether this succeeded.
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
 * Panel that starts fetching the transcoding files.
 */
public class PanelFetchTranscoders extends JPanel
implements ActionListener
{
	JEditorPane instructions;
	ResourceInputStream ris;
	Config config;
	Annotations annotations;
	Catalog catalog;
	Pages pages;
	String manuscript;
	
	public PanelFetchTranscoders(ResourceInputStream ris, Config config)
	{
		this.ris = ris;
		this.config = config;
		
		setLayout(new BorderLayout());
		instructions = new JEditorPane();
		instructions.setContentType("text/html");
		instructions.setText("<b>Instructions for getting transcoding files</b>");
		add(instructions,BorderLayout.NORTH);
		JButton doit = new JButton("Doit");
		doit.addActionListener(this);
		add(doit,BorderLayout.SOUTH);
	}
	
	
	@Override
	public void actionPerformed(ActionEvent ae)
	{
		// Each press builds a new action, and the downloads block the Swing event thread. Each
		// script gets up to two tries, each with a 45-second timeout.
		PanelFetchTranscodersAction pmta =
			new PanelFetchTranscodersAction(config);
		String message = "";
		if (pmta.doit()) {
			message = "Done";
		} else {
			message = "Failed. See console.";
		}
		JOptionPane.showMessageDialog(null,message);

	}
}
