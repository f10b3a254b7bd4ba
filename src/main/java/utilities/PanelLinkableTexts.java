/*
 * A Swing panel that lists text names read from the master catalog and, when the button is
 * pressed, builds a line-by-line link structure for the selected text. It reads the text's .deva
 * file into line spans and attaches one annotation per manuscript to each line. It then checks the
 * results and serializes the TextStructure to a .bin file. If entry 0 is selected, it runs this
 * for every other entry without per-text popups. The fields report, catalog, annotations, pages
 * and textType are shared between methods and overwritten per text and per manuscript. After each
 * text, the whole report is written to textLinksReport.txt.
 */
package utilities;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.torneren.Annotation;
import org.torneren.Config;
import org.torneren.IOAssistance;
import org.torneren.LineInfo;
import org.torneren.ManuscriptInfo;
import org.torneren.ResourceInputStream;
import org.torneren.TextFormatter;
import org.torneren.TextStructure;

/**
 * A panel for processing linkable texts
 */
public class PanelLinkableTexts extends JPanel implements ActionListener {
    JEditorPane instructions;
    JList lb;
    ResourceInputStream ris;
    Config config;
    Annotations annotations;
    Catalog catalog;
    Pages pages;
    String textType;
    DefaultListModel model;
    JScrollPane lbScrollPane;
    /**
     * Never cleared, so it grows across every button press and every text in a batch, and each
     * writeReport writes its full accumulated content.
     */
    StringBuilder report = new StringBuilder();
    /**
     * Null when the catalog could not be read; the constructor then stops early, so the list and
     * button are never added.
     */
    ArrayList<String> texts;
    
    /**
     * The panel
     * @param ris where the book text and HTML descriptions are
     * @param config the parameters
     */
    public PanelLinkableTexts (ResourceInputStream ris, Config config) {
        
        this.ris = ris;
        this.config = config;
        setLayout(new BorderLayout());
        
        instructions = new JEditorPane();
        instructions.setContentType("text/html");
        instructions.setText("<b>Instructions for linkable texts</b>");
        add (instructions, BorderLayout.NORTH);
        
        Dimension listBoxSize = new Dimension(250,500);
        lb = new JList();
        lbScrollPane = new JScrollPane(lb);
        lbScrollPane.setPreferredSize(listBoxSize);
        lbScrollPane.setMinimumSize(new Dimension(250, 100));
        model = new DefaultListModel();
        lb.setModel(model);
        texts = getTexts();
        // On failure only the instructions are shown; the error went into report, but nothing
        // writes the report here.
        if (texts == null) { return; }
        for (int i = 0; i < texts.size(); i++) {
            model.add(i, texts.get(i));
        }
        add(lbScrollPane, BorderLayout.CENTER);
        lb.setVisible(true);
        JButton doit = new JButton("Doit");
        doit.addActionListener(this);
        add(doit, BorderLayout.SOUTH);
    }
    
    /**
     * Returns null rather than throwing, after appending the catalog path and exception message to
     * the report.
     */
    private ArrayList<String> getTexts() {
        try {
            TextNames tn = new TextNames(config.masterCatalog);
            return tn.getTexts();
        } catch (Exception ex) {
            this.report.append(String.format("%s:%s\n", config.masterCatalog, ex.getMessage()));
            return null;
        }
    }
    
    /**
     * Action done when button pressed
     * @param ae Is not used.
     */
    public void actionPerformed(ActionEvent ae) {
        int idx = lb.getSelectedIndex ();
        // Index 0 acts as "process all": entries 1 to size-1 run without popups, followed by one
        // summary popup, so entry 0 itself is never processed.
        if (idx == 0) {
            int len = model.size();
            for (int i = 1; i < len; i++) {
                processText(i, false);
                System.out.format("%s done.\n", model.get(i));
            }
            showMessage(true, "See textLinksReport.txt");
        } else { processText(idx, true); }
    }
    
