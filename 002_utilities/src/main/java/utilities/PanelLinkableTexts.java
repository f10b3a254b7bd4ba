package utilities;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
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

/*
 * Links the lines of each text to the manuscript image annotations and writes the result in bin form.
 */
public class PanelLinkableTexts extends JPanel implements ActionListener
{
    JEditorPane instructions;
    JList lb;
    ResourceInputStream ris;
    Config config;
    Annotations annotations;
    Catalog catalog;
    Pages pages;									// information about the images for one manuscript
    String textType;								// e.g., "BhG"
    DefaultListModel model;
    JScrollPane lbScrollPane;
    /**
     * Never cleared: each run appends to it, and each writeReport rewrites textLinksReport.txt
     * with everything gathered since the panel was created.
     */
    StringBuilder report = new StringBuilder();

    public PanelLinkableTexts(ResourceInputStream ris,Config config)
    {
        this.ris = ris;
        this.config = config;

        setLayout(new BorderLayout());
        instructions = new JEditorPane();
        instructions.setContentType("text/html");
        instructions.setText("<b>Instructions for linkable texts</b>");
        add(instructions,BorderLayout.NORTH);
        Dimension listBoxSize = new Dimension(250,500);
        lb = new JList();
        lbScrollPane = new JScrollPane(lb);
        lbScrollPane.setPreferredSize(listBoxSize);
        lbScrollPane.setMinimumSize(new Dimension(250,100));

        model = new DefaultListModel();
        lb.setModel(model);
        // If the catalog can't be read, the constructor stops here: the panel keeps only the
        // instructions, with no list, no Doit button and no textIndex.html.
        ArrayList<String> texts = getTexts();
        if (texts == null)
            return;
        for (int i=0;i<texts.size();i++)
            model.add(i, texts.get(i));
        add(lbScrollPane,BorderLayout.CENTER);
        lb.setVisible(true);
        
        try
        {
        	// Failure to write textIndex.html is only printed to the console; the list and button
        	// are still added.
        	BufferedWriter bw = IOAssistance.openWriter(
        				"textIndex.html");
	        bw.write("<html><head><title>Texts Index</title></head><body>");
	        for (int i=0 ; i<texts.size() ; i++)
	        	bw.write(
	        		String.format(
	        			"<a target='x' href='http://localhost:8080/ManuscriptViewer/LoadText?text=%s'>%s</a><br/>\n",
	        			texts.get(i),texts.get(i)));
	        bw.write("</body></html>");
	        bw.close();
	    }
	    catch (Exception ex)
	    {
	    	System.out.format("Writing index.html failed with %s\n",ex.getMessage());
	    }
        JButton doit = new JButton("Doit");
        doit.addActionListener(this);
        add(doit,BorderLayout.SOUTH);
    }
    
    // get the list of all texts
    private ArrayList<String> getTexts()
    {
    	// On failure returns null and records the cause in report as "catalog:message".
    	try
    	{
    		TextNames tn = new TextNames(config.masterCatalog);
    		return tn.getTexts();
    	}
    	catch (Exception ex)
    	{
    		report.append(String.format("%s:%s\n",config.masterCatalog,ex.getMessage()));
    	}
    	return null;
    }
    
    public void actionPerformed(ActionEvent ae)
    {
    	// The entry at index 0 means "process all". Any other index processes that one text with a
    	// popup. With no selection the index is -1, and processText reports the resulting
    	// exception.
    	int idx = lb.getSelectedIndex();
    	if (idx == 0)
    	{
    		int len = model.size();
    		// Starts at 1 so the entry at index 0 is not itself treated as a text.
    		for (int i=1 ; i<len ; i++)
    		{
    			this.processText(i,false);
    			System.out.format("%s done.\n",model.get(i));
    		}
    		this.showMessage(true,"See textLinksReport.txt");    		
    	}
    	else
    		processText(idx,true);
    }
    
