/*
 * Runs a path query over catalog XML files and writes what it finds. The query goes to
 * queryResult.txt as the first line, and each matching file in the configured directory is parsed
 * by a SearchXML that shares that writer. After parsing, the static endElements table of SearchXML
 * is printed to the console, and its static allpaths keys are appended to the file, sorted, one
 * per line. doit returns true only if every step finishes.
 */
package utilities;

import java.io.BufferedWriter;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

import org.torneren.Config;
import org.torneren.IOAssistance;

public class PanelSearchXMLAction
{
	private Config config;
	
	public PanelSearchXMLAction(Config config)
	{
		this.config = config;
	}
	public boolean doit(String pathQuery)
	{
        BufferedWriter bw = null;
        try
        {
	        bw = IOAssistance.openWriter("queryResult.txt");
	        bw.write(pathQuery);
	        bw.write("\n");
	    	String catalogs = config.catalogEntriesWithFacsimiles;
	    	File dir = new File(catalogs);
	    	// If the configured path is not a readable directory, listFiles gives null, the loop
	    	// throws, and doit returns false.
	    	File files[] = dir.listFiles();
	    	for (File file : files)
	    	{
	    		String name = file.getName();
	    		// For example, "penn12.xml" is searched, while "penn12.txt" and "ms1.xml" are
	    		// skipped.
	    		if ((name.startsWith("br") || name.startsWith("penn") || name.startsWith("msindic5")) && name.endsWith(".xml"))
	    		{
	            	System.out.format("Searching %s\n",name);
			        SearchXML sxml = new SearchXML(file.getAbsolutePath(),pathQuery,bw);
			        sxml.parse();
	    		}
	    	}
	    	// These tables are static on SearchXML, so they hold the results of every file parsed
	    	// above; their key order is not sorted.
	    	Enumeration<String> en = SearchXML.endElements.keys();
	    	while (en.hasMoreElements())
	    	{
	    		String key = en.nextElement();
				ArrayList<SearchXML.ContainerInfo> a = SearchXML.endElements.get(key);
				System.out.println(key);
	    		for (SearchXML.ContainerInfo ci : a)
				{
					System.out.format("%s [%s:%d] (%d)\n",ci.qName,
							new File(ci.fn).getName(),ci.lineNumber,ci.numOccurences);
				}
				System.out.println();
	    	}
	    	en = SearchXML.allpaths.keys();
	    	ArrayList<String> a = new ArrayList<String>();
	    	while (en.hasMoreElements())
	    	{
	    		a.add(en.nextElement());
	    	}
	    	// Sorting makes the file's order stable, whatever order the keys come back in.
	    	Collections.sort(a);
	    	for (String s : a)
	    	{
	    		bw.write(s);
	    		bw.write("\n");	    		
	    	}
	        // Closing flushes the buffered text, so the paths only reach the file once this line
	        // runs.
	        bw.close();
	        return true;
    	}
        catch (Exception ex)
        {
            System.out.format(" failed with %s\n",ex.getMessage());
            // The output is closed, keeping what was written; a close failure is ignored.
            try {
                if (bw != null)
                    bw.close();
            }
            catch (Exception exx) {}
        }
        return false;
	}
}