    private void processText(int idx, boolean showCompletionPopup) {
        int lineStart = 0;
        int lineEnd = 0;


            // textIndex.html lists every text and is rewritten on each call, so a batch run
            // rewrites it once per text; a failure here is only printed and processing continues.
            try {
                BufferedWriter bw = IOAssistance.openWriter("textIndex.html");
                bw.write("<html><head><title>Texts Index</title></head><body>");
                for (int i = 0; i < texts.size(); i++) {
                    bw.write(String.format("<a target='x' href='../LoadText?text=%s'>%s</a><br/>\n",
                            texts.get(i), texts.get(i)));
                }
                bw.write("</body></html>"); bw.close();
            } catch (Exception ex) { System.out.format("Writing index.html failed with %s\n", ex.getMessage()); }
            
        try {
            StringBuilder sb = new StringBuilder();
            this.textType = (String) this.model.get(idx);
            // Kept because textType may be replaced by "BhG" below; the catalog and annotation
            // lookups use this original name, while the .deva file, Pages and the .bin file use
            // the replacement.
            String originalTextType = this.textType;
            // the report is a field, used by many methods
            this.report.append(String.format("\n--------------------\nText type: %s\n", this.textType));
            TextStructure ts = new TextStructure();
            String actualfn = String.format("%s%s.deva", config.textsDirectory, this.textType);
            File f = new File(actualfn);
            if (!f.exists()) {
                // When the named file is missing, only a name ending in BagavadgItA.deva falls
                // back to the BhG file; any other missing file is reported and ends this text.
                if (actualfn.endsWith("BagavadgItA.deva")) {
                    this.textType = "BhG";
                    actualfn = String.format("%s%s.deva", config.textsDirectory, this.textType);
                } else {
                    this.report.append(String.format("%s does not exist\n", actualfn));
                    writeReport(this.report);
                    showMessage(showCompletionPopup, String.format("%s does not exist.", actualfn));
                    return;
                }

            }
            // Read the master text file into an array of lines
            ts.lineInfo = readLines(this.textType,"deva");
            // This early return writes the report itself, because the final writeReport after the
            // try block is skipped by return.
            if (ts.lineInfo.size() == 0) {
                this.report.append(String.format("%s has no lines.\n", actualfn));
                writeReport(this.report);
                showMessage(showCompletionPopup, String.format("%s has no lines.", actualfn));
                return;
            }
            int numLines = ts.lineInfo.size();
            this.report.append(String.format("# of lines: %d\n", numLines));
            catalog = new Catalog(config.masterCatalog,originalTextType);
            int numManuscripts = this.catalog.manuscripts.size();
            // Manuscript i is both its position in ts.manuscriptDirectories and the index into
            // every LineInfo.annotations list, so each manuscript must add exactly one entry per
            // line for the lists to stay aligned.
            for (int i = 0; i < numManuscripts; i++) {
                ManuscriptInfo mi = this.catalog.manuscripts.get(i);
                String dn = mi.directoryName;
                ts.manuscriptDirectories.add(mi);
                this.report.append(String.format("%s ", dn));
                this.annotations = new Annotations(String.format("%s%s/%s", config.imageAnnotations, originalTextType, mi.directoryName), config);
                if (annotations.parse(this.report)) {
                    pages = new Pages (config.imagesLayout, config.imageAnnotations,textType,mi.directoryName);
                    // pages is a field; verifyFilenames later reads its prefixes, so it must be
                    // set before that call for the same manuscript.
                    mi.prefixes = pages.prefixes; // Otherwise, when converting to text we don't know which prefixes to search for
                    sb.setLength(0);
                    this.annotations.identifyLines(sb, i, ts.lineInfo);
                    // Counts lines that got an image for this manuscript; the report line becomes,
                    // for example, "dirA (12)".
                    int count = 0;
                    for (int j = 0; j < numLines; j++) {
                        LineInfo li = ts.lineInfo.get(j);
                        Annotation a = li.annotations.get(i);
                        if (a != null) { if (a.image != null) { count++; }}
                    }
                    this.report.append(String.format("(%d)\n", count));
                    if (sb.length() > 0) { this.report.append(sb.toString()); }
                } else {
                    this.report.append(String.format("%s does not exist or some file not well-formed.\n", mi.directoryName));
                    // Adds one empty Annotation per line so this manuscript still occupies index i
                    // in every line's list.
                    this.fixup(ts.lineInfo);
                }
                // Runs even when parsing failed, in which case pages still holds the previous
                // manuscript's or text's value.
                this.verifyFilenames(ts, i);
            }
            this.report.append("\n----------------------\n");
            this.verifyAnnotations(ts);
            System.out.println(ts.toString());
            
            // With forOCR false, only the .bin branch runs. The OCR branch groups consecutive
            // lines whose first-manuscript annotation shares an image, writing one ImageInfo line
            // with start and end line numbers each time the image changes.
            boolean forOCR = false;
            if (forOCR) {
                String lastImage = null;
                BufferedWriter bw = IOAssistance.openWriter("OCRInfo.txt");
                int i = 0, j = 0;
                for (LineInfo li : ts.lineInfo) {
                    i++; j = 0;
                    for (Annotation an : li.annotations) {
                        j++;
                        if (an != null) { if (j == 1) {
                            if (lastImage == null) { lastImage = an.image; lineStart = i; }
                            else if (!an.image.equals(lastImage)) {

                                bw.write(String.format("new ImageInfo(\"%s\", %d, %d),\n",
                                    lastImage, lineStart, lineEnd));
                                lineStart = i;
                                if (lineStart == 3032) { lineStart = 3032; }
                                lastImage = an.image;
                            }
                            lineEnd = i;
                        }
                    }
                }
                }
                bw.close();
            } else {
                // Uses textType, so a BagavadgItA run is saved as BhG.bin.
                String fn = String.format("%s%s.bin", config.textsDirectory, this.textType);
        
                FileOutputStream fos = new FileOutputStream (fn);
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                // finally closes the stream even when writeObject throws; that exception then
                // reaches the outer catch.
                try { oos.writeObject(ts); } finally { oos.close(); }
            }
            
        
            showMessage(showCompletionPopup, "See textLinksReport.txt");
        } catch (Exception ex) {
            // Any failure goes to the report and to the popup, shown only outside batch mode. The
            // report is still written after it.
            this.report.append(String.format("%s\n", ex.getMessage()));
            showMessage(showCompletionPopup, ex.getMessage());
        }
        // Reached after success and after a caught exception, but not after the early returns,
        // which write the report themselves.
        writeReport(this.report);
    }
        
