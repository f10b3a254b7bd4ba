/*
 * Builds one JSON file per text by fetching its content from a local text service and joining it
 * with line-to-image links built from that text's .deva file, the master catalog and each
 * manuscript's image annotations. doit runs two passes: .slp files in the texts directory first,
 * then .slp files in the pages directory whose names the first pass did not handle.
 * getTextStructure splits the .deva file into lines, then fills in each manuscript's annotations
 * and checks that the named images exist. The catalog, annotations, pages and fn fields hold
 * whatever the most recent step created, so verifyFilenames relies on pages being set just before
 * it runs. Two character filters turn service output into ASCII before it is written.
 */
package utilities;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Hashtable;

import org.torneren.Annotation;
import org.torneren.Config;
import org.torneren.IOAssistance;
import org.torneren.LineInfo;
import org.torneren.ManuscriptInfo;
import org.torneren.TextFormatter;
import org.torneren.TextStructure;

public class PanelFormatTextsAction {
	
	private Config config;
	/**
	 * Catalog, annotations and pages are replaced for each text and each manuscript and are read
	 * right after they are created.
	 */
	Catalog catalog;
	Annotations annotations;
	Pages pages;
	
	/**
	 * Maps accented letters to ASCII replacements for fixup; letters with no plain-letter
	 * replacement map to themselves in brackets, so 'é' becomes "[é]".
	 */
	static final Hashtable<Character,String> map = new Hashtable<Character,String>();

	static {
		map.put('ṭ', "w");
		map.put('ḍ', "q");
		map.put('Ṭ', "w");
		map.put('ṣ', "z");
		map.put('ṝ', "F");
		map.put('ū', "U");
		map.put('ṛ', "f");
		map.put('\u1e5a', "f");
		map.put('ā', "A");
		map.put('Ā', "A");
		map.put('ś', "S");
		map.put('Ś', "S");
		map.put('ṅ', "N");
		map.put('\u1e43', "M");
		map.put('ñ', "Y");
		map.put('ṇ', "R");
		map.put('ḥ', "H");
		map.put('ī', "I");
		map.put('\u1ebd', "[\u1ebd]");
		map.put('\u0169', "[\u0169]");
		map.put('\u00fc', "[\u00fc]");
		map.put('\u00fa', "[\u00fa]");
		map.put('\u00f6', "[\u00f6]");
		map.put('\u00f5', "[\u00f5]");
		map.put('\u00f3', "[\u00f3]");
		map.put('\u00ed', "[\u00ed]");
		map.put('\u00e9', "[\u00e9]");
		map.put('\u00e6', "[\u00e6]");
		map.put('ḷ', "[x]");
		map.put('\u00e4', "[\u00e4]");
		map.put('\u00e3', "[\u00e3]");
		map.put('\u00e1', "[\u00e1]");
		map.put('ß', "[ß]");
		map.put('Ü', "[Ü]");
		map.put('\u0129', "[\u0129]");
	}
	
	public PanelFormatTextsAction(Config config) {
		super();
		this.config = config;
	}

	public boolean doit() {
		return doitForManuscript();
	}
	
