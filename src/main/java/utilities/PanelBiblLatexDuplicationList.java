package utilities;

import java.io.BufferedWriter;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.torneren.IOAssistance;
import org.torneren.SAXParserAdapter;
import org.torneren.StackEntry;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reports element paths that occur more than once under the same parent. Results are grouped under
 * each namespace element, which is the second element on the path stack.
 */
public class PanelBiblLatexDuplicationList extends SAXParserAdapter
implements Comparator<Object>
{
	public static int lastLineNumber = 0;
	private String filename;
	private String duplicatesFilename;
	/**
	 * One table per open element, keyed by child path, holding the line numbers where each child
	 * path starts. The last entry belongs to the innermost open element.
	 */
	ArrayList<Hashtable<String,PathInfo>> hh = 
		new ArrayList<Hashtable<String,PathInfo>>();
	boolean currentNamespaceHasDuplicates = false;
	int numDuplicatesFound = 0;
	ParseBiblLayout pbl;
	BufferedWriter out;
	String namespacePrefix;
	
	ArrayList<Path> paths = new ArrayList<Path>();
	
	public PanelBiblLatexDuplicationList(String filename,
		String duplicatesFilename,
		ParseBiblLayout pbl) throws Exception
	{
		this.filename = filename;
		this.duplicatesFilename = duplicatesFilename;
		this.pbl = pbl;
		
		this.namespacePrefix = pbl.getNamespacePrefix();
		
	}
	
	
	/**
	 * Callback to initiate the parsing.  When complete, 
	 * the duplicates file should be written.
	 */
	void parse()
		throws Exception
	{
		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser saxParser = factory.newSAXParser();
		try {
			saxParser.parse(new File(filename),this);

		} catch (Exception ex) {
			// endDocument is not reached, so the writer is closed here.
			if (out != null) out.close();
			throw ex;
		}
	}
	
	/**
	 * Opens the duplicates output file
	 */
	@Override
	public void startDocument()
		throws SAXException
	{
		try {
			out = IOAssistance.openWriter(duplicatesFilename);
			out.write(String.format("%s\n", this.namespacePrefix));
		} catch (Exception ex) {
			throw new SAXException(ex);
		}
	}
	
	/**
	 * Closes the output file.
	 */
	@Override
	public void endDocument()
		throws SAXException
	{
		try {
			out.close();
		} catch (Exception ex) {
			throw new SAXException(ex);
		}
	}
	
	/**
	 * Records the line number of each path within its parent element.
	 */
	@Override
	public void startElement(String uri, String localName,
		String qName, Attributes atts)
	throws SAXException
	{
		push(qName,atts);
		String path = buildPath();
		
		// The root element has no parent table, so its own path is never counted.
		int n = hh.size();
		if (n > 0) {
			Hashtable<String,PathInfo> h = hh.get(n-1);
			PathInfo pi = h.get(path);
			if (pi == null) {
				pi = new PathInfo(path);
				h.put(path,pi);
			}
			
			pi.linenumbers.add(locator.getLineNumber());
		}
		
		// Pushed after recording, so this element's children land in its own table and not in the
		// parent's.
		hh.add(new Hashtable<String,PathInfo>());
	}
	
	
	/**
	 * Collects duplicate paths and, at the end of a namespace element,
	 * writes them sorted by line number.
	 */
	@Override
	public void endElement(String uri, String localName,
		String qName)
	throws SAXException
	{
		buildPath();
		try {
		
			// Below the namespace level, duplicates among this element's children are gathered
			// before its table is dropped.
			if (pathStack.size() > 2) {
				collectDuplicates();
				hh.remove(hh.size()-1);
			} else
			if (pathStack.size() == 2) {
				if (paths.size() > 0) {
					// Entries from the whole namespace subtree are written together. For example,
					// two children starting at lines 15 and 12 are written as "12. ..." then "15.
					// ...".
					out.write(formatNamespaceHeader(this.pathStack.get(1)));
					out.write("\n");
					Collections.sort(paths,this);
					for (Path p : paths) {
						out.write(p.toString());
						out.write("\n");
					}
					
					paths.clear();
					out.write("\n");
				}
			}
		} catch (Exception ex) {
			// Popped before rethrowing, so the path stack stays in step with the element being
			// closed.
			pop();
			throw new SAXException(ex);
		}
		pop();
	}
	
	/**
	 * Find the paths that appear more than once in the current element.
	 */
	private void collectDuplicates()
		throws Exception
	{
		Hashtable<String,PathInfo> h = hh.get(hh.size()-1);
		Enumeration<String> e = h.keys();
		while (e.hasMoreElements()) {
			String key = e.nextElement();
			PathInfo pi = h.get(key);
			// Every occurrence is kept, not just the repeats. A path seen at lines 8 and 20 yields
			// two entries.
			if (pi.linenumbers.size() > 1) {
				for (int j=0;j < pi.linenumbers.size(); j++) {
					paths.add(new Path(pi.path, pi.linenumbers.get(j)));
				}
			}
		}
		
	}
	
	/**
	 * Returns a string of the form
	 * attribute=value, attribute=value, ... for an element starting
	 * with namespace.
	 */
	private String formatNamespaceHeader(StackEntry se)
	{
		String delim = "";
		StringBuilder sb = new StringBuilder();
		// Pairs come out in Hashtable enumeration order, which need not match their order in the
		// document.
		Hashtable<String,String> atts = se.atthash;
		if (atts != null) {
			Enumeration<String> e = atts.keys();
			while (e.hasMoreElements()) {
				String key = e.nextElement();
				sb.append(String.format("%s%s=%s",
					delim,key,atts.get(key)));
				
				delim = ", ";
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Ignore all comments
	 */
	public void comment(char[] ch, int start, int length)
		throws SAXException
	{
		return;
	}
	
	/**
	 * Collect the values.
	 */
	@Override
	public void characters(char[] ch, int start, int length)
		throws SAXException
	{
		String path = buildPath();
		
		StringBuilder sb = buffers.get(path);
		if (sb == null) {
			sb = new StringBuilder();
			buffers.put(path, sb);
		}
		
		sb.append(new String(ch,start,length));
	}
	
	/**
	 * Orders paths by line number.
	 */
	public int compare(Object t, Object t1)
	{
		// Subtraction cannot overflow for line numbers. Equal lines keep their insertion order
		// because Collections.sort is stable.
		return ((Path)t).linenumber - ((Path)t1).linenumber;
	}
		
	/**
	 * For storing information associated with a path
	 */
	class PathInfo
	{
		String path;
		ArrayList<Integer> linenumbers = 
			new ArrayList<Integer>();		
		
		PathInfo(String path)
		{
			this.path = path;
		}
	}
	
	/**
	 * For writing the paths in order of linenumbers
	 */
	class Path
	{
		String path;
		int linenumber;
		
		Path(String path, int linenumber)
		{
			this.path = path;
			this.linenumber = linenumber;
		}
		
		@Override
		public String toString()
		{
			return String.format("%d. %s",
				linenumber,path);
		}
	}
}
