/*
 * A Swing panel that, when its button is pressed, runs an RTF conversion over an array of absolute
 * file paths written into the code. It uses the transcoder directory from the shared Config and
 * reports completion, or the exception's message, in a dialog. The constructor registers the panel
 * as the button's own listener, so actionPerformed is the only way into the conversion.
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

/*
 * Converts a fixed list of RTF files
 */
public class PanelRTFConversion extends JPanel implements ActionListener
{
    JEditorPane instructions;
    ResourceInputStream ris;
    Config config;

    public PanelRTFConversion(ResourceInputStream ris,Config config)
    {
        this.ris = ris;
        this.config = config;

        setLayout(new BorderLayout());
        instructions = new JEditorPane();
        instructions.setContentType("text/html");
        instructions.setText("<b>This still needs programmer intervention</b>");
        add(instructions,BorderLayout.NORTH);
        JButton doit = new JButton("Doit");
        doit.addActionListener(this);
        add(doit,BorderLayout.SOUTH);
    }

    public void actionPerformed(ActionEvent ae)
    {
    	// The list is fixed in code, so converting other files means editing this array; the paths
    	// only resolve on a machine with this exact directory layout.
    	String files[] = {	"/Users/jdoe/Downloads/Sample Author/Katyayana/Katyayana Sanskrit Text.rtf",
    						"/Users/jdoe/Downloads/Sample Author/Nepal Commentary/Nepal Commentary  CORRECTED.rtf",
    						"/Users/jdoe/Downloads/Sample Author/Yajnavalkya Sanskrit/1 YDh Acara Sanskrit.rtf",
    						"/Users/jdoe/Downloads/Sample Author/Yajnavalkya Sanskrit/2 YDh Vyavahara Sanskrit.rtf",
    						"/Users/jdoe/Downloads/Sample Author/Yajnavalkya Sanskrit/3 YDh Prayascitta Sanskrit.rtf"
    					 };
    	// A fresh converter is built on each button press, pointed at the configured transcoder
    	// directory.
    	RTFConverter rtfc = new RTFConverter(config.transcoderDirectory);
    	try
    	{
    		rtfc.convertPatrickFiles(files);
    		JOptionPane.showMessageDialog(null,"Done.");
    	}
    	catch (Exception ex)
    	{
    		// Any exception ends the batch at the file where it happened, and only its message
    		// text is shown, with no stack trace.
    		JOptionPane.showMessageDialog(null,ex.getMessage());    		
    	}
    }
}
