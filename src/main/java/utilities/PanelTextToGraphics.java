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
 * A panel for creating graphics from text
 */
public class PanelTextToGraphics extends JPanel implements ActionListener {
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
    public PanelTextToGraphics (ResourceInputStream ris, Config config) {
        
        this.ris = ris;
        this.config = config;
        setLayout(new BorderLayout());
        
        instructions = new JEditorPane();
        instructions.setContentType("text/html");
        instructions.setText("<b>Instructions for creating graphics from text</b>");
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
        
        // doit may throw or return false. Either way the user gets a popup, with the exception
        // message or a pointer to the console.
        PanelTextToGraphicsAction ptga = new PanelTextToGraphicsAction(config);
        String message = "";
        // The work runs on the event thread, so the panel does not respond until it finishes.
        try {
            if (ptga.doit()) { message = "Done"; } else { message = "Failed. See console."; }
        } catch (Exception ex) { message = ex.getMessage(); }
        JOptionPane.showMessageDialog(null, message);
    }
    
    
}
