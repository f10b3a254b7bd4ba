/*
 * A Swing panel with an editable query box, prefilled with a dotted element path that ends in a
 * bracketed attribute condition. Pressing the button hands the box's text to a new
 * PanelSearchXMLAction. That action writes its results to a file and the console, so the dialog
 * only says whether the search completed.
 */
package utilities;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import org.torneren.Config;
import org.torneren.ResourceInputStream;

/*
 * Searches the catalog XML files for the entered path query.
 */
public class PanelSearchXML extends JPanel implements ActionListener
{
    JEditorPane instructions;
    JTextArea query;
    ResourceInputStream ris;
    Config config;
    Annotations annotations;
    Catalog catalog;
    Pages pages;

    String manuscript;
    public PanelSearchXML(ResourceInputStream ris,Config config)
    {
        this.ris = ris;
        this.config = config;

        setLayout(new BorderLayout());
        // The default query selects a nested title element whose type attribute is 'commentary'.
        query = new JTextArea("TEI.teiHeader.fileDesc.sourceDesc.msDesc.msContents.msItem.msItem.title[type='commentary']",5,20);
        add(query,BorderLayout.NORTH);
        JButton doit = new JButton("Doit");
        doit.addActionListener(this);
        add(doit,BorderLayout.SOUTH);
    }

    public void actionPerformed(ActionEvent ae)
    {
    	// A new action object is made on every press, so the action itself keeps no state between
    	// searches.
    	PanelSearchXMLAction psxa = new PanelSearchXMLAction(config);
    	String message;
    	if (psxa.doit(query.getText()))
    		message = "Done.";
    	else
    		message = "Error. See console.";
        JOptionPane.showMessageDialog(null,message);
    }
}