	/**
	 * Holds the name of the file being handled, without its extension once matched, and is
	 * overwritten for every directory entry.
	 */
	String fn;
	/**
	 * Returns false and prints the entry counter and message on the first exception, so files
	 * written before the failure stay on disk.
	 */
	private boolean doitForManuscript() {
		int debugCount = 0;
		try {
		String texttype = "forTranslation";
		// Records each base name from the texts pass so the pages pass does not fetch or write it
		// again.
		Hashtable<String,Boolean> h = new Hashtable<String,Boolean>();

		String slpDirectory = config.textsDirectory;
		File dir = new File(slpDirectory);
		String textsDirectory = config.textHeadersJsonManuscriptDirectory;
		for (File f : dir.listFiles()) {
			debugCount++;
			if (debugCount == 125) {
				debugCount = 125;
			}
			fn = f.getName();
			if (fn.equals("BhG.slp")) {
				fn = "BhG.slp";
			}
			if (fn.endsWith(".slp")) {
				String sandhiFlag = fn.equals("paYcatantra.slp1") ? "c" : "s";
				fn = fn.substring(0,fn.lastIndexOf("."));
				h.put(fn, Boolean.TRUE);
				byte[] b = getText(String.format("http://localhost:8080/TextService?texttype=%s&name=%s&source=texts&sandhiFlag=%s", 
						texttype,fn,sandhiFlag));

				String lines = new String(b, "UTF-8");
				lines = fixupNonSLP(lines);
				int len = lines.length();
				// Drops the first and last character so the content can be wrapped in new braces
				// next to the links; a reply of "{a}" leaves "a".
				lines = lines.substring(1,len - 1);
				TextStructure ts = getTextStructure(fn);
				// As for the pages below, a text without its .deva file is left out.
				if (ts != null) {
				ts.createImageIndices(textsDirectory, fn);
				String links = ts.toString();
				BufferedWriter bw = IOAssistance.openWriter(textsDirectory + fn + ".json");
				bw.write(String.format("{%s,\n%s}", fixup(lines), links));
				bw.close();
				}
			}
		}
		// The second pass asks the service for source=pages and writes the reply without either
		// filter.
		slpDirectory = config.dataDirectory + "pages/";
		dir = new File(slpDirectory);
		for (File f : dir.listFiles()) {
			debugCount++;
			if (debugCount == 125) {
				debugCount = 125;
			}
			fn = f.getName();
			if (fn.equals("MBh01AdiParvan")) {
				fn = "MBh01AdiParvan";
			}
			if (fn.endsWith(".slp")) {
				fn = fn.substring(0,fn.lastIndexOf("."));
				if (h.get(fn) == null) {
					byte[] b = getText(String.format("http://localhost:8080/TextService?texttype=%s&name=%s&source=pages", texttype,fn));
					String lines = new String(b, "UTF-8");
					TextStructure ts = getTextStructure(fn);
					if (ts != null) {
					String links = ts.toString();
					BufferedWriter bw = IOAssistance.openWriter(textsDirectory + fn + ".json");
					bw.write(String.format("{%s,\n%s}", lines, links));
					bw.close();
					}
				}
			}
		}

		return true;
		}
		catch (Exception ex) {
			System.out.format("%d. %s\n", debugCount, ex.getMessage());
			return false;
		}
	}
	
