package utilities;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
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

public class PanelTitus extends JPanel implements ActionListener
{

    String psDirectory = "";
    JEditorPane instructions;
    ResourceInputStream ris;
    Config config;
    String accentsTemplate;
    /**
     * Static, so one table serves every PanelTitus instance and every walk. It is only handed on
     * to each TEICatalog, TransformMap and SegmentSignature created here.
     */
    static Hashtable<String, FSM[]> fsmh = new Hashtable<>();
    String dataDirectory;
    JButton prepare, doit;

    public PanelTitus(ResourceInputStream ris, Config config) throws Exception
    {
        this.ris = ris;
        this.config = config;

        this.setLayout(new BorderLayout());
        instructions = new JEditorPane();
        instructions.setContentType("text/html");
        instructions.setText("<b>Instructions for converting Titus to SL XML</b>");

        this.add(instructions, BorderLayout.NORTH);
        prepare = new JButton("Create structure.xml for editting");
        prepare.addActionListener(this);
        this.add(prepare, BorderLayout.CENTER);

        doit = new JButton("structure.xml editted, now finish");
        doit.addActionListener(this);
        this.add(doit, BorderLayout.SOUTH);
    }

    @Override
    public void actionPerformed(ActionEvent ae)
    {
        // Buttons are told apart by reference, so these fields must hold the very buttons
        // registered in the constructor.
        if (ae.getSource() == prepare)
        {
            try
            {
                // TEICatalog.titles is static. It is opened before the catalog walk and closed
                // right after it, also when the walk fails.
                TEICatalog.titles = IOAssistance.openWriter("titles.txt");
                try { prepareCatalog(new File(config.titusDirectory)); } finally { TEICatalog.titles.close(); }

                // Now, flatten the data
                flattenData(new File(config.titusDirectory));

                // Runs after flattenData. flattenData must follow prepareCatalog because it
                // reopens Catalogs/texts.txt in append mode after prepareCatalog has closed it.
                TEICatalog.createStructure("Catalogs/flattened", "structure.xml");
            } catch (Exception ex)
            {
                // A failure is only printed, and the remaining steps of the stage are skipped.
                System.out.println(ex.getMessage());
            }
        } else if (ae.getSource() == doit)
        {
            // The file read is structure_editted.xml, not structure.xml, so the edited copy must
            // be saved under that name.
            try
            {
                // Create the structure segmentation signatures from the editted structure file
                processTitusTexts("structure_editted.xml", false);
                // Create the categorical inventory from Titus segmentation data
                createCategories(config.titusDirectory);
                // dataDirectory is joined to "texts" with no separator, so it must end with one.
                cleanupPages(String.format("%stexts", config.dataDirectory));
                // Get a word list where each distinct word is defined as if all
                // sandhi are removed, or when its continuous natural text
                createWordList(new File(config.titusDirectory));
                StringBuilder sb = new StringBuilder();
                FSM.partition("devatA[=]AtmA", true, sb, FSM.slpCharacter);
            } catch (Exception ex)
            {
                System.out.println(ex.getMessage());
            }
        }
    }

    public void prepareCatalog(File f) throws Exception
    {
        // titusDirectory is joined with no separator, so it must end with one.
        File classFile = new File(String.format("%sTEI_MS/IndicSubjectClassification.xml", config.titusDirectory));
        Hashtable<String, String> h = new SubjectClassifications(classFile, config).getClassifications();
        Enumeration<String> en = h.keys();
        ArrayList<String> a = new ArrayList<>();
        while (en.hasMoreElements())
        {
            a.add(en.nextElement());
        }
        Collections.sort(a);
        for (String s : a)
        {
        }
        // flattenData later adds to this same Catalogs/texts.txt.
        BufferedWriter bw01 = IOAssistance.openWriter("Catalogs/links.txt");
        // Both cumulative files are created fresh here.
        BufferedWriter bw02 = IOAssistance.openWriter("Catalogs/texts.txt");
        // The walk starts at level 0, so a plain file given as f is skipped and only files found
        // inside the directory are read.
        prepareCatalog(f, 0, h, bw01, bw02);
        bw01.close();
        bw02.close();

    }

