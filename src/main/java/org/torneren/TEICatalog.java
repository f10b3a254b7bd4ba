package org.torneren;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.torneren.webservice.TransformMap;
import org.torneren.webservice.WebServices;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A catalog of one TEI text or dictionary: its header filled into a template, and the records of
 * its divisions and segments. Elements are found by local name, with or without the TEI
 * namespace. The title and author in the header are SLP1 and shown in roman; the subject is the
 * classification of each #id in catRef/@target; any other ${name} of the template is the text of
 * the header's first element of that name. A div or seg with a @type adds "type=n" to the path of
 * the records below it.
 */
public class TEICatalog {
	static final String XML_NS = "http://www.w3.org/XML/1998/namespace";
	/** Receives each title while a catalog walk holds it open; null or closed otherwise. */
	public static BufferedWriter titles;
	static TreeSet<String> missingAna = new TreeSet<String>();
	static TreeSet<String> types = new TreeSet<String>();
	static TreeSet<String> segTypes = new TreeSet<String>();

	String name;
	Document doc;
	Element header;
	Hashtable<String,String> classifications;
	Hashtable<String,FSM[]> fsmh;
	ResourceInputStream ris;
	String templateFile;
	TransformMap tm;
	HashSet<String> ids = new HashSet<String>();
	int divisions, segments;

	/**
	 * @param path - the TEI file
	 * @param classifications - category id to label, may be null
	 * @param templateFile - the page template of extractInfo
	 */
	public TEICatalog(String path, Hashtable<String,String> classifications, Hashtable<String,FSM[]> fsmh,
			ResourceInputStream ris, String templateFile) throws Exception {
		doc = parse(path);
		name = new File(path).getName();
		name = name.substring(0, name.length() - 4);
		header = (Element) doc.getElementsByTagNameNS("*", "teiHeader").item(0);
		this.classifications = classifications;
		this.fsmh = fsmh;
		this.ris = ris;
		this.templateFile = templateFile;
		NodeList all = doc.getElementsByTagNameNS("*", "*");
		for (int i = 0; i < all.getLength(); i++)
			ids.add(((Element) all.item(i)).getAttributeNS(XML_NS, "id"));
	}

