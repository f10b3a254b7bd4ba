/*
 * Turns the TEI header files under config.dictionaryHeadersDirectory into HTML dictionary catalog
 * pages. The button loads the subject classification table once and then walks the directory tree
 * recursively. Each XML file is handed to TEICatalog together with that table and the shared FSM
 * cache, and the extracted text is written to a .html file of the same base name. A failure in one
 * file is printed and the walk continues.
 */
package utilities;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JPanel;

import org.torneren.Config;
import org.torneren.FSM;
import org.torneren.IOAssistance;
import org.torneren.ResourceInputStream;
import org.torneren.SubjectClassifications;
import org.torneren.TEICatalog;

/**
 * Panel for creating HTML dictionary catalogs from TEI headers.
 * 
 * The FSM machines are cached in fsmh and re-used
 * across catalogs.
 * 
 */
public class PanelDictionaryCatalogFromTEI extends JPanel
implements ActionListener
{
	private JEditorPane instructions;
	private ResourceInputStream ris;
	private Config config;
	/**
	 * Static, so machines built for one catalog are reused by later catalogs and by every panel
	 * instance.
	 */
	static Hashtable<String,FSM[]> fsmh = new Hashtable<String,FSM[]>();
	
	private JButton doit;
	
	public PanelDictionaryCatalogFromTEI(ResourceInputStream ris, Config config)
	throws Exception
	{
		this.ris = ris;
		this.config = config;
		
		setLayout(new BorderLayout());
		instructions = new JEditorPane();
		instructions.setContentType("text/html");
		instructions.setText("<b>Instructions for converting creating a HTML dictionary catalog from a TEI file</b>");
		add(instructions,BorderLayout.NORTH);	
				
		doit = new JButton("Do it");
		doit.addActionListener(this);
		add(doit,BorderLayout.SOUTH);
				
	}
		
	
	public void actionPerformed(ActionEvent ae)
	{
		try {
			prepareCatalog(new File(config.dictionaryHeadersDirectory));
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
		}
	}
	
	public void prepareCatalog(File f)
		throws Exception
	{

		// The titus directory setting is joined directly to the relative path, so it must end with
		// a separator.
		File classFile = new File(String.format("%sTEI_MS/IndicSubjectClassification.xml",
				config.titusDirectory));
		
		Hashtable<String,String> h = new SubjectClassifications(classFile,config).getClassifications();
		Enumeration<String> en = h.keys();
		ArrayList<String> a = new ArrayList<String>();
		while (en.hasMoreElements()) {
			a.add(en.nextElement());
		}
		
		Collections.sort(a);
		prepareCatalog(f,0,h);
			
	}
		
	/**
	 * level is 0 only for the starting File, and each step into a directory adds one. Files
	 * directly inside the start directory therefore arrive at level 1.
	 */
	public void prepareCatalog(File f, int level, Hashtable<String,String> h)
	{
		
		if (f.isDirectory()) {
			for (File ff : f.listFiles()) {
				prepareCatalog(ff, level+1,h);	
			}
		} else
		if (level > 0) {//ignore the root directory files (if any)
			String path = f.getAbsolutePath();
			if (path.toLowerCase().endsWith(".xml")) {
				// The classification file supplies the input table, so it is not converted itself.
				if (path.contains("IndicSubjectClassification.xml")) {
					return;
				}

				try {
					TEICatalog ctlg =
					new TEICatalog(path,h,fsmh,ris, "Catalogs/templateDictionary.txt");
					String info = ctlg.extractInfo();
					
					String filename = f.getName();
					BufferedWriter bw = IOAssistance.openWriter(
						String.format("%s%s",
						config.dictionaryHeadersHTMLDirectory, filename.substring(0,filename.length()-4) + ".html"));
					bw.write(info);
					bw.close();

 				} catch (Throwable ex) {
					System.out.format("%s: %s\n",path,ex.getMessage());
 				}
			}
		} 
	}
}