    public void prepareCatalog(File f, int level, Hashtable<String, String> h, BufferedWriter all01, BufferedWriter all02)
    {
        if (f.isDirectory())
        {
            for (File ff : f.listFiles())
            {
                prepareCatalog(ff, level + 1, h, all01, all02);
            }
        } else if (level > 0)
        {
            String path = f.getAbsolutePath();
            // The .xml test ignores case. Any path containing the classification file's name is
            // skipped, so it is not cataloged as a text.
            if (path.toLowerCase().endsWith(".xml") && !path.contains("IndicSubjectClassification.xml"))
            {
                try
                {
                    System.out.format("Prepare catalog: %s\n", path);
                    TEICatalog ctlg = new TEICatalog(path, h, fsmh, ris, "Catalogs/templateText.txt");
                    // write the text structure
                    String info = ctlg.extractInfo();
                    String filename = f.getName();
                    // Dropping the last four characters strips ".xml", so "abc.xml" yields
                    // abc.html in config.textHeadersHTMLDirectory, which is joined with no
                    // separator.
                    BufferedWriter bw = IOAssistance.openWriter(String.format("%s%s", config.textHeadersHTMLDirectory, filename.substring(0, filename.length() - 4) + ".html"));
                    bw.write(info);
                    bw.close();
                    // Append catalog information onto cumulative files
                    all01.write(ctlg.getLink());
                    all02.write(ctlg.getTextInfo(false));
                } catch (Throwable ex)
                {
                    // Throwable is caught per file, so one bad file is logged and the walk
                    // continues. Nothing reports the failure to the caller.
                    System.out.format("%s: %s\n", path, ex.getMessage());
                }
            }
        }
    }

