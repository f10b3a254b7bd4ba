package org.torneren;

import java.io.BufferedWriter;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.torneren.webservice.TransformMap;
import org.torneren.webservice.WebServices;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Builds the texts from their flattened records as the edited structure file (see
 * TEICatalog.createStructure) says: which texts, which record signatures, and the division type
 * that starts a page.
 */
public class SegmentSignature {
	Document structure;
	Hashtable<String,FSM[]> fsmh;
	ResourceInputStream ris;
	boolean debug;

	/**
	 * @param filename - the file containing the segment signature
	 * @param debug - generate multiple output for debugging purposes
	 */
	public SegmentSignature(String filename, Hashtable<String,FSM[]> fsmh, ResourceInputStream ris, boolean debug)
			throws Exception {
		structure = TEICatalog.parse(filename);
		this.fsmh = fsmh;
		this.ris = ris;
		this.debug = debug;
	}

	/**
	 * For each text of the structure file, writes &lt;dataDirectory&gt;texts/&lt;name&gt;.slp1, its
	 * kept records as "ref, tab, text" lines (ref: the numbers of the path, joined by "."), and
	 * &lt;name&gt;_page&lt;k&gt;.roman, the pages in roman; a bracketed group is kept as it is.
	 */
	public void generateStructures(String flattenedDirectory, String dataDirectory) throws Exception {
		TransformMap tm = new TransformMap("*:slp1->roman", ris, fsmh);
		NodeList texts = structure.getElementsByTagName("text");
		for (int i = 0; i < texts.getLength(); i++) {
			Element text = (Element) texts.item(i);
			String name = text.getAttribute("name");
			Pattern page = Pattern.compile("^(.*?(^|/)" + Pattern.quote(text.getAttribute("page")) + "=[^/]*)");
			HashSet<String> kept = new HashSet<String>();
			NodeList signatures = text.getElementsByTagName("signature");
			for (int j = 0; j < signatures.getLength(); j++) {
				Element s = (Element) signatures.item(j);
				kept.add(s.getAttribute("types") + "\t" + s.getAttribute("ana"));
			}
			String base = String.format("%stexts/%s", dataDirectory, name);
			BufferedWriter bw = IOAssistance.openWriter(base + ".slp1");
			StringBuilder sb = new StringBuilder();
			String pageKey = null;
			int k = 0;
			for (String line : IOAssistance.readEntireFile(flattenedDirectory + "/" + name + ".txt").split("\n")) {
				String[] record = line.split("\t", 3);
				if (record.length < 3 || !kept.contains(TEICatalog.signature(record[0]) + "\t" + record[1]))
					continue;
				if (debug)
					System.out.println(line);
				bw.write(String.format("%s\t%s\n", record[0].replaceAll("[^=/]*=", "").replace('/', '.'), record[2]));
				Matcher m = page.matcher(record[0]);
				String key = m.find() ? m.group(1) : "";
				if (pageKey != null && !key.equals(pageKey))
					writePage(base, ++k, sb, tm);
				pageKey = key;
				sb.append(record[2]).append('\n');
			}
			bw.close();
			if (pageKey != null)
				writePage(base, ++k, sb, tm);
		}
	}

	void writePage(String base, int k, StringBuilder sb, TransformMap tm) throws Exception {
		BufferedWriter bw = IOAssistance.openWriter(String.format("%s_page%d.roman", base, k));
		Matcher m = Pattern.compile("\\[[^\\]]*\\]").matcher(sb);
		int at = 0;
		while (m.find()) {
			bw.write(WebServices.transformString(sb.substring(at, m.start()), tm) + m.group());
			at = m.end();
		}
		bw.write(WebServices.transformString(sb.substring(at), tm));
		bw.close();
		sb.setLength(0);
	}

	/**
	 * Writes Catalogs/categories.txt: for each category of the subject classification
	 * (&lt;directory&gt;TEI_MS/IndicSubjectClassification.xml), its id, its catDesc and the names of
	 * the texts below directory whose catRef names it.
	 * @param directory - path to the Titus data
	 */
	public static void generateCategories(String directory) throws Exception {
		Hashtable<String,ArrayList<String>> texts = new Hashtable<String,ArrayList<String>>();
		collectCategories(new File(directory), texts);
		NodeList categories = TEICatalog.parse(directory + "TEI_MS/IndicSubjectClassification.xml")
				.getElementsByTagNameNS("*", "category");
		BufferedWriter bw = IOAssistance.openWriter("Catalogs/categories.txt");
		for (int i = 0; i < categories.getLength(); i++) {
			Element category = (Element) categories.item(i);
			String id = category.getAttributeNS(TEICatalog.XML_NS, "id");
			ArrayList<String> names = texts.getOrDefault(id, new ArrayList<String>());
			Collections.sort(names);
			bw.write(String.format("%s\t%s\t%s\n", id, TEICatalog.first(category, "catDesc"), String.join(" ", names)));
		}
		bw.close();
	}

	static void collectCategories(File f, Hashtable<String,ArrayList<String>> texts) {
		if (f.isDirectory()) {
			for (File ff : f.listFiles())
				collectCategories(ff, texts);
		} else if (f.getName().toLowerCase().endsWith(".xml") && !f.getName().equals("IndicSubjectClassification.xml")) {
			try {
				TEICatalog ctlg = new TEICatalog(f.getAbsolutePath(), null, null, null, null);
				for (String id : ctlg.getCategories()) {
					ArrayList<String> names = texts.get(id);
					if (names == null) {
						names = new ArrayList<String>();
						texts.put(id, names);
					}
					names.add(ctlg.name);
				}
			} catch (Exception ex) {
				System.out.format("%s: %s\n", f.getAbsolutePath(), ex.getMessage());
			}
		}
	}
}
