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

public class PanelPrepareSLDocumentV2 extends JPanel implements ActionListener
{
	String psDirectory = "";
    JEditorPane instructions;
    ResourceInputStream ris;
    JTextField documentType;
    Config config;

    public PanelPrepareSLDocumentV2(ResourceInputStream ris,Config config)
    {
        this.ris = ris;
        this.config = config;
        setLayout(new BorderLayout());
        instructions = new JEditorPane();
        instructions.setContentType("text/html");
        // The popup at the end names the script as pages/_zip.sh.
        String text = 
        	"<p>This may take a while. Please wait for the popup " +
        			"that says that it is done.</p>" +
        	"<p>chmod ug+x _zip.sh and then run " +
        	"_zip.sh to create zip files</p>";
        instructions.setText(text);
        add(instructions,BorderLayout.NORTH);
        documentType = new JTextField();
        add(documentType,BorderLayout.CENTER);
        JButton doit = new JButton("Doit");
        doit.addActionListener(this);
        add(doit,BorderLayout.SOUTH);
    }

    /**
     * Runs only when <dataDirectory>texts/<name>.slp1 exists, with the name used as typed.
     * cae=true tells FileManagerV2 the catalog already exists. Its errors go only to the console,
     * and "Done" is shown even then.
     */
    public void actionPerformed(ActionEvent ae)
    {
    	boolean cae = true; // Catalog Already Existed boolean variable.
    	String textName = documentType.getText();
    	String fileName = String.format("%stexts/%s.slp1",
    							config.dataDirectory,textName);
    	File f = new File (fileName);
    	if (f.exists()){
    		try {
    			FileManagerV2 fm = new FileManagerV2(
    					config.dataDirectory, 
    					String.format("%stexts.xml",config.textsDirectory), 
    					config.SLDirectory, 
    					ris, 
    					cae, 
    					textName);
    			fm.updateFiles();
    		}
    		catch (Exception ex) {
    			System.out.println(ex.getMessage());
    		} // End try-catch block within f.exists()
    		JOptionPane.showMessageDialog(null,"Done. Now run pages/_zip.sh " +
    											"to create zip files.");
    	} else
    		JOptionPane.showMessageDialog(null, String.format("%s does not exist.", fileName));
    } // End actionPerformed() function
    
} // End class PanelPrepareSLDocumentV2
