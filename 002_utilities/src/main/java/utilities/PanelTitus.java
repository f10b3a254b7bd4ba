package utilities;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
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
import org.torneren.Regex;
import org.torneren.ResourceInputStream;
import org.torneren.SegmentSignature;
import org.torneren.SubjectClassifications;
import org.torneren.TEICatalog;
import org.torneren.TextFormatter;
import org.torneren.WordInfo;
import org.torneren.webservice.TransformMap;
import org.torneren.webservice.WebServices;

/**
 * Swing panel that runs the Titus conversion in two stages: the first button writes structure.xml
 * for hand editing, the second finishes from structure_editted.xml.
 */
public class PanelTitus
    extends JPanel
    implements ActionListener {
    String psDirectory = "";

    JEditorPane instructions;
    ResourceInputStream ris;
    Config config;
    String accentsTemplate;
    /**
     * Static, so one FSM table is shared by every instance and passed to each TEICatalog,
     * TransformMap and SegmentSignature built here.
     */
    static Hashtable<String,FSM[]>  fsmh = new Hashtable<String,FSM[]> ();
    String dataDirectory;

    JButton prepare;
    JButton doit;

    public PanelTitus(ResourceInputStream ris, Config config) throws Exception {
	this.ris = ris;
	this.config = config;
        setLayout(new BorderLayout());

        instructions = new JEditorPane();
        instructions.setContentType("text/html");
        instructions.setText("<b>Instructions for converting Titus to SL XML</b>");
        add(instructions,BorderLayout.NORTH);

        prepare = new JButton("Create structure.xml for editting");
        prepare.addActionListener(this);
        add(prepare, BorderLayout.CENTER);

        doit = new JButton("structure.xml editted, now finish");
        doit.addActionListener(this);
        add(doit, BorderLayout.SOUTH);
    
    }

    /**
     * Each branch runs its steps in order inside one try, so an exception prints its message and
     * skips every later step of that branch.
     */
    public void actionPerformed(ActionEvent ae) {
        if (ae.getSource() == prepare) {
            try {
		// Create titles.txt file -- the list of names of all the
		// texts in the Titus repository
		TEICatalog.titles = IOAssistance.openWriter("titles.txt");
		// TEICatalog.titles is a static writer that is opened just before the scan and closed just
		// after it.
		prepareCatalog(new File(config.titusDirectory));
		TEICatalog.titles.close();
		// Flatten the data: creates the records of each text
		flattenData(new File(config.titusDirectory));
		// Now make the structure.xml file, and then edit it by hand 
		TEICatalog.createStructure("Catalogs/flattened", "structure.xml");
            } catch(Exception ex) {
                System.out.println(ex.getMessage());
            }
        } else if (ae.getSource() == doit) {
            // This stage needs the Catalogs/flattened records from the first stage and the
            // hand-edited structure_editted.xml.
            try {
                // Now go ahead and process the flattened data that will be fed
		// to the web service
		processTitusTexts("structure_editted.xml", false);
		// Create the subject categories for the site
		createCategories(config.titusDirectory);
		// Print an inventory of the bracketed characters that occur
		// in the page files
		cleanupPages(String.format("%stexts",config.dataDirectory));
		// Create word lists for each text
		createWordList(new File(config.titusDirectory));
		// Partition a sample string into SLP characters
		StringBuilder sb = new StringBuilder();
		FSM.partition("devatA[=]AtmA",true,sb,FSM.slpCharacter);
            } catch(Exception ex) {
                System.out.println(ex.getMessage());
            }
        }
    }

    /**
     * Scan the Titus directories, and prepare a catalog for each TEI text
     * in the repository
     * @param f - root directory (Titus)
     **/
    public void prepareCatalog(File f)
	throws Exception {
	// Create the hash table of subject classifications
	File classFile = new File(String.format("%sTEI_MS/IndicSubjectClassification.xml",
					       config.titusDirectory));
	// Classification table read from TEI_MS/IndicSubjectClassification.xml; config.titusDirectory
	// must end with a path separator.
	Hashtable<String,String> h = 
	    new SubjectClassifications(classFile,fsmh,ris).getClassifications();
	// Now create a sorted traversal list of keys
	Enumeration<String> en = h.keys();
	ArrayList<String> a = new ArrayList<String>();
	while(en.hasMoreElements()) {
	    a.add(en.nextElement());
	}
	Collections.sort(a);
	for(String s : a) {
	}
	
	BufferedWriter bw01 = IOAssistance.openWriter("Catalogs/links.txt");
	BufferedWriter bw02 = IOAssistance.openWriter("Catalogs/texts.txt");
	prepareCatalog(f,0,h,bw01,bw02);
	bw01.close();
	bw02.close();

    }

    /**
     * Upper level prepareCatalog
     * @param f - a file
     * @param level - how deep we are in the top-level directory
     * @param h - a table of class values from the subject classifications file
     * @param all01 - BufferedWriter for building a list of all links
     * @param all02 - BufferedWriter for building a list of the text information
     *   for each text
     **/
    public void prepareCatalog(File f,
			       int level,
			       Hashtable<String,String> h,
			       BufferedWriter all01,
			       BufferedWriter all02) {
	
	// Level 0 is the root, so files are handled only when found beneath a directory.
	if (f.isDirectory()) {	
	    File files[] = f.listFiles();
	    for(File ff : files) {
		prepareCatalog(ff,level + 1,h,all01,all02);
	    }
	} else {
	    if (level > 0) {
		String path = f.getAbsolutePath();
		// The extension test ignores case, and the classification file is skipped because it is
		// not a text.
		if (path.toLowerCase().endsWith(".xml") && 
		    !path.contains("IndicSubjectClassification.xml")) {
		    try {
			System.out.format("Prepare catalog: %s\n",path);
			TEICatalog ctlg = new TEICatalog(path,h,fsmh,ris);
			String info = ctlg.extractInfo();
			String filename = f.getName();
			// Drops the four-character extension, e.g. "abc.xml" becomes "abc.jsp" under
			// web/Catalogs.
			BufferedWriter bw = IOAssistance.openWriter(
			          String.format("%sweb/Catalogs/",config.SLDirectory) + 
			          filename.substring(0,filename.length()-4) +
			          ".jsp");
			bw.write(info);
			bw.close();
			all01.write(ctlg.getLink());
			all02.write(ctlg.getTextInfo(false));
		    } catch (Throwable ex) {
			System.out.format("%s: %s\n",path,ex.getMessage());
		    }
		}
	    }
	}
    }

    /**
     * Create flattened records of Titus data
     * @param f - root of Titus
     **/
    public void flattenData(File f)
	throws Exception {
	BufferedWriter bw = IOAssistance.openWriter("Catalogs/texts.txt");
	flattenData(f, bw,0);
	// The summaries go after all of the per-text lines.
	bw.write(TEICatalog.getMissingAna());
	bw.write(TEICatalog.getTypes());
	bw.write(TEICatalog.getSegTypes());
	bw.close();
    }

    public void flattenData(File f, 
			    BufferedWriter all,
			    int level)
	throws Exception 
    {
	if (f.isDirectory()) {
	    File [] files = f.listFiles();
	    for(File ff : files) {
		flattenData(ff,all,level+1);
	    }
	} else {
	    if (level > 0) {
		String path = f.getAbsolutePath();
		if (path.toLowerCase().endsWith(".xml") && 
		    !path.contains("IndicSubjectClassification.xml")) {
		    try {
			System.out.format("Flatten data: %s\n",path);
			// No classification table is needed for flattening, so null is passed.
			TEICatalog ctlg = new TEICatalog(path,null,fsmh,ris);
			String info = ctlg.flatten();
			String filename = f.getName();
			BufferedWriter bw = IOAssistance.openWriter(
                          "Catalogs/flattened/" +
			  filename.substring(0,filename.length()-4) +
			  ".txt");
			bw.write(info);
			bw.close();
			all.write(ctlg.getTextInfo(true));
			
		    } catch (Throwable ex) {
			System.out.format("%s: %s\n",path,ex.getMessage());
		    }
		}
	    }
	}
    }

    /**
     * Generate the subject categories from the Titus data.
     * @param directory - path to the Titus data.
     **/
    public void createCategories(String directory) 
            throws Exception {
        SegmentSignature.generateCategories(directory);
    }

    /**
     * Go through the transliterated page files, collect the characters found in
     * [x] markers, and list the page types in which each character occurs.
     * Print the table.
     * @param directory - path to the data
     **/
    public static void cleanupPages(String directory) 
            throws Exception {
        Hashtable<String,ArrayList<String>> h = new Hashtable<String,ArrayList<String>>();
        File files [] = new File(directory).listFiles();
        // Captures the single character between brackets, e.g. "[=]" gives "=".
        Regex re = new Regex("","\\[(.)\\]");
        for(File file : files) {
            String fn = file.getName();
            if (fn.endsWith("roman")) {
                // Greedy match up to the last "_page", e.g. "abc_page3.roman" gives type "abc";
                // names without "_page" are skipped.
                Regex re2 = new Regex(fn,"^(.*)_page");
                String ftype = fn;
                if (re2.find()) {
                    ftype = re2.getGroup(1);
                    String s = IOAssistance.readEntireFile(file.getAbsolutePath());
                    re.reset(s);
                    while (re.find()) {
                        String ch = re.getGroup(1);
                        if (ch.indexOf("?") != -1) {
                            ch = re.getGroup(1);
                        }
                        ArrayList<String> a  = h.get(ch);
                        if (a == null) {
                            a = new ArrayList<String>();
                            h.put(ch,a);
                        }
                        // A type is listed only once per character, however often the character
                        // occurs in it.
                        if (!a.contains(ftype)) {
                            a.add(ftype);
                        }
                    }
                }
            }
        }
        Enumeration<String> en = h.keys();
        while(en.hasMoreElements()) {
            String key = en.nextElement();
            ArrayList<String> a = h.get(key);
            // The key is always one character, since the pattern captures exactly one; non-ASCII
            // ones are printed as escapes.
            if (key.charAt(0) > 127) {
                key = TextFormatter.charToSlashU(key);
            }
            // Types are sorted, but the characters come out in hash table order.
            Collections.sort(a);
            System.out.println(key);
            for(String ss : a) {
                System.out.format("\t\t%s\n",ss);
            }
            System.out.println();
        }
    }

    /**
     * Builds one table from the TEI texts and the HTML word lists, then splits it into two files
     * by the sandhiRemoved flag.
     */
    public void createWordList(File f)
            throws Exception {
        Hashtable<String,WordInfo> h = new Hashtable<String,WordInfo>();
        createWordList(f,h,0);

        // Create the word lists from the HTML versions, and add these in
        createOldWordLists(h);

        BufferedWriter bwSandhiRemoved = IOAssistance.openWriter("Catalogs/wordlistSandhiRemoved.txt");
        BufferedWriter bwContinuous = IOAssistance.openWriter("Catalogs/wordlistContinuous.txt");
        Enumeration<String> en = h.keys();
        ArrayList<String> a = new ArrayList<String>();
        while(en.hasMoreElements()) {
            a.add(en.nextElement());
        }
        Collections.sort(a);
        for(String word : a) {
            WordInfo wi = h.get(word);
            if (wi.sandhiRemoved) {
                // Each line is word,total,texts,max(file), e.g. "deva,12,3,5(kASikA)".
                bwSandhiRemoved.write(String.format("%s,%d,%d,%d(%s)\n",
                                                    word,
                                                    wi.totalfrequency,
                                                    wi.numTexts,
                                                    wi.maxfrequency,
                                                    wi.filename));
            } else {
                bwContinuous.write(String.format("%s,%d,%d,%d(%s)\n",
                                                    word,
                                                    wi.totalfrequency,
                                                    wi.numTexts,
                                                    wi.maxfrequency,
                                                    wi.filename));
            }
        }
        bwSandhiRemoved.close();
        bwContinuous.close();
    }

    /**
     * Scan the TEI XML files in order to extract words
     **/
    public void createWordList(
        File f
        ,Hashtable<String,WordInfo> h
        ,int level)
            throws Exception {
        if (f.isDirectory()) {
            File files[] = f.listFiles();
            for(File ff : files) {
                createWordList(ff,h,level + 1);
            }
        } else {
            if (level > 0) {
                String path = f.getAbsolutePath();
                if (path.toLowerCase().endsWith(".xml")) {
                    try {
                        TEICatalog ctlg = new TEICatalog(path,null,fsmh,ris);
                        // Collect words of type #trc
                        ctlg.createWordList(h,"#trc");
                        // Collect words of type #trl
                        ctlg.createWordList(h,"#trl");
                    } catch (Throwable ex) {
                        System.out.format("%s: %s\n",path,ex.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Read the word lists created in the HTML website and merge this data
     * in with the other wordlist data
     **/
    public void createOldWordLists(
        Hashtable<String,WordInfo> h)
            throws Exception {

        // Lists in this group count as sandhi removed; the next group counts as continuous.
        String filenames[] = {
            "fgveda_prAtiSAKya",
            "kASikA",
            "mahABAzya",
            "niGaRwu",
            "nirukta",
            "taittriya_prAtiSAKya",
            "vajasaneyi_prAtiSAKya",
            "vArttika",
        };
        for(String filename : filenames) {
            createOldWordList(filename,h,true);
        }
        filenames = new String[] {
            "paYcatantra",
            "rAmopAKyAna",
            "azwADyAyI",
        };
        for(String filename : filenames) {
            createOldWordList(filename,h,false);
        }
    }

    public void createOldWordList(
        String filename,
        Hashtable<String,WordInfo> h,
        boolean sandhiRemoved)
            throws Exception {
        // A line such as "12 <a>deva</a>" gives "deva"; a line that does not match is used whole.
        Regex re = new Regex("","^\\d+\\s+<a>(.*)</a>");
        // Converted to SLP1 so these words share keys with the words from the TEI texts.
        TransformMap tm = new TransformMap("*:roman->slp1",ris,fsmh);
        StringBuilder sref = new StringBuilder();
        // config.dataDirectory must end with a separator, and the wordlists directory name is
        // joined straight to the file name, e.g. "wordlistskASikA.html".
        String dir = String.format("%swordlists",config.dataDirectory);
        String path = String.format("%s%s.html",dir,filename);
        BufferedReader br = IOAssistance.openReader(path);
        String line = null;
        while((line = br.readLine())!= null) {
            if (line.trim().length() > 0) {
                String part = line;
                re.reset(line);
                if (re.find()) {
                    part = re.getGroup(1);
                }
                part = WebServices.transformString(part,tm);
                // The list that first adds a word fixes its flag; later lists with the other flag
                // do not count it.
                WordInfo wi = h.get(part);
                if (wi == null) {
                    wi = new WordInfo();
                    h.put(part,wi);
                    wi.sandhiRemoved = sandhiRemoved;
                }
                if (wi.sandhiRemoved == sandhiRemoved) {
                    // A zero working count marks the first hit in this file, so numTexts counts
                    // files, not occurrences.
                    if (wi.workingfrequency == 0) {
                        wi.numTexts++;
                    }
                    wi.workingfrequency++;
                    wi.totalfrequency++;
                }
            }
        }
        br.close();
        // Now close out this work in each WordInfo object
        Enumeration<String> en = h.keys();
        while(en.hasMoreElements()) {
            WordInfo wi = h.get(en.nextElement());
            if (wi.workingfrequency > wi.maxfrequency) {
                wi.maxfrequency = wi.workingfrequency;
                wi.filename = filename;
            }
            wi.workingfrequency = 0;
        }
    }
    
    /**
     * Process the Titus texts using the specified SegmentSignature
     * @param filename - the file containing the segment signature
     * @param debug - generate multiple output for debugging purposes
     **/
    public void processTitusTexts(String filename,boolean debug)
            throws Exception {
        // Reads the edited structure file and writes the structures from Catalogs/flattened into
        // config.dataDirectory.
        SegmentSignature ss = 
                new SegmentSignature(filename, fsmh,ris,debug);
        ss.generateStructures("Catalogs/flattened",config.dataDirectory);
    }
}