	static Document parse(String path) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		return dbf.newDocumentBuilder().parse(new File(path));
	}

	/** The text of the first element of that local name below e, "" when there is none. */
	static String first(Element e, String localName) {
		Node n = e.getElementsByTagNameNS("*", localName).item(0);
		return n == null ? "" : n.getTextContent().trim().replaceAll("\\s+", " ");
	}

	String roman(String slp1) throws Exception {
		if (tm == null)
			tm = new TransformMap("*:slp1->roman", ris, fsmh);
		return WebServices.transformString(slp1, tm);
	}

	String getTitle() throws Exception {
		return roman(first(header, "title"));
	}

	/** The category ids of catRef/@target, without their "#". */
	String[] getCategories() {
		Node n = header.getElementsByTagNameNS("*", "catRef").item(0);
		String target = n == null ? "" : ((Element) n).getAttribute("target").trim().replace("#", "");
		return target.length() == 0 ? new String[0] : target.split("\\s+");
	}

	String getSubject() {
		StringBuilder sb = new StringBuilder();
		for (String id : getCategories()) {
			String label = classifications == null ? null : classifications.get(id);
			sb.append(sb.length() == 0 ? "" : ", ").append(label == null ? id : label);
		}
		return sb.toString();
	}

	String getValue(String key) throws Exception {
		if (key.equals("title"))
			return getTitle();
		if (key.equals("author"))
			return roman(first(header, "author"));
		if (key.equals("subject"))
			return getSubject();
		if (key.equals("name"))
			return name;
		return first(header, key);
	}

	/** The template filled from the header; the title also goes to titles. */
	public String extractInfo() throws Exception {
		Matcher m = Pattern.compile("\\$\\{(\\w+)\\}").matcher(IOAssistance.readEntireFile(templateFile));
		StringBuffer sb = new StringBuffer();
		while (m.find())
			m.appendReplacement(sb, Matcher.quoteReplacement(getValue(m.group(1))));
		m.appendTail(sb);
		if (titles != null) {
			try {
				titles.write(getTitle() + "\n");
			} catch (IOException ex) {
				/* closed once its walk ended */
			}
		}
		return sb.toString();
	}

	/** A link to this text's page, for Catalogs/links.txt. */
	public String getLink() throws Exception {
		return String.format("<a href='%s.html'>%s</a>\n", name, getTitle());
	}

	/**
	 * One line for Catalogs/texts.txt: name, title, author and subject, tab separated; after
	 * flatten, the numbers of divisions and segments follow.
	 */
	public String getTextInfo(boolean flattened) throws Exception {
		String s = String.format("%s\t%s\t%s\t%s", name, getTitle(), roman(first(header, "author")), getSubject());
		return flattened ? String.format("%s\t%d\t%d\n", s, divisions, segments) : s + "\n";
	}

	/**
	 * The records of the text, one a line: path, tab, @ana, tab, text. A record is a seg, or a div
	 * holding no div or seg; its text has its white space run together.
	 */
	public String flatten() {
		StringBuilder sb = new StringBuilder();
		flatten(doc.getDocumentElement(), "", sb);
		return sb.toString();
	}

	void flatten(Element e, String path, StringBuilder sb) {
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() != Node.ELEMENT_NODE)
				continue;
			Element c = (Element) n;
			String local = c.getLocalName(), type = c.getAttribute("type");
			boolean div = local.equals("div"), seg = local.equals("seg");
			String p = path;
			if ((div || seg) && type.length() > 0)
				p = String.format("%s%s%s=%s", path, path.length() == 0 ? "" : "/", type, c.getAttribute("n"));
			if (div) {
				divisions++;
				if (type.length() > 0)
					types.add(type);
			}
			if (seg) {
				segments++;
				if (type.length() > 0)
					segTypes.add(type);
				for (String ana : c.getAttribute("ana").split("\\s+"))
					if (ana.startsWith("#") && !ids.contains(ana.substring(1)))
						missingAna.add(String.format("%s (%s)", ana, name));
			}
			if (seg || div && c.getElementsByTagNameNS("*", "div").getLength() == 0
					&& c.getElementsByTagNameNS("*", "seg").getLength() == 0)
				sb.append(String.format("%s\t%s\t%s\n", p, c.getAttribute("ana"),
						c.getTextContent().trim().replaceAll("\\s+", " ")));
			else
				flatten(c, p, sb);
		}
	}

	/** The set's lines; the set is emptied, so the next walk's summary holds only its own texts. */
	static String summary(String label, TreeSet<String> set) {
		StringBuilder sb = new StringBuilder();
		for (String s : set)
			sb.append(label).append('\t').append(s).append('\n');
		set.clear();
		return sb.toString();
	}

	/** The @ana pointers of the texts flattened since the last call that name no xml:id in their text. */
	public static String getMissingAna() {
		return summary("Missing ana", missingAna);
	}

	/** The div types of the texts flattened since the last call. */
	public static String getTypes() {
		return summary("Division type", types);
	}

	/** The seg types of the texts flattened since the last call. */
	public static String getSegTypes() {
		return summary("Segment type", segTypes);
	}

	/**
	 * Writes structure.xml: for each flattened text, its record signatures (the path's types,
	 * and @ana) with their numbers of records, and the division type that starts a page, the top
	 * one. Remove the signatures or texts to leave out, set page, and save it as
	 * structure_editted.xml for SegmentSignature.
	 */
	public static void createStructure(String flattenedDirectory, String outFile) throws Exception {
		File[] files = new File(flattenedDirectory).listFiles();
		Arrays.sort(files);
		BufferedWriter bw = IOAssistance.openWriter(outFile);
		bw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<structure>\n");
		for (File f : files) {
			LinkedHashMap<String,Integer> signatures = new LinkedHashMap<String,Integer>();
			String page = "";
			for (String line : IOAssistance.readEntireFile(f.getPath()).split("\n")) {
				String[] record = line.split("\t", 3);
				if (record.length < 3)
					continue;
				if (signatures.isEmpty())
					page = record[0].replaceAll("[=/].*", "");
				String key = signature(record[0]) + "\t" + record[1];
				Integer count = signatures.get(key);
				if (count == null) {
					count = 0;
				}
				signatures.put(key, count + 1);
			}
			String fn = f.getName();
			bw.write(String.format("\t<text name=\"%s\" page=\"%s\">\n", fn.substring(0, fn.length() - 4), page));
			for (Map.Entry<String,Integer> en : signatures.entrySet()) {
				String[] s = en.getKey().split("\t");
				bw.write(String.format("\t\t<signature types=\"%s\" ana=\"%s\" records=\"%d\"/>\n", s[0],
						s.length > 1 ? s[1] : "", en.getValue()));
			}
			bw.write("\t</text>\n");
		}
		bw.write("</structure>\n");
		bw.close();
	}

	/** The types of a record's path: "adhyAya=1/verse=2" gives "adhyAya/verse". */
	static String signature(String path) {
		return path.replaceAll("=[^/]*", "");
	}

	/**
	 * Counts the words of the segs whose @ana is ana into h, as PanelTitus.createOldWordList
	 * counts an old list: "#trl" (sandhi removed) marks its words sandhiRemoved, "#trc"
	 * (continuous text) does not.
	 */
	public void createWordList(Hashtable<String,WordInfo> h, String ana) {
		boolean sandhiRemoved = ana.equals("#trl");
		NodeList segs = doc.getElementsByTagNameNS("*", "seg");
		for (int i = 0; i < segs.getLength(); i++) {
			Element seg = (Element) segs.item(i);
			if (!seg.getAttribute("ana").equals(ana))
				continue;
			for (String word : seg.getTextContent().trim().split("[\\s|]+")) {
				if (word.length() == 0)
					continue;
				WordInfo wi = h.get(word);
				if (wi == null) {
					wi = new WordInfo();
					h.put(word, wi);
					wi.sandhiRemoved = sandhiRemoved;
				}
				if (wi.sandhiRemoved == sandhiRemoved) {
					if (wi.workingfrequency == 0)
						wi.numTexts++;
					wi.workingfrequency++;
					wi.totalfrequency++;
				}
			}
		}
		for (WordInfo wi : h.values()) {
			if (wi.workingfrequency > wi.maxfrequency) {
				wi.maxfrequency = wi.workingfrequency;
				wi.filename = name;
			}
			wi.workingfrequency = 0;
		}
	}
}
