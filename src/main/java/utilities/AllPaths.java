/*
 * Scans every non-hidden .xml file of a directory with one reused SAX parser and collects every
 * dotted element path that occurs, plus variants qualified by selected attribute values.
 * startElement pushes each open element with its attributes onto pathStack. endElement, unless it
 * is inside a facsimile or locus subtree, expands that stack through getAllPaths into every path
 * variant and records them in paths before popping. The whole scan runs in the constructor, which
 * then calls createPathsFile to sort the paths into pathList and write the unqualified ones to
 * catindex.xml.
 */
package utilities;

import java.io.BufferedWriter;
import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.torneren.IOAssistance;
import org.torneren.SAXParserHandler;
import org.torneren.StackEntry;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.DefaultHandler2;

/*
 * This class parses XML files and constructs a list of all possible XML paths.
 * To full catalog elements, it only needs to consider pre-selected attributes.
 */
@SuppressWarnings ("serial")
public class AllPaths extends DefaultHandler2 implements SAXParserHandler, Serializable {

    transient Locator locator;
	// Open elements, outermost first, with their attributes; an element is popped only after
	// endElement has recorded paths, so the closing element is still on top while its paths are
	// built.
	transient ArrayList<StackEntry> pathStack = new ArrayList<StackEntry>();
	transient Hashtable<String, StringBuilder> buffers = new Hashtable<String, StringBuilder>();
    
    Hashtable<String, Boolean> pruneNodes = new Hashtable<String, Boolean>();
    // Number of pruned elements currently open. endElement decrements before testing for zero, so
    // the closing tag of an outermost pruned element still records its own path, such as
    // TEI.facsimile, while TEI.facsimile.surface is never recorded.
    int pruningLevel = 0;
    // Used as a set: the keys are the collected paths and every value is true, so a path met many
    // times in any file ends up as one entry.
    public Hashtable<String, Boolean> paths = new Hashtable<String, Boolean>();
	public ArrayList<String> pathList;
    // Maps an attribute name to the only element name it may qualify, or to the empty string for
    // any element, so xml:lang qualifies foreign elements only.
    public Hashtable<String, String> attributes = new Hashtable<String, String>();

	public AllPaths (String dir)  throws Exception {
		pruneNodes.put("facsimile", true);
		pruneNodes.put("locus", true);
		attributes.put("type", "");
		attributes.put("rend", "");
		attributes.put("xml:lang", "foreign");
		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser saxParser = factory.newSAXParser();
		try {
			File [] catalogEntries = (new File(dir)).listFiles();
			if (catalogEntries == null)
				throw new Exception(String.format("%s is not a directory", dir));
			for (File ce : catalogEntries) {
				String filename = ce.getName();
				if (filename.charAt(0) != '.' && filename.endsWith(".xml")) {
					try {
						// A parse that fails midway leaves entries on the stack and may leave a
						// pruned element open. Clearing keeps them out of the next file's paths.
						pathStack.clear();
						pruningLevel = 0;
						// The empty catch below swallows any exception from this file so the scan
						// moves on; paths recorded before the failure stay in paths.
						saxParser.parse(ce, this);
					} catch (Exception ex) {
					}
				}
			} 
			createPathsFile();
		} catch (Exception ex) {
			throw ex;
		}
	}
	
    // Drops any path containing "...", sorts the rest in natural String order into pathList, and
    // writes a field with an empty label only for paths without an attribute qualifier, meaning no
    // "[". Write errors are printed, not thrown.
    private void createPathsFile () {
        String elementTemplate =
            "\t<field>\n" +
            "\t\t<path>%s</path>\n" +
            "\t\t<label></label>\n" +
            "\t</field>\n";

        pathList = new ArrayList<String>();
        Enumeration<String> en = paths.keys();
        while (en.hasMoreElements()) {
        	String p = en.nextElement().trim();
        	if (!p.contains("..."))
	        	pathList.add(p);
        }
        Collections.sort(pathList);

        try {
        	BufferedWriter bw = IOAssistance.openWriter("catindex.xml");
        	bw.write("<fields>\n");
			for (String s : pathList) {
				if (s.indexOf("[") == -1)
					bw.write (String.format(elementTemplate, s));
			}
        	bw.write("</fields>\n");
			bw.close ();
        } catch (Exception ex) {
        	System.out.println (ex.getMessage());
        }
    }
	private void push (String qName, Attributes att) {
		pathStack.add (new StackEntry (qName, att));
	}
	
