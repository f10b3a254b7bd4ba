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
 * A panel for creating MARC files from a TEI catalog
 */
public class PanelMARCFiles extends JPanel implements ActionListener {
    /**
     * The whole run happens on the event thread, so the window stays unresponsive until the dialog
     * appears.
     */
    JEditorPane instructions;
    ResourceInputStream ris;
    Config config;
    Annotations annotations;
    Catalog catalog;
    Pages pages;
    String manuscript;
    
    /**
     * The panel
     * @param ris where the book text and HTML descriptions are
     * @param config the parameters
     */
    public PanelMARCFiles (ResourceInputStream ris, Config config) {
        
        this.ris = ris;
        this.config = config;
        setLayout(new BorderLayout());
        
        instructions = new JEditorPane();
        instructions.setContentType("text/html");
        instructions.setText("<b>Instructions for creating MARC files</b>");
        add (instructions, BorderLayout.NORTH);
        
        JButton doit = new JButton("Doit");
        doit.addActionListener(this);
        add(doit, BorderLayout.SOUTH);
    }
    
    /**
     * Action done when button pressed
     * @param ae Is not used.
     */
    public void actionPerformed(ActionEvent ae) {
        
        // A new action per click rereads mapmarc.xml. Failure details reach only the console,
        // because doit catches everything and returns false.
        PanelMARCFilesAction pmfa = new PanelMARCFilesAction(config);
        String message = "";
        if (pmfa.doit()) { message = "Done"; } else { message = "Failed. See console."; }
        JOptionPane.showMessageDialog(null, message);
    }
    
}
