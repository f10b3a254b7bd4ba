/*
 * Builds HTML for the manuscript catalogs in config.catalogEntriesWithFacsimiles. doit loads the
 * layout and opens the shared ParseTEI error report. It then writes the bibliography and person
 * list pages and validates every catalog in two References passes. Only after that does it format
 * each catalog with ParseTEIFormat. Static fields on References and ParseTEI carry the writers and
 * error counts between these steps.
 */
package utilities;

import java.io.BufferedWriter;
import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

import org.torneren.Config;
import org.torneren.IOAssistance;

import utilities.tei.manuscript.FormatWithLayout;
import utilities.tei.manuscript.ParseCatalogBibl;
import utilities.tei.manuscript.ParseLayout;
import utilities.tei.manuscript.ParseTEI;
import utilities.tei.manuscript.ParseTEIFormat;
import utilities.tei.manuscript.References;

/**
 * Validates the catalog entries and creates their HTML versions.
 */
public class PanelCreateManuscriptHTMLAction
{
	Config config;
	
	/**
	 * Names are matched exactly against bare file names, case included. Only membership is used;
	 * the Boolean value is never read. These files fail isCatalogEntry, so they are validated only
	 * in pass one and are never formatted.
	 */
	static final Hashtable<String, Boolean> ignore = 
		new Hashtable<String,Boolean>();
	
	static
	{
		ignore.put("IndicSubjectClassification.xml",  Boolean.TRUE);
		ignore.put("listbiblfile.xml",  Boolean.TRUE);
		ignore.put("listpersonfile.xml", Boolean.TRUE);
		ignore.put("neh2008.xml", Boolean.TRUE);
		
	}
	
	/**
	 * Constructs the object.
	 */
	public PanelCreateManuscriptHTMLAction(Config config)
	{
		this.config = config;
	}
	
	/**
	 * Traverses the XML files in
	 * the directory defined by config.catalogEntriesWithFacsimiles.
	 * Returns false if an error occurred.
	 */
	public boolean doit()
	{boolean rc = true;
		// The error report is opened before either creation step and closed only after both. Any
		// exception from any step is caught, its message is printed, and doit returns false.
		try {
			new ParseLayout("layout.xml");
			ParseTEI.sivaErrorReport = IOAssistance.openWriter("sivaErrorReport.txt");

			createReferenceHTML();
			
			formatCatalogsAndValidate();
			ParseTEI.sivaErrorReport.close();
						
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
			rc = false;
		}
		return rc;
	}
	
	
	private void formatCatalogsAndValidate()
		throws Exception
	{
		
		Hashtable<String,Boolean> h = new Hashtable<String,Boolean>();
		
		h.put("penn0351.xml",Boolean.TRUE);

		String teiDir = config.catalogEntriesWithFacsimiles;
			
		// The whole directory is validated before any catalog is formatted.
		validate();
		
		File dir = new File(teiDir);
		File[] files = dir.listFiles();
		for (File file : files) {
			String fn = file.getName();
			if (h.get(fn) == null) {
			}
			if (fn.equals("index.html") ||
				fn.equals("listbiblfile.xml") ||
				fn.equals("listpersonfile.xml")) {
			} else
			if (!isCatalogEntry(fn)) {
			} else {
				// The last four characters are cut off to form the key, so "penn0351.xml" gives
				// "penn0351".
				formatCatalog(file,fn.substring(0,fn.length()-4));
			}
		}	

	}
	
	/**
	 * Validates the catalogs.
	 * Errors are logged in file "validationReport.txt."
	 */
	void validate()
		throws Exception
	{
		// URL checking is switched off for every References instance created below.
		References.checkURL = false;
		
		String teiDir = config.catalogEntriesWithFacsimiles;		
		File dir = new File(teiDir);
		File[] files = dir.listFiles();
		
		BufferedWriter bw = IOAssistance.openWriter("validationReport.txt");
		References.setFile(bw);

		// Counts only catalog entries, not the ignore files. It becomes the denominator of the
		// well-formedness note, for example "2/40".
		int numfiles = 0;
		for (File file : files) {
			String fn = file.getName();
			if (isCatalogEntry(fn)) {
				numfiles++;
				validateFile(file,1);
			}
		}
		
		//Process the special ignore files
		Enumeration<String> e = ignore.keys();
		while (e.hasMoreElements()) {
			String filename = String.format("%s%s",config.catalogEntriesWithFacsimiles,e.nextElement());
			validateFile(new File(filename),1);
		}

		if (References.wellFormednessError) {
			bw.write(String.format("Note: %d/%d files had well-formedness errors. These files will be ignored in the remaining passes. Their absence may cause other errors.\n",
				References.notWellFormed.size(), numfiles));
		}
		
		// Pass two reruns only the catalog entries; the ignore files are read in pass one alone.
		for (File file : files) {
			String fn = file.getName();
			if (isCatalogEntry(fn)) {
				validateFile(file,2);
			}
		}
				
		if (References.numErrors != 0) {
			System.out.format("%d error found during validation. See file validationReport.txt\n",
				References.numErrors);
		}
		
		bw.write(String.format("*****%d errors found.*****\n", References.numErrors));
		
		bw.close();

	}
	
	public boolean isCatalogEntry(String filename)
	{
		// The order of the tests matters. For an empty name endsWith fails first, so charAt(0) is
		// never reached. ".draft.xml" fails the dot test and "neh2008.xml" fails the ignore
		// lookup.
		return filename.endsWith(".xml") &&
			filename.charAt(0) != '.' && ignore.get(filename) == null;

	}
	
	/**
	 * Validates a catalog file in the given pass.
	 */
	void validateFile(File file, int passNumber)
		throws Exception
	{
		// A fresh References is made for each file and pass. Results from all files gather in the
		// static counters that validate reads.
		References r = new References(passNumber,config);
		r.parse(file.getAbsolutePath());

	}
		
	/**
	 * Creates a formatted html version of a catalog.
	 */
	private void formatCatalog(File f, String manuscriptKey)
		throws Exception
	{

		if (f.exists()) {
			ParseTEIFormat ptf = new ParseTEIFormat(f.getAbsolutePath(),config);
			ptf.setManuscriptKey(manuscriptKey);
			ptf.parseTEI();
		} else {
			// A missing file is reported on the console and skipped; it does not abort the run.
			System.out.format("System cannot find file: %s\n",f.getAbsolutePath());
		}

	}
	
	/**
	 * Creates formatted html versions of catalog references.
	 */
	private void createReferenceHTML()
		throws Exception
	{
		
		ParseCatalogBibl pbf = new ParseCatalogBibl("biblLayout.xml");
		// This path adds its own "/" between directory and file name, unlike the join in validate().
		String fn = String.format("%s/listbiblfile.xml",config.catalogEntriesWithFacsimiles);
		FormatWithLayout fwl = new FormatWithLayout(fn, pbf,config);
		BufferedWriter out = IOAssistance.openWriter(
			String.format("%s/listbiblfile.html",config.catalogEntriesHTML));
		out.write(fwl.getHTML());
		out.close();
		
		// The person list repeats the same steps with its own layout file. Each writer is closed
		// before the next one opens.
		pbf = new ParseCatalogBibl("personLayout.xml");
		fwl = new FormatWithLayout(
				String.format("%s/listpersonfile.xml", config.catalogEntriesWithFacsimiles),pbf,config);
		out = IOAssistance.openWriter(
			String.format("%s/listpersonfile.html",config.catalogEntriesHTML));
		out.write(fwl.getHTML());
		out.close();
		
	}

}