    // index is an index into the list box
    private void processText(int idx,boolean showCompletionPopup)
    {
    	try
    	{
	    	// Every path out of this method writes the report: the early returns write it
	    	// themselves, and the rest fall through to the final writeReport.
	    	StringBuilder sb = new StringBuilder();
	        textType = (String)model.get(idx);
	        // originalTextType keeps the list name for the catalog and annotation lookups.
	        // textType may switch to "BhG" and is used for the text file, Pages and the .bin name.
	        String originalTextType = textType;
	        this.report.append(String.format("\n--------------------\nText type: %s\n",textType));
	        TextStructure ts = new TextStructure();
	        String actualfn = String.format("%s%s.deva",config.textsDirectory,textType);
	        if (!new File(actualfn).exists())
	        {
	        	// Only a missing BagavadgItA.deva falls back to BhG.deva; any other missing text
	        	// stops here.
	        	if (actualfn.endsWith("BagavadgItA.deva"))
	        	{
	        		textType = "BhG";
	        		actualfn = String.format("%s%s.deva",config.textsDirectory,textType);
	        	}
	        	else
	        	{
	        		this.report.append(String.format("%s does not exist\n",actualfn));
	        		writeReport(this.report);
	        		showMessage(showCompletionPopup,String.format("%s does not exist.",actualfn));
	        		return;        		
	        	}
	        }
	        // readLines repeats the same fallback check on the file name.
	        ts.lineInfo = readLines(textType,"deva");			// read in the lines of text
	        if (ts.lineInfo.size() == 0)
	        {
	            this.report.append(String.format("%s has no lines.\n",actualfn));
	            writeReport(this.report);
	        	showMessage(showCompletionPopup,String.format("%s has no lines.",actualfn));
        		return;        		
	        }
	        int numLines = ts.lineInfo.size();
	        this.report.append(String.format("# of lines: %d\n",numLines));
	        catalog = new Catalog(config.masterCatalog,originalTextType); // build list of manuscripts available for textType
	        // Annotation slot i of every LineInfo belongs to manuscript i of
	        // ts.manuscriptDirectories, so both must be filled in this loop's order.
	        // verifyAnnotations checks that every line ends with one slot per manuscript.
	        int numManuscripts = catalog.manuscripts.size();   // we need to marshal all the available manuscripts
	        for (int i=0 ; i<numManuscripts ; i++)	// loop over all available manuscripts
	        {
	            ManuscriptInfo mi = catalog.manuscripts.get(i);
	            String dn = mi.directoryName;
	            ts.manuscriptDirectories.add(mi);
	            this.report.append(String.format("%s ",dn));
	            annotations = new Annotations(String.format("%s%s/%s",config.imageAnnotations,originalTextType,mi.directoryName),config);
	            if (annotations.parse(this.report))					// read in the annotations for this manuscript
	            {
	            	// we need the prefixes for the selected manuscript as a search order
	            	pages = new Pages(config.imagesLayout,config.imageAnnotations,textType,mi.directoryName);
	            	// Stored on the manuscript so verifyFilenames can search image names in this
	            	// prefix order.
	            	mi.prefixes = pages.prefixes;
	            	// Reused for each manuscript, so it is cleared to keep messages under the
	            	// manuscript that produced them.
	            	sb.setLength(0);
	            	annotations.identifyLines(sb,i,ts.lineInfo);	// identify the lines that are linked by the annotations for this manuscript.
	            	// Counts lines linked to an image in this manuscript. It is reported after the
	            	// directory name, e.g. "ms1 (42)".
	            	int count = 0;
	            	for (int j=0 ; j<numLines ; j++)
	            	{
	            		LineInfo li = ts.lineInfo.get(j);
	            		Annotation a = li.annotations.get(i);
	            		if (a != null && a.image != null)
	            			count++;
	            	}
	            	this.report.append(String.format("(%d)\n",count));
	            	if (sb.length() > 0)
	                	this.report.append(sb.toString());
	            }
	            else
	            {
	            	this.report.append(String.format(
	            			"%s does not exist or some file not well-formed.\n",mi.directoryName));
	            	// Adds an empty Annotation to every line so slot i exists even when this
	            	// manuscript's annotations couldn't be parsed.
	            	this.fixup(ts.lineInfo);
	            }
	            this.verifyFilenames(ts,i);			// verifies that every image ref corresponds to an image
	        }
	        this.report.append("\n----------------------\n");
	        this.verifyAnnotations(ts);
	        // Java serialization of the whole TextStructure; readers need compatible
	        // TextStructure, LineInfo and Annotation classes.
	        String fn = String.format("%s%s.bin",config.textsDirectory,textType);
	    	FileOutputStream fos = new FileOutputStream(fn);
	    	ObjectOutputStream oos = new ObjectOutputStream(fos);
	    	oos.writeObject(ts);
	    	oos.close();
	        showMessage(showCompletionPopup,"See textLinksReport.txt");
    	}
    	catch (Exception ex)
    	{
    		// Any exception skips the .bin write or leaves the file incomplete. The message is
    		// shown only when popups are on.
    		showMessage(showCompletionPopup,ex.getMessage());
    	}
    	writeReport(this.report);
    }

    // verify that annotations match the # of manuscripts
    private void verifyAnnotations(TextStructure ts)
    {
    	int numManuscripts = ts.manuscriptDirectories.size();
    	LineInfo li;
    	int len = ts.lineInfo.size();
    	int errorCount = 0;
    	for (int i=0 ; i<len ; i++)
    	{
    		li = ts.lineInfo.get(i);
    		int numAnnotations = li.annotations.size();
    		if (li.annotations.size() != numManuscripts)
    		{
    			if (errorCount < 2)
		    		this.report.append(String.format(
		    			"\tLine %d has %d annotations but %d are expected.\n",
		    			i,li.annotations.size(),
		    			numManuscripts));
    			errorCount++;
    		}
    		else
    		{
    	    	for (int j=0 ; j<numAnnotations ; j++)
    	    	{
    	    		Annotation a = li.annotations.get(j);
    	    		if (a != null && a.image == null)
    	    		{
    	    			
    	    			if (errorCount < 2)
	    	    			this.report.append(String.format("\tAnnotation for line %d never set for %s\n",
	    	    						i,ts.manuscriptDirectories.get(j).directoryName));
	    	    		errorCount++;
    	    		}
    	    	}
    	    }
    	}
    	if (errorCount > 2)
    		this.report.append(String.format("\t... plus %d more\n",errorCount-2));
    }
    
