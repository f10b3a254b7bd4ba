/*
 * A Swing panel whose button builds a Texts object from the shared Config. The object is thrown
 * away at once, so all of its work happens inside the constructor. Unlike the other panels here,
 * it shows no dialog: a failure only prints the exception's message to the console.
 */
package utilities;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JPanel;

import org.torneren.Config;
import org.torneren.ResourceInputStream;

/*
 * Creates TextsList.jsp from data/texts/texts.xml
 */
public class PanelTextsList extends JPanel implements ActionListener
{
    JEditorPane instructions;
    ResourceInputStream ris;
    Config config;

    public PanelTextsList(ResourceInputStream ris,Config config)
    {
        this.ris = ris;
        this.config = config;

        setLayout(new BorderLayout());
        instructions = new JEditorPane();
        instructions.setContentType("text/html");
        instructions.setText("<b>Creates web/TextsList.jsp from data/texts/texts.xml</b>");
        add(instructions,BorderLayout.NORTH);
        JButton doit = new JButton("Doit");
        doit.addActionListener(this);
        add(doit,BorderLayout.SOUTH);
    }

    public void actionPerformed(ActionEvent ae)
    {
    	// The instance is not kept. Any output comes from the constructor, and nothing tells the
    	// user when it finishes.
    	try { new Texts(config); }
    	catch (Exception ex) { System.out.println(ex.getMessage()); }
    }
}