	private StackEntry pop () {
		int last = pathStack.size() - 1;
		StackEntry top = null;
		if (last >= 0) {
			top = pathStack.get (last);
			pathStack.remove (last);
		}
		return top;
	}
	
	private StackEntry peek () {
		int last = pathStack.size() - 1;
		StackEntry top = null;
		if (last >= 0)
			top = pathStack.get (last);
		return top;
	}
	
	private String buildPath () {
		StringBuilder sb = new StringBuilder ();
		String delim = "";
		for (StackEntry se: pathStack) {
			sb.append (String.format ("%s%s", delim, se.qName));
			delim = ".";
		}
		return sb.toString();
	}

	 private void displayError(String msg) {
        System.out.format(
                "Line %d: %s\n",
                locator.getLineNumber(), msg);
    }

    public void warning(SAXParseException exception) throws SAXException {
        displayError(exception.getMessage());
    }

    public void error(SAXParseException exception) throws SAXException {
        displayError(exception.getMessage());
    }

    public void fatalError(SAXParseException exception) throws SAXException {
        displayError(exception.getMessage());
    }

	public void setDocumentLocator (Locator locator) {
		this.locator = locator;
	}

	@Override
	public void startDocument () throws SAXException
	{
	}
	
	public void endDocument () throws SAXException
	{
	}

	@Override
	public void startPrefixMapping (String prefix, String uri)
			throws SAXException
	{
	}

	@Override
	public void endPrefixMapping (String prefix) throws SAXException
	{
	}

	@Override
	public void startElement (String uri, String localName, String qName,
	        Attributes atts) throws SAXException
	{
		push(qName, atts);
		if (pruneNodes.get(qName) != null) {
			pruningLevel++;
		}
	}

	@Override
	public void endElement (String uri, String localName, String qName)
			throws SAXException
	{
		if (pruneNodes.get(qName) != null) {
			pruningLevel--;
		}
		// Paths are gathered at every closing element outside pruned subtrees, not only at leaves,
		// so each ancestor chain is recorded as well.
		if (pruningLevel == 0) {
			ArrayList<String> all = new ArrayList<String>();
			getAllPaths (all, 0);
			for (String path : all) {
				paths.put(path, true);
			}
		}
		pop();
	}

	// Expands pathStack from level n down into every mix of plain and attribute-qualified
	// components, replacing the contents of a in place. With the stack TEI, div(type='a') and type
	// allowed on any element, level 0 turns [""] into ["TEI"] and level 1 turns that into
	// ["TEI.div", "TEI.div[type='a']"]. The count multiplies by one plus the number of qualifying
	// attributes at each level.
	private void getAllPaths (ArrayList<String> a, int n) {
		if (n < pathStack.size()) {
			if (a.size() == 0)
				a.add("");
			ArrayList<String> extensions = new ArrayList<String>();
			StackEntry se = pathStack.get(n);
			String component = String.format("%s%s", (n > 0? ".": ""), se.qName);
			extensions.add(component);
			if (se.atthash != null) {
				Enumeration<String> en = se.atthash.keys();
				while (en.hasMoreElements()) {
					String name = en.nextElement();
					if (attributes.get(name) != null) {
						String element = attributes.get(name);
						if (element.length() == 0 || se.qName.equals(element)) {
							String value = se.atthash.get(name);
							String s = String.format("%s[%s='%s']", component, name, value);
							extensions.add(s);
						}
					}
				}
			}
			// New combinations go after the first len entries. The len shorter prefixes are then
			// removed from the back, so the indices still to be removed never shift.
			int len = a.size();
			for (int i = 0; i < len; i++) {
				String path = a.get(i);
				for (String extension : extensions) {
					a.add(path + extension);
				}
			}
			for (int i = len - 1; i >=0; i--) {// remove short versions
				a.remove(i);
			}
			getAllPaths (a, n+1);
		}
	}
	@Override
	public void characters (char []ch, int start, int length)
			throws SAXException
	{
	}

	@Override
	public void comment (char []ch, int start, int length)
			throws SAXException
	{
	}

}