    /**
     * Counts two kinds of problem: a line whose annotation count differs from the number of
     * manuscripts, and a non-null annotation with no image. Only the first two are reported in
     * detail; for 5 problems it writes 2 detail lines and "... plus 3 more". Reported line numbers
     * are 0-based list indices.
     */
    private void verifyAnnotations(TextStructure ts) {
        int numManuscripts = ts.manuscriptDirectories.size();
        int len = ts.lineInfo.size();
        int errorCount = 0;
        for (int i = 0; i < len; i++) {
            LineInfo li = ts.lineInfo.get(i);
            int numAnnotations = li.annotations.size();
            if (li.annotations.size() != numManuscripts) {
                if (errorCount < 2) { this.report.append(String.format("\tLine %d has %d annotations but %d are expected.\n", i, li.annotations.size(), numManuscripts)); }
                errorCount++;
            } else {
                for (int j = 0; j < numAnnotations; j++) {
                    Annotation a = li.annotations.get(j);
                    if (a != null) { if (a.image == null) {
                        if (errorCount < 2) { this.report.append(String.format("\tAnnotation for line %d "
                        + "never set for %s\n", i,
                                    ts.manuscriptDirectories.get(j).directoryName)); }
                        errorCount++;
                    }}
                }
            }
        }
        if (errorCount > 2) { this.report.append(String.format("\t... plus %d more\n", errorCount-2)); }
    }
    