    /**
     * Opens Catalogs/texts.txt for appending in UTF-8, so prepareCatalog's lines stay. It then
     * walks the tree and adds three TEICatalog summaries once, after every file is done.
     */
    public void flattenData(File f) throws Exception
    {
        // Appends, so the lines that prepareCatalog wrote stay.
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream("Catalogs/texts.txt", true), "UTF-8"));
        flattenData(f, bw, 0);
        bw.write(TEICatalog.getMissingAna());
        bw.write(TEICatalog.getTypes());
        bw.write(TEICatalog.getSegTypes());
        bw.close();
    }

    public void flattenData(File f, BufferedWriter all, int level) throws Exception
    {
        if (f.isDirectory())
        {
            for (File ff : f.listFiles())
            {
                flattenData(ff, all, level + 1);
            }
        } else if (level > 0)
        {
            String path = f.getAbsolutePath();
            if (path.toLowerCase().endsWith(".xml") && !path.contains("IndicSubjectClassification.xml"))
            {
                try
                {
                    System.out.format("Flatten data: %s\n", path);
                    // Passes null for the classification table, unlike prepareCatalog, and asks
                    // getTextInfo for the flattened form.
                    TEICatalog ctlg = new TEICatalog(path, null, fsmh, ris, "Catalogs/templateText.txt");
                    // write the text structure
                    String info = ctlg.flatten();
                    String filename = f.getName();
                    // "abc.xml" becomes Catalogs/flattened/abc.txt, the directory that
                    // createStructure and processTitusTexts read.
                    BufferedWriter bw = IOAssistance.openWriter("Catalogs/flattened/" + filename.substring(0, filename.length() - 4) + ".txt");
                    bw.write(info);
                    bw.close();
                    // Append catalog information onto cumulative files
                    all.write(ctlg.getTextInfo(true));
                } catch (Throwable ex)
                {
                    System.out.format("%s: %s\n", path, ex.getMessage());
                }
            }
        }
    }

    public void createCategories(String directory) throws Exception
    {
        SegmentSignature.generateCategories(directory);
    }

    /**
     * Prints a report and changes no file. For each character found in single-character brackets
     * such as "[x]" in files whose names end in "roman", it lists the sorted, distinct name
     * prefixes of the files that contain it.
     */
    public static void cleanupPages(String directory) throws Exception
    {
        Hashtable<String, ArrayList<String>> h = new Hashtable<>();
        File[] files = new File(directory).listFiles();
        String fn, s;

        // Built once with empty input and reset to each file's text below. Group 1 is the single
        // character between the brackets.
        Regex re = new Regex("", "\\[(.)\\]");
        for (File file : files)
        {
            fn = file.getName();
            if (fn.endsWith("roman"))
            {
                // Greedy .* makes the prefix run to the last "_page", so "ab_page3.roman" gives
                // ftype "ab". Files without "_page" are skipped.
                Regex re2 = new Regex(fn, "^(.*)_page");
                String ftype = fn;
                if (re2.find())
                {
                    ftype = re2.getGroup(1);
                    s = IOAssistance.readEntireFile(file.getAbsolutePath());
                    re.reset(s);
                    while (re.find())
                    {
                        String ch = re.getGroup(1);
                        if (ch.indexOf("?") != -1)
                        {
                            ch = re.getGroup(1);
                        }
                        ArrayList<String> a = h.get(ch);
                        if (a == null)
                        {
                            a = new ArrayList<>();
                            h.put(ch, a);
                        }
                        if (!a.contains(ftype))
                        {
                            a.add(ftype);
                        }
                    }
                }
            }

        }
        // Hashtable enumeration follows no set order, so characters print unsorted, and only each
        // prefix list is sorted.
        Enumeration<String> en = h.keys();
        while (en.hasMoreElements())
        {
            String key = en.nextElement();
            ArrayList<String> a = h.get(key);
            // A key whose first character is above 0x7f is printed through
            // TextFormatter.charToSlashU instead of raw.
            if (key.charAt(0) > 0x7f)
            {
                key = TextFormatter.charToSlashU(key);
            }
            Collections.sort(a);
            System.out.println(key);
            for (String ss : a)
            {
                System.out.format("\t\t%s\n", ss);
            }
            System.out.println();
        }
    }

    /**
     * Fills one map from every XML file under f, then from the HTML word lists, and writes each
     * word in sorted order to one of two files by its sandhiRemoved flag. A line reads
     * word,total,texts,max(file): "deva,7,3,4(kASikA)" means 7 uses in 3 sources, with the most,
     * 4, in kASikA.
     */
    public void createWordList(File f) throws Exception
    {
        Hashtable<String, WordInfo> h = new Hashtable<>();
        createWordList(f, h, 0);
        // Add in old word lists
        createOldWordLists(h);
        WordInfo wi;
        BufferedWriter bwSandhiRemoved = IOAssistance.openWriter("Catalogs/wordlistSandhiRemoved.txt");
        BufferedWriter bwContinuous = IOAssistance.openWriter("Catalogs/wordlistContinuous.txt");
        Enumeration<String> en = h.keys();
        ArrayList<String> a = new ArrayList<>();
        while (en.hasMoreElements())
        {
            a.add(en.nextElement());
        }
        Collections.sort(a);
        for (String word : a)
        {
            wi = h.get(word);
            if (wi.sandhiRemoved)
            {
                bwSandhiRemoved.write(String.format("%s,%d,%d,%d(%s)\n", word, wi.totalfrequency, wi.numTexts, wi.maxfrequency, wi.filename));
            } else
            {
                bwContinuous.write(String.format("%s,%d,%d,%d(%s)\n", word, wi.totalfrequency, wi.numTexts, wi.maxfrequency, wi.filename));
            }
        }
        bwSandhiRemoved.close();
        bwContinuous.close();
    }

    public void createWordList(File f, Hashtable<String, WordInfo> h, int level) throws Exception
    {
        if (f.isDirectory())
        {
            for (File ff : f.listFiles())
            {
                createWordList(ff, h, level + 1);
            }
        } else if (level > 0)
        {
            String path = f.getAbsolutePath();
            // Unlike the other walks, this one does not skip IndicSubjectClassification.xml.
            if (path.toLowerCase().endsWith(".xml"))
            {
                try
                {
                    TEICatalog ctlg = new TEICatalog(path, null, fsmh, ris, "Catalogs/templateText.txt");
                    // Both calls add into the same map h.
                    ctlg.createWordList(h, "#trc");
                    ctlg.createWordList(h, "#trl");
                } catch (Throwable ex)
                {
                    System.out.format("%s: %s\n", path, ex.getMessage());
                }
            }
        }
    }

    /**
     * The first group is read with sandhiRemoved true and the second with false. A word first
     * added here takes its group's flag.
     */
    public void createOldWordLists(Hashtable<String, WordInfo> h) throws Exception
    {
        String[] filenames = new String[]
        {
            "fgveda_prAtiSAKya", "kASikA", "mahABAzya", "niGaRwu", "nirukta", "taittriya_prAtiSAKya", "vajasaneyi_prAtiSAKya", "vArttika"
        };
        for (String filename : filenames)
        {
            createOldWordList(filename, h, true);
        }
        filenames = new String[]
        {
            "paYcatantra", "rAmopAKyAna", "azwADyAyI"
        };
        for (String filename : filenames)
        {
            createOldWordList(filename, h, false);
        }
    }

    /**
     * Counts each non-blank line of dataDirectory/wordlists/<filename>.html as one occurrence of
     * its word in this source.
     */
    public void createOldWordList(String filename, Hashtable<String, WordInfo> h, boolean sandhiRemoved) throws Exception
    {

        // Lines of the form digits, whitespace, <a>word</a> yield just the word; any other
        // non-blank line is used whole.
        Regex re = new Regex("", "^\\d+\\s+<a>(.*)</a>");
        // A new TransformMap from roman to slp1 is built for each list file.
        TransformMap tm = new TransformMap("*:roman->slp1", ris, fsmh);

        StringBuilder sb = new StringBuilder();
        String dir = String.format("%swordlists/", config.dataDirectory);
        String path = String.format("%s%s.html", dir, filename);
        BufferedReader br = IOAssistance.openReader(path);
        String line = null;
        while ((line = br.readLine()) != null)
        {
            if (line.trim().length() > 0)
            {
                String part = line;
                re.reset(line);
                if (re.find())
                {
                    part = re.getGroup(1);
                }
                part = WebServices.transformString(part, tm);
                WordInfo wi = h.get(part);
                if (wi == null)
                {
                    wi = new WordInfo();
                    h.put(part, wi);
                    wi.sandhiRemoved = sandhiRemoved;
                }
                // A word whose flag differs from this list's flag is left uncounted, so the two
                // kinds of list never add to one entry.
                if (wi.sandhiRemoved == sandhiRemoved) // Reject conflicting frequency sources 
                {
                    // workingfrequency counts within the current file only, so numTexts rises once
                    // per file containing the word. Three lines of one word in kASikA give
                    // numTexts +1, workingfrequency 3 and totalfrequency +3.
                    if (wi.workingfrequency == 0)
                    {
                        wi.numTexts++;
                    }
                    wi.workingfrequency++;
                    wi.totalfrequency++;
                }
            }
        }
        br.close();
        // Each entry whose count in this file beats its best so far records this file; for
        // example, 3 > 2 sets maxfrequency 3 and filename kASikA, and a tie keeps the earlier
        // file. Resetting workingfrequency for every entry lets the next file count from zero.
        Enumeration<String> en = h.keys();
        WordInfo wi;
        while (en.hasMoreElements())
        {
            wi = h.get(en.nextElement());
            if (wi.workingfrequency > wi.maxfrequency)
            {
                wi.maxfrequency = wi.workingfrequency;
                wi.filename = filename;
            }
            wi.workingfrequency = 0;
        }

    }

    /**
     * Builds segmentation signatures from the given structure file, then generates structures from
     * Catalogs/flattened with config.dataDirectory. debug is passed through to SegmentSignature.
     */
    public void processTitusTexts(String filename, boolean debug) throws Exception
    {
        SegmentSignature ss = new SegmentSignature(filename, fsmh, ris, debug);
        ss.generateStructures("Catalogs/flattened", config.dataDirectory);
    }
}