    // verify that every image ref corresponds to an image
    private void verifyFilenames(TextStructure ts,int manuscriptNumber)
    {
    	Hashtable<String,Boolean> errors = new Hashtable<String,Boolean>();
    	LineInfo li;
    	Annotation a;
    	int numLines = ts.lineInfo.size();
    	String manuscript = ts.manuscriptDirectories.get(manuscriptNumber).directoryName;
    	ArrayList<String> prefixes = ts.manuscriptDirectories.get(manuscriptNumber).prefixes;
    	boolean ambiguous = false;
    	for (int j=0 ; j<numLines ; j++)
    	{
    		try
    		{
    			li = ts.lineInfo.get(j);
    			a = li.annotations.get(manuscriptNumber);
    			if (a != null && a.image != null)
    			{
    				ArrayList<String> imageFiles = TextFormatter.completeNames(
    						config.imagesSitaAnnotated,manuscript,a.image,prefixes); 
    				if (imageFiles.size() == 0)
    				{
    					if (errors.get(a.image) == null)
    					{
    						this.report.append(String.format("\t%s not found\n",a.image)); 
    						errors.put(a.image,Boolean.TRUE);  /* Record the error. */
    					}
    				}
    				else if (imageFiles.size() > 2)
    				{
    					this.report.append(String.format("\t%s is ambiguous ",a.image));
    					ambiguous = true;
    					for (String fn : imageFiles)
    						this.report.append(String.format("%s ",fn));
    					this.report.append("\n");
    				}
    				// Once ambiguous is set, the prefix order is appended after every later linked
    				// line of this manuscript.
    				if (ambiguous && pages.prefixes.size() > 1)
    				{
    					this.report.append("\t**More than one prefix found. Will be searched in the following order:\n");
    					for (String page : pages.prefixes)
    						this.report.append(String.format("\t%s\n",page));
    				}
    			}
    		}
    		catch (Exception ex)
    		{
    			System.out.println(ex.getMessage());
    		}
    	}
    }
    
    private void showMessage(boolean show,String msg)
    {
    	if (show)
    		JOptionPane.showMessageDialog(null,msg);
    }
    
    private void fixup(ArrayList<LineInfo> lineInfo)
    {
    	for (LineInfo li : lineInfo)
    		li.annotations.add(new Annotation());
    }
    
    /**
     * Overwrites textLinksReport.txt with the whole buffer; failures reach only the console.
     */
    private void writeReport(StringBuilder report)
    {
    	try
    	{
    		BufferedWriter bw = IOAssistance.openWriter(
    				"textLinksReport.txt");
    		bw.write(report.toString());
    		bw.close();
    	}
    	catch (Exception ex)
    	{
    		System.out.println(ex.getMessage());
    	}  	
    }
    
    /**
     * Splits the text into line spans. Any char below 32 ends a line, and a run of them counts as
     * one break. For "ab\n\ncd": line 0 has start 0, end 2; line 1 has start 4, end 5. A
     * terminated line ends at its break index; an unterminated last line ends at len-1. An empty
     * text gives one line with end -1.
     */
    public ArrayList<LineInfo> readLines(String filename,String encoding) throws Exception
    {
        ArrayList<LineInfo> lineInfo = new ArrayList<LineInfo>();
        String fn = String.format("%s%s.%s",config.textsDirectory,filename,encoding);
        File f = new File(fn);
        if (!f.exists() && f.getName().equals("BagavadgItA.deva"))
        {
        	fn = String.format("%s%s.%s",config.textsDirectory,"BhG",encoding);
        	
        }
        String text = IOAssistance.readEntireFile(fn);
        int len = text.length();
        char ch;
        LineInfo li = new LineInfo();
        boolean start = true;
        boolean end = false;
        for (int i=0 ; i<len ; i++)
        {
            ch = text.charAt(i);
            if (ch < 32)
            {
                if (!end)	// ignore multiple end of lines
                {
                    li.lineno = lineInfo.size();
                    li.end = i;
                    lineInfo.add(li);
                    li = new LineInfo();
                    end = true;
                    start = true;
                }
            }
            else if (start)
            {
                li.start = i;
                start = false;
                end =  false;
            }
        }
        if (!end)	// text does not end with eol
        {
            li.end = len - 1;
            lineInfo.add(li);
        }
        return lineInfo;
    }
}
