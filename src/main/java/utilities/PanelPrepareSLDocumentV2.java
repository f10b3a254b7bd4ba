package utilities;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.torneren.Config;
import org.torneren.ResourceInputStream;
import org.torneren.admin.FileManagerV2;

/**
 * A panel for preparing the SL document of a text,
 * provided the text is found in the texts folder of the data directory
 * of the configuration.
 */
public class PanelPrepareSLDocumentV2 extends JPanel implements ActionListener {
    String psDirectory = "";
    JEditorPane instructions;
    ResourceInputStream ris;
    JTextField documentType;
    Config config;

    /**
     * The panel
     * @param ris where the book text and HTML descriptions are
     * @param config the parameters
     */
    public PanelPrepareSLDocumentV2 (ResourceInputStream ris, Config config) {
        this.ris = ris;
        this.config = config;
        setLayout(new BorderLayout());
        
        instructions = new JEditorPane();
        instructions.setContentType("text/html");
        String text = "<p>This may take a while. Please wait for the popup that says that it is done."
                + "</p><p>chmod ug+x _zip.sh and then run _zip.sh to create zip files</p>";
        instructions.setText(text);
        add (instructions, BorderLayout.NORTH);
        
        documentType = new JTextField();
        add (documentType, BorderLayout.CENTER);
        
        JButton doit = new JButton("Doit");
        doit.addActionListener(this);
        add(doit, BorderLayout.SOUTH);
    }
    
    /**
     * Action done when button pressed
     * @param ae Is not used.
     */
    public void actionPerformed(ActionEvent ae) {
        boolean cae = true;
        String textName = documentType.getText();
        // dataDirectory is joined by plain concatenation, so it must end with a separator. The
        // typed name must match an existing .slp1 file.
        String fileName = String.format("%stexts/%s.slp1", this.config.dataDirectory,textName);
        File f = new File(fileName);
        if (f.exists()) {
            try {
                FileManagerV2 fm = new FileManagerV2(this.config.dataDirectory,
                        String.format("%stexts.xml",this.config.textsDirectory),this.config.SLDirectory,this.ris,cae,textName);
                fm.updateFiles(this.config);
                JOptionPane.showMessageDialog(null, "Done. Now run pages/_zip.sh to create zip files.");
            } catch (Exception ex) { System.out.println(ex.getMessage()); JOptionPane.showMessageDialog(null, ex.getMessage()); }
        } else {
            JOptionPane.showMessageDialog(null, String.format("%s does not exist.",fileName));
        }
    }   
}
