package utilities;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.nio.charset.Charset;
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
 * A panel for converting TEI catalog entries into HTML summaries.
 * For each catalog entry, it creates a HTML summary file and puts it
 * in the text headers HTML directory. It also writes titles.txt and,
 * in Catalogs, creates links.txt and texts.txt
 */
public class PanelTextCatalogFromTEI extends JPanel implements ActionListener {
    private JEditorPane instructions;
    private ResourceInputStream ris;
    private Config config;
    /**
     * Static, so every instance and every run shares one table, and each TEICatalog receives it.
     */
    static Hashtable<String,FSM[]> fsmh = new Hashtable<String,FSM[]>();
    private JButton doit;
    
    /**
     * The panel
     * @param ris where the book text and HTML descriptions are
     * @param config the parameters
     */
    public PanelTextCatalogFromTEI (ResourceInputStream ris, Config config) throws Exception {
        this.ris = ris;
        this.config = config;
        setLayout(new BorderLayout());
        
        instructions = new JEditorPane();
        instructions.setContentType("text/html");
        instructions.setText("<b>Instructions for converting creating a HTML text catalog from a TEI file</b>");
        add (instructions, BorderLayout.NORTH);
        
        doit = new JButton("Do it");
        doit.addActionListener(this);
        add(doit, BorderLayout.SOUTH);
    }
    
    /**
     * Action done when button pressed
     * @param ae Is not used.
     */
    public void actionPerformed(ActionEvent ae) {
        try {
            // Set before the walk and closed after it, also when the walk throws.
            TEICatalog.titles = IOAssistance.openWriter("titles.txt");
            try { prepareCatalog(new File(this.config.textHeadersDirectory)); } finally { TEICatalog.titles.close(); }
        } catch (Exception ex) { System.out.println(ex.getMessage()); }
    }
    
    /**
     * Create various summaries and indexes relating to TEI catalogs
     * @param f a TEI file or directory
     * @throws Exception if the file cannot be read
     */
    public void prepareCatalog(File f) throws Exception {
        
        File classFile = new File(String.format("%sTEI_MS/IndicSubjectClassification.xml", this.config.titusDirectory));
        Hashtable<String,String> h = (new SubjectClassifications (classFile, config)).getClassifications();
        Enumeration<String> en = h.keys();
        ArrayList<String> a = new ArrayList<String>();
        while (en.hasMoreElements()) { a.add(en.nextElement()); }
        Collections.sort(a);
        BufferedWriter bw01 = IOAssistance.openWriter("Catalogs/links.txt");
        BufferedWriter bw02 = IOAssistance.openWriter("Catalogs/texts.txt");
        // The walk starts at level 0 and only files at level 1 or deeper are converted, so the
        // configured path must be a directory.
        prepareCatalog(f, 0, h, bw01, bw02);
        bw01.close(); bw02.close();
    }

    /**
     * Create various summaries and indexes relating to TEI catalogs
     * @param f a TEI file or directory
     * @param level the level of the tree
     * @param h the classifications hashtable
     * @param all01 is Catalogs/links.txt
     * @param all02 is a table of texts
     */
        public void prepareCatalog(File f, int level,Hashtable<String,String> h,
                BufferedWriter all01, BufferedWriter all02) {
	if (f.isDirectory()) {
            for (File ff : f.listFiles()) {
                prepareCatalog(ff, level+1,h,all01,all02);
            }
        } else {
            if (level > 0) {
                String path = f.getAbsolutePath();
                    // Only XML files, except the subject classification
               if (path.toLowerCase().endsWith(".xml") &&
                        (!path.contains("IndicSubjectClassification.xml"))) {
                    try {
                    TEICatalog ctlg = new TEICatalog(path,h, fsmh, ris, "Catalogs/templateText.txt");
                    String info = ctlg.extractInfo();
                    String filename = f.getName();
                    // The last four characters are replaced: "a.XML" becomes "a.html".
                    BufferedWriter bw = IOAssistance.openWriter
                            (String.format("%s%s", this.config.textHeadersHTMLDirectory,
                            filename.substring(0, filename.length() - 4) + ".html"));
                    bw.write(info);
                    bw.close();
                    
                    // links and texts entries are written only after the HTML file has been
                    // written.
                    all01.write(ctlg.getLink());
                    all02.write(ctlg.getTextInfo(false));
                    } catch (Throwable ex) {
                        System.out.format("%s: %s\n", path, ex.getMessage());
                    }
                }
            }
        }
     }
}
