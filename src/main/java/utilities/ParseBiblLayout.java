package utilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.xml.parsers.SAXParserFactory;

import org.torneren.catalogs.Buffer;
import org.torneren.catalogs.BufferManager;
import org.torneren.catalogs.FormatInfo;
import org.torneren.catalogs.RewriteExpression;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a bibliography layout for FormatWithBiblLayout. A path is the element names from the root
 * joined with ".", e.g. "TEI.text.body.listBibl.bibl.title"; a step may carry one [att=value], and
 * "path@att" names an attribute. The layout's elements, all read from their attributes:
 * <ul>
 * <li>biblLayout namespacePrefix: the root.</li>
 * <li>generate path: the closed entries are printed when this element ends.</li>
 * <li>expression template paths: a line written once each of the space-separated paths has a text.</li>
 * <li>entry type: one BibLaTeX entry type; it holds field path name (the text or attribute at path goes
 * to field name; "key" is the citation key) and trigger path when (the entry closes at the end of
 * path, or at its start when when="before").</li>
 * <li>format path template test subordinate: see FormatInfo; path is looked up by its last steps.</li>
 * </ul>
 */
public class ParseBiblLayout extends DefaultHandler {
	private Hashtable<String,ArrayList<Buffer>> rewriteRules = new Hashtable<String,ArrayList<Buffer>>();
	private Hashtable<String,Boolean> generationPoints = new Hashtable<String,Boolean>();
	private Hashtable<String,ArrayList<RewriteExpression>> rewriteExpressions = new Hashtable<String,ArrayList<RewriteExpression>>();
	private Hashtable<String,ArrayList<Buffer>> afterTriggers = new Hashtable<String,ArrayList<Buffer>>();
	private Hashtable<String,ArrayList<Buffer>> beforeTriggers = new Hashtable<String,ArrayList<Buffer>>();
	private Hashtable<String,ArrayList<FormatInfo>> formats = new Hashtable<String,ArrayList<FormatInfo>>();
	private ArrayList<FormatInfo> formatsGeneral = new ArrayList<FormatInfo>();
	private String namespacePrefix;
	private BufferManager manager;

	public ParseBiblLayout(String layoutFile) throws Exception {
		// The managers of an earlier layout write to a stream that is closed by now.
		BufferManager.managers.clear();
		BufferManager.debugCount = 0;
		SAXParserFactory.newInstance().newSAXParser().parse(new File(layoutFile), this);
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		String path = atts.getValue("path");
		if (qName.equals("biblLayout"))
			namespacePrefix = atts.getValue("namespacePrefix");
		else if (qName.equals("generate"))
			generationPoints.put(path, true);
		else if (qName.equals("expression")) {
			String[] paths = atts.getValue("paths").trim().split("\\s+");
			RewriteExpression re = new RewriteExpression(atts.getValue("template"), paths);
			for (String p : paths)
				add(rewriteExpressions, p, re);
		}
		else if (qName.equals("entry"))
			manager = new BufferManager(atts.getValue("type"));
		else if (qName.equals("field"))
			add(rewriteRules, path, new Buffer(manager, atts.getValue("name")));
		else if (qName.equals("trigger"))
			add("before".equals(atts.getValue("when")) ? beforeTriggers : afterTriggers, path, new Buffer(manager, null));
		else if (qName.equals("format")) {
			FormatInfo fi = new FormatInfo(atts.getValue("template"), atts.getValue("test"),
					"true".equals(atts.getValue("subordinate")));
			add(formats, path, fi);
			formatsGeneral.add(fi);
		}
	}

	private static <T> void add(Hashtable<String,ArrayList<T>> table, String key, T item) {
		ArrayList<T> list = table.get(key);
		if (list == null) {
			list = new ArrayList<T>();
			table.put(key, list);
		}
		list.add(item);
	}

	public Hashtable<String,ArrayList<Buffer>> getRewriteRules() {
		return rewriteRules;
	}

	public Hashtable<String,Boolean> getGenerationPoints() {
		return generationPoints;
	}

	public Hashtable<String,ArrayList<RewriteExpression>> getRewriteExpressions() {
		return rewriteExpressions;
	}

	public Hashtable<String,ArrayList<Buffer>> getAfterTriggers() {
		return afterTriggers;
	}

	public Hashtable<String,ArrayList<Buffer>> getBeforeTriggers() {
		return beforeTriggers;
	}

	public Hashtable<String,ArrayList<FormatInfo>> getFormats() {
		return formats;
	}

	/** Every format, in layout order. */
	public ArrayList<FormatInfo> getFormatsGeneral() {
		return formatsGeneral;
	}

	/** The root's namespacePrefix, which PanelBiblLatexDuplicationList writes first; null if absent. */
	public String getNamespacePrefix() {
		return namespacePrefix;
	}
}