	/**
	 * Replaces every character above 127 and every control character from 14 to 31 with "[?]",
	 * keeping tab, newline and carriage return; "aā\t" becomes "a[?]\t".
	 */
	private String fixupNonSLP(String s) {
		StringBuilder sb = new StringBuilder();
		int len = s.length();
		for (int i = 0; i < len; i++) {
			char ch = s.charAt(i);
			int n = ch;
			if (n > 127 || n < 0 || (n > 13 && n < 32)) {
				sb.append("[?]");
			} else {
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	/**
	 * Returns null when no .deva file exists for the name, which makes the caller skip the text;
	 * the one exception is BagavadgItA, which falls back to BhG.deva.
	 */
	private TextStructure getTextStructure(String textType) throws Exception {
		int lineStart = 0;
		int lineEnd = 0;
		StringBuilder sb = new StringBuilder();
		String originalTextType = textType;
		TextStructure ts = new TextStructure();
		String actualfn = String.format("%s%s.deva", config.textsDirectory, textType);
		if (!new File(actualfn).exists()) {
			if (actualfn.endsWith("BagavadgItA.deva")) {
				textType = "BhG";
				actualfn = String.format("%s%s.deva", config.textsDirectory, textType);
			} else {
				System.out.format("%s has no annotations", textType);
				return null;
			}
		}
		ts.lineInfo = readLines(textType,"deva");

		// A .deva file with no lines throws, which ends the whole run in doitForManuscript.
		if (ts.lineInfo.size() == 0) {
			throw new Exception(String.format("%s has no lines", textType));
		}
		int numLines = ts.lineInfo.size();

		// The catalog and the annotation directories use the name BagavadgItA, while the .deva
		// file and Pages use BhG.
		if (originalTextType.equals("BhG")) {
			originalTextType = "BagavadgItA";
		}

		catalog = new Catalog(config.masterCatalog, originalTextType);
		// manuscripts whose directory is missing are skipped, so later indices shift down
		int delta = 0;
		// For example, with three catalog entries and the second directory missing, the third
		// manuscript is stored at annotation index 1, since i + delta = 2 - 1.
		int numManuscripts = catalog.manuscripts.size();
		for (int i = 0; i < numManuscripts; i++) {
			ManuscriptInfo mi = catalog.manuscripts.get(i);
			File d = new File(String.format("%s%s/%s", config.imageAnnotations,originalTextType, mi.directoryName));
			if (!d.exists()) {
				System.out.format("%s is mentioned in catalog entry for %s but it does not exist.\n",mi.directoryName,originalTextType);
				delta--;
			} else {
				String dn = mi.directoryName;

				// Only manuscripts whose directory exists are added, so positions in
				// manuscriptDirectories line up with i + delta.
				ts.manuscriptDirectories.add(mi);
				annotations = new Annotations(String.format("%s%s/%s",  config.imageAnnotations, originalTextType, mi.directoryName),config);
				StringBuilder result = new StringBuilder();
				if (annotations.parse(result)) {
					pages = new Pages(config.imagesLayout, config.imageAnnotations, textType, mi.directoryName);
					// The prefixes from Pages are stored on the catalog entry, which
					// verifyFilenames then reads through manuscriptDirectories.
					mi.prefixes = pages.prefixes;
					sb.setLength(0);
					// Fills slot i + delta of each line's annotation list from the parsed
					// annotation files.
					annotations.identifyLines(sb, i + delta, ts.lineInfo);
					int count = 0;
					for (int j = 0; j < numLines; j++) {
						LineInfo li = ts.lineInfo.get(j);
						Annotation na = li.annotations.get(i + delta);
						if (na != null && na.image != null) {
							count++;
						}
					}
					verifyFilenames(ts,i + delta);
				} else {
					System.out.format("%s: %s does not exist or some file not well-formed.\n", textType, mi.directoryName);
				}
			}

		}
		return ts;
	}

	/**
	 * Reports lines whose annotation count differs from the number of manuscripts, or whose
	 * annotation exists but has no image. It prints only the first two problems and then a count
	 * of the rest.
	 */
	private void verifyAnnotations(TextStructure ts) {
		int numManuscripts = ts.manuscriptDirectories.size();
		int len = ts.lineInfo.size();
		int errorCount = 0;
		for (int i = 0; i < len; i++) {
			LineInfo li = ts.lineInfo.get(i);
			int numAnnotations = li.annotations.size();
			if (li.annotations.size() != numManuscripts) {
				if (errorCount < 2) {
					System.out.format("\tLine %d has %d annotations but %d are expected.\n", i, li.annotations.size(),numManuscripts);
				}
				errorCount++;
			}
			else {
				for (int j = 0; j < numAnnotations; j++) {
					Annotation a = li.annotations.get(j);
					if (a != null && a.image == null) {
						if (errorCount < 2) {
							System.out.format("\tAnnotation for line %d never set for %s\n", i, ts.manuscriptDirectories.get(j).directoryName);
						}
						errorCount++;
					}
				}
			}
		}
		if (errorCount > 2) {
			System.out.format("\t... plus %d more\n", errorCount - 2);
		}
	}

	/**
	 * For each line annotated with an image in this manuscript, expands the image name with
	 * completeNames. An empty result is reported once per image name, and more than two matches
	 * are listed as ambiguous. It reads the pages field, so it must run right after pages is set
	 * for the same manuscript.
	 */
	private void verifyFilenames(TextStructure ts, int manuscriptNumber) {
		Hashtable<String, Boolean> errors = new Hashtable<String, Boolean>();
		int numLines = ts.lineInfo.size();
		String manuscript = ts.manuscriptDirectories.get(manuscriptNumber).directoryName;
		ArrayList<String> prefixes = ts.manuscriptDirectories.get(manuscriptNumber).prefixes;
		boolean ambiguous = false;
		for (int j = 0; j < numLines; j++) {
			try {
				LineInfo lin = ts.lineInfo.get(j);
				Annotation a = lin.annotations.get(manuscriptNumber);
				if (a != null && a.image != null) {
					ArrayList<String> imageFiles = TextFormatter.completeNames(config.imagesSitaAnnotated, manuscript, a.image, prefixes);
					if (imageFiles.isEmpty()) {
						if (errors.get(a.image) == null) {
							System.out.format("\t%s not found\n", a.image);
							errors.put(a.image, true);
						}
					} else if (imageFiles.size() > 2) {
						System.out.format("\t%s is ambiguous ", a.image);
						ambiguous = true;
						for (String fn : imageFiles) {
							System.out.format("%s ", fn);
						}
						System.out.println();
					}
					// Once any image has been found ambiguous, each later annotated line prints
					// the prefix search order again while there is more than one prefix.
					if (ambiguous && pages.prefixes.size() > 1) {
						System.out.format("\t**More than one prefix found. Will be searched in the following order:\n");
						for (String page : pages.prefixes) {
							System.out.format("\t%s\n", page);
						}
					}
				}
			} catch (Exception ex) {
				System.out.println(ex.getMessage());
			}
		}
	}
	/**
	 * Splits the file into lines at characters below space. A run of such characters such as
	 * "\r\n" ends only one line, so blank lines are not recorded; for "ab\ncd" the first line gets
	 * start 0 and end 2, the index of the newline. A control character at the very start of the
	 * file records a line before any text.
	 */
	public ArrayList<LineInfo> readLines(String filename,String encoding) throws Exception {
		ArrayList<LineInfo> lineInfo = new ArrayList<LineInfo>();
		String fn = String.format("%s%s.%s",config.textsDirectory, filename,encoding);
		File f = new File(fn);
		if (!f.exists() && f.getName().equals("BagavadgItA.deva")) {
			fn = String.format("%s%s.%s",config.textsDirectory, "BhG","deva");
		}
		String text = IOAssistance.readEntireFile(fn);
		int len = text.length();
		LineInfo li = new LineInfo();
		boolean start = true;
		boolean end = false;
		for (int i = 0; i < len; i++) {
			char ch = text.charAt(i);
			if (ch < ' ') {
				if (!end) {
					li.lineno = lineInfo.size();
					li.end = i;
					lineInfo.add(li);
					li = new LineInfo();
					end = true;
					start = true;
				}
			} else {
				if (start) {
					li.start = i;
					start = false;
					end = false;
				}
			}
		}
		if (!start) {
			// The last line, if not ended by a control character, gets end = len - 1, its own last
			// index. For "ab\ncd" that is 4. An empty file has no lines.
			li.lineno = lineInfo.size();
			li.end = len - 1;
			lineInfo.add(li);
		}
		return lineInfo;
	}

	/**
	 * Writes the filtered service reply for each text, and the fixup form of each page text not
	 * already handled, into a fixed forTranslation directory, without any line or image links.
	 */
	private boolean doitForTranslation() {
		try {
		Hashtable<String,byte[]> filesRead = new Hashtable<String,byte[]>();
		String texttype = "forTranslation";
		Hashtable<String,Boolean> h = new Hashtable<String,Boolean>();

		String slpDirectory = config.dataDirectory + "texts/";
		File dir = new File(slpDirectory);
		String htmlDirectory = "/Users/editor/TorneRen/data/";
		String textsDirectory = htmlDirectory + "texts/" + texttype + "/";
		for (File f : dir.listFiles()) {
			String fn = f.getName();
			if (fn.contains(".slp")) {
			    if (fn.toLowerCase().contains("varttika")) {
			    	texttype = "forTranslation";
			    }	    
				// could be sandhiFlag "s" or "c", but "c" only applies to paYcatantra
				String sandhiFlag = fn.equals("paYcatantra.slp1") ? "c" : "s";
				fn = fn.substring(0,fn.lastIndexOf("."));
				h.put(fn, true);
				byte[] b = getText(String.format("http://localhost:8080/TextService?texttype=%s&name=%s&source=texts&sandhiFlag=%s",
						texttype,fn,sandhiFlag));
				String s = new String(b, "UTF-8");
				s = fixupNonSLP(s);

				BufferedWriter bw = IOAssistance.openWriter(textsDirectory + fn + ".json");
				bw.write(s);
				bw.close();
			}
		}
		slpDirectory = config.dataDirectory + "pages/";
		dir = new File(slpDirectory);
		for (File f : dir.listFiles()) {
			String fn = f.getName();
			if (fn.endsWith(".slp")) {
				fn = fn.substring(0,fn.lastIndexOf("."));
				if (h.get(fn) == null) {
					byte[] b = getText(String.format("http://localhost:8080/TextService?texttype=%s&name=%s&source=pages", texttype,fn));
					String s = new String(b, "UTF-8");
				    if (fn.toLowerCase().contains("varttika")) {
				    	texttype = "forTranslation";
				    }	    

					BufferedWriter bw = IOAssistance.openWriter(textsDirectory + fn + ".json");
					bw.write(fixup(s));
					bw.close();
				}
			}
		}

		return true;
		}
		catch (Exception ex) {
			System.out.println(ex.getMessage());
			return false;
		}
		
	}
	
	/**
	 * Looks each character up in map first, keeps other ASCII and writes "?" for the rest; for
	 * example 'ā' gives "A", 'é' gives "[é]" and 'ŋ' gives "?".
	 */
	private String fixup(String s) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (map.get(ch) != null) {
				sb.append(map.get(ch));
			} else {
				if (ch <= 0x7f && ch >= 0) {
					sb.append(ch);
				} else {
					sb.append("?");
				}
			}
		}
		return sb.toString();
	}

	/**
	 * The same timeout in milliseconds applies both to connecting and to each read.
	 */
	private InputStream getConnectionInputStream(String query,int timeout)throws Exception {
        URL url = new URL(query);
        URLConnection conn = url.openConnection();
        conn.setConnectTimeout(timeout);
		conn.setReadTimeout(timeout);
		return conn.getInputStream();
	}

	/**
	 * Reads the reply one byte at a time with a 45-second timeout and tries twice. After the
	 * second failure it throws an IOException carrying the last error's message, so the caller
	 * sees the failure rather than null.
	 */
	private byte[] getText(String query) throws IOException {
		byte[] b = null;
		ArrayList<Byte> buffer = new ArrayList<Byte>();
		InputStream is = null;
		int maxTries = 2;
		for (int j = 0; j < maxTries; j++) {
			try {
				// A failed try may have read part of the reply, so each try starts empty.
				buffer.clear();
				is = getConnectionInputStream(query,45000);
				int ch = 0;
				ch = 0;
				while ((ch=is.read()) != -1) {
					buffer.add((byte)ch);
				}
				b = new byte[buffer.size()];
				int i = 0;
				for (byte bb : buffer) {
					b[i++] = bb;
				}
				is.close();
				return b;
			}
			catch (Exception ex) {
				// Closes the stream from the failed try so the next try opens a new connection.
				if (is != null) {
					try {
						is.close();
					}
					catch (Exception ex2) {

					}
				}
				if (j == maxTries - 1) {
					throw new IOException(ex.getMessage());
				}
			}
		}
		return null;
	}
}