    /**
     * For each line with an image in this manuscript, completeNames returns the candidate files
     * under imagesSitaAnnotated using the manuscript's prefixes. An image with no match is
     * reported once per image name through the errors table, while more than two matches are
     * reported every time; exactly two matches pass silently.
     */
    private void verifyFilenames(TextStructure ts, int manuscriptNumber) {
        Hashtable<String,Boolean> errors = new Hashtable<String,Boolean>();
        int numLines = ts.lineInfo.size();
        String manuscript = ts.manuscriptDirectories.get(manuscriptNumber).directoryName;
        ArrayList<String> prefixes =
                ts.manuscriptDirectories.get(manuscriptNumber).prefixes;
        // Once set, it stays true for the rest of the loop, so the prefix list is appended again
        // after every later image line when pages has more than one prefix.
        boolean ambiguous = false;
        for (int j = 0; j < numLines; j++) {
            try {
            Annotation a = ts.lineInfo.get(j).annotations.get(manuscriptNumber);
            if (a != null) { if (a.image != null) {
                ArrayList<String> imageFiles;
                imageFiles = TextFormatter.completeNames(config.imagesSitaAnnotated,
                        manuscript,a.image,prefixes);
                if (imageFiles.size() == 0) {
                    if (errors.get(a.image) == null) {
                        this.report.append(String.format("\t%s not found\n", a.image));
                        errors.put(a.image,Boolean.TRUE);
                    }
                } else if (imageFiles.size() > 2) {
                    this.report.append(String.format("\t%s is ambiguous ", a.image));
                    ambiguous = true;
                    for (String fn: imageFiles) { this.report.append(String.format("%s ", fn)); }
                    this.report.append("\n");
                }
                if (ambiguous && pages.prefixes.size() > 1) { this.report.append("\t**More than one prefix found. Will be searched in the following order:\n");
                    for (String page : pages.prefixes) { this.report.append(String.format("\t%s\n", page)); }
                }
            }}
            } catch (Exception ex) {
                System.out.println(ex.getMessage());
            }
        }
    }
        
    
    private void showMessage(boolean show, String msg) {
        if (show) { JOptionPane.showMessageDialog(null, msg);}
    }
    
    /**
     * Appends exactly one annotation to every line, matching the one-entry-per-manuscript layout
     * that verifyAnnotations checks.
     */
    private void fixup(ArrayList<LineInfo> lineInfo) {
        for (LineInfo li: lineInfo) {
            li.annotations.add(new Annotation());
        }
    }
    
    private void writeReport(StringBuilder report) {
        try {
            // Overwrites the file with the whole report each time, so the last write holds every
            // text processed since the panel was created.
            BufferedWriter bw = IOAssistance.openWriter("textLinksReport.txt");
            bw.write(report.toString());
            bw.close();
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        }
    }
    
    /**
     * Read a file and return an array list of the lines in that file.
     *
     * @param filename is the name of the "book text file"
     * @param encoding is "deva" or "slp1"
     * @return An array list for each line, that contains the start and end of each "line"
     * that is a line of the "book", not a line of a (separate) manuscript
     * @throws Exception if the file cannot be found
     */
    public ArrayList<LineInfo> readLines(String filename, String encoding) throws Exception {
        // Any character below space ends a line, and a run of them ends only one, so "\r\n" and
        // blank lines add no entries. end is the index of the terminating character. For "ab\ncd"
        // this gives {0,2} and {3,4}: the last line has no terminator, so its end is its own last
        // character. An empty file yields no entries.
        ArrayList<LineInfo> lineInfo = new ArrayList<LineInfo>();
        // The BhG fallback is taken only when the missing file's name is exactly BagavadgItA.deva,
        // and it always uses the deva extension; a missing file under any other name fails in
        // readEntireFile.
        String fn = String.format("%s%s.%s", config.textsDirectory, filename, encoding);
        File f = new File(fn);
        if (!f.exists()) {
            if (f.getName().equals("BagavadgItA.deva")) {
                fn = String.format("%s%s.%s", config.textsDirectory, "BhG","deva");
            }
        }
        String text = IOAssistance.readEntireFile(fn);
        int len = text.length();
        LineInfo li = new LineInfo();
        boolean start = true; boolean end = false;
        for (int i = 0; i < len; i++) {
            char ch = text.charAt(i);
            if (ch < ' ') { // control character, e.g. \n or \r
                if (! end) {
                    // lineno is set to the entry's index in the returned list, so line numbers run
                    // 0, 1, 2 without gaps.
                    li.lineno = lineInfo.size();
                    li.end = i;
                    lineInfo.add(li);
                    li = new LineInfo();
                    end = true; start = true;
                }
            } else {
                if (start) {
                    li.start = i; start = false; end = false; }
            }
        }
        // Flushes a final line that has text but no terminating control character; here end is
        // len-1, the last character itself.
        if (! start) { li.lineno = lineInfo.size(); li.end = len-1; lineInfo.add(li); }
        return lineInfo;
    }
    
    
}
