package org.torneren;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.torneren.webservice.TransformMap;

/**
 * Reads an RTF file and writes it again, rewriting each run of text in a font that map has a
 * TransformMap for (its name lower-cased, without spaces) as the run's transcoding in \\uN
 * escapes. The run's characters, one char per byte, go to the raw writer and its transcoding to
 * the uni writer, a run a line. Control words that rules names go to their parsers, ignorable
 * destinations ({\\*\\word ...}) without one are copied whole, and all else is copied.
 */
public class RTF2 {
	/** The machines of the TransformMaps of the RTF conversion, shared by all of them. */
	public static Hashtable<String, FSM[]> fsmh = new Hashtable<String, FSM[]>();
	/** Where the last parse failed: the file, the offset and the text before it. */
	public static String debug;
	public static int totalErrors;
	/** True: \\uN is skipped and its fallback read; false: \\uN is read through the unicode map. */
	public static boolean ignoreUnicodeCharacters = true;
	/** Each \\uN value seen, with its count. */
	public static Hashtable<Integer, Integer> countUnicode = new Hashtable<Integer, Integer>();
	/** Per transcoded font, each of its characters with its count. */
	public static Hashtable<String, Hashtable<String, Integer>> usedChars = new Hashtable<String, Hashtable<String, Integer>>();
	static BufferedWriter errorLog;
	static final Pattern WORD = Pattern.compile("\\\\([a-zA-Z]+)(-?\\d+)? ?");

	File file;
	Rules rules;
	Hashtable<String, TransformMap> map;
	BufferedWriter out, log, raw, uni;
	String platform;
	/** The font that the transcoded fonts are written as. */
	String unicodeFont;
	String[] nonRepositioningFonts;
	Hashtable<Integer, Integer> unicodeMap;
	int errors;

	String text;
	int pos;
	Matcher words;
	/** The control word being handled as it was written, with its delimiting space. */
	String token;
	/** Font number -> font name, lower-cased and without spaces. */
	Hashtable<Integer, String> fonts = new Hashtable<Integer, String>();
	int defaultFont = -1;
	/** The font and the \\uc count of each open group, the current one last. */
	ArrayList<int[]> groups = new ArrayList<int[]>();
	/** The text not yet written in a transcoded font, and that font. */
	StringBuilder run = new StringBuilder();
	String runFont;
	/** Fallback characters still to skip after a \\uN that was read. */
	int skip;

	/** unicodeFont null means Arial Unicode MS; nonRepositioningFonts may be null. */
	public RTF2(String fileName, Rules rules, Hashtable<String, TransformMap> map, BufferedWriter out, String platform,
			String unicodeFont, String[] nonRepositioningFonts) {
		file = new File(fileName);
		this.rules = rules;
		this.map = map;
		this.out = out;
		this.platform = platform;
		this.unicodeFont = unicodeFont == null ? "Arial Unicode MS" : unicodeFont;
		this.nonRepositioningFonts = nonRepositioningFonts == null ? new String[0] : nonRepositioningFonts;
		groups.add(new int[] { -1, 1 });
	}

	/** Where transcoding errors of every file are written; the caller closes it. */
	public static void setErrorLog(BufferedWriter bw) {
		errorLog = bw;
	}

	/** Unicode code point -> platform byte, for \\uN when it is read; may be null. */
	public void setUnicodeMap(Hashtable<Integer, Integer> m) {
		unicodeMap = m;
	}

	public void setLog(BufferedWriter log) {
		this.log = log;
	}

	public void setExtractionRaw(BufferedWriter raw) {
		this.raw = raw;
	}

	public void setExtractionProcessed(BufferedWriter uni) {
		this.uni = uni;
	}

	public File getFile() {
		return file;
	}

	public void parse() throws Exception {
		text = IOAssistance.readEntireFile(file.getPath(), new RawDecoder());
		words = WORD.matcher(text);
		log(String.format("%s, platform %s\n", file.getName(), platform));
		try {
			while (pos < text.length()) {
				char c = text.charAt(pos++);
				if (c == '{') {
					write("{");
					groups.add(group().clone());
				} else if (c == '}') {
					write("}");
					if (groups.size() > 1)
						groups.remove(groups.size() - 1);
				} else if (c == '\\') {
					control();
				} else if (c == '\r' || c == '\n') {
					// line ends mean nothing in RTF: a run goes on over them
					if (run.length() == 0)
						out.write(c);
				} else {
					character(c, String.valueOf(c));
				}
			}
			flushRun();
		} catch (Exception ex) {
			debug = String.format("%s at %d: %s", file.getName(), pos, text.substring(Math.max(0, pos - 80), Math.min(pos, text.length())));
			throw ex;
		}
	}

	/** A control symbol or word, its backslash read. */
	void control() throws Exception {
		int start = pos - 1;
		char c = text.charAt(pos);
		if (!(c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z')) {
			pos += c == '\'' ? 3 : 1;
			token = text.substring(start, pos);
			if (c == '\'')
				character((char) Integer.parseInt(token.substring(2), 16), token);
			else if (c == '\\' || c == '{' || c == '}')
				character(c, token);
			else if (c == '*' && !(words.region(pos, text.length()).lookingAt() && rules.get(words.group(1)) != null))
				write(token + readGroup());
			else
				write(token);
			return;
		}
		words.region(start, text.length()).lookingAt();
		pos = words.end();
		token = words.group();
		String word = words.group(1);
		Integer param = words.group(2) == null ? null : Integer.valueOf(words.group(2));
		RTFParser parser = rules.get(word);
		if (parser != null) {
			parser.parse(this, word, param);
		} else if (word.equals("u")) {
			unicode(param);
		} else {
			if (word.equals("uc"))
				group()[1] = param;
			else if (word.equals("plain"))
				setFont(defaultFont);
			write(token);
		}
	}

	/** \\uN: counted; in a transcoded font read (through the unicode map) unless ignored, else copied. */
	void unicode(int n) throws IOException {
		if (n < 0)
			n += 65536;
		Integer count = countUnicode.get(n);
		if (count == null) {
			count = 0;
		}
		countUnicode.put(n, count + 1);
		if (transcoded() == null) {
			write(token);
		} else if (!ignoreUnicodeCharacters) {
			Integer b = unicodeMap == null ? null : unicodeMap.get(n);
			character((char) (b == null ? n : b), token);
			skip = group()[1];
		}
	}

	/** A character of the text: added to the run in a transcoded font, else copied as written. */
	void character(char c, String written) throws IOException {
		String font = transcoded();
		if (font == null) {
			write(written);
		} else if (skip > 0) {
			skip--;
		} else {
			runFont = font;
			run.append(c);
		}
	}

	/** The current font's name if map has a transform for it, else null. */
	String transcoded() {
		String font = fonts.get(group()[0]);
		return font != null && map.containsKey(font) ? font : null;
	}

	int[] group() {
		return groups.get(groups.size() - 1);
	}

	/** Records a font of the font table; true if its text is transcoded. */
	boolean addFont(int n, String name) throws IOException {
		String key = name.toLowerCase().replace(" ", "");
		fonts.put(n, key);
		log(String.format("font %d: %s%s\n", n, name, map.containsKey(key) ? ", transcoded" : ""));
		return map.containsKey(key);
	}

	void setFont(int n) {
		group()[0] = n;
	}

	/** Writes s to the output after the pending run, bytes above 0x7F as \\'hh. */
	void write(String s) throws IOException {
		flushRun();
		for (char c : s.toCharArray())
			out.write(c > 0x7F ? String.format("\\'%02x", (int) c) : String.valueOf(c));
	}

	/** The rest of the current group up to its closing brace, which is left to be read. */
	String readGroup() {
		int start = pos, depth = 0;
		for (; pos < text.length(); pos++) {
			char c = text.charAt(pos);
			if (c == '\\')
				pos++;
			else if (c == '{')
				depth++;
			else if (c == '}' && depth-- == 0)
				break;
		}
		return text.substring(start, pos);
	}

	/**
	 * Writes the pending run: its transcoding to the output as \\uN escapes, the run and its
	 * transcoding to raw and uni. Characters the machines copied for want of a transition are
	 * this file's errors.
	 */
	void flushRun() throws IOException {
		if (run.length() == 0)
			return;
		String s = run.toString();
		run.setLength(0);
		int before = unknownChars();
		String t = map.get(runFont).transform(s);
		int missed = unknownChars() - before;
		if (!Arrays.asList(nonRepositioningFonts).contains(runFont))
			t = reposition(t);
		if (raw != null)
			raw.write(s + "\n");
		if (uni != null)
			uni.write(t + "\n");
		Hashtable<String, Integer> used = usedChars.get(runFont);
		if (used == null) {
			used = new Hashtable<String, Integer>();
			usedChars.put(runFont, used);
		}
		for (char c : s.toCharArray()) {
			Integer count = used.get(String.valueOf(c));
			if (count == null) {
				count = 0;
			}
			used.put(String.valueOf(c), count + 1);
		}
		log(String.format("%s: %s -> %s\n", runFont, TextFormatter.charToSlashU(s), t));
		if (missed > 0) {
			errors += missed;
			log(String.format("%d not transcoded\n", missed));
			if (errorLog != null)
				errorLog.write(String.format("%s, %s: %d not transcoded in %s\n", file.getName(), runFont, missed, TextFormatter.charToSlashU(s)));
		}
		StringBuilder sb = new StringBuilder();
		for (char c : t.toCharArray()) {
			if (c == '\\' || c == '{' || c == '}')
				sb.append('\\').append(c);
			else if (c < 0x80)
				sb.append(c);
			else
				sb.append("\\u").append((short) c).append(' ').append("?".repeat(group()[1]));
		}
		out.write(sb.toString());
	}

	static int unknownChars() {
		int n = 0;
		for (int count : FSM.unknownChars.values())
			n += count;
		return n;
	}

	/** Moves a short i (U+093F), which legacy fonts put before its consonants, after them. */
	static String reposition(String t) {
		String consonant = "[\u0915-\u0939\u0958-\u095F]\u093C?";
		return t.replaceAll("\u093F((?:" + consonant + "\u094D)*" + consonant + ")", "$1\u093F");
	}

	void log(String s) throws IOException {
		if (log != null)
			log.write(s);
	}

	/** Flushes and closes the output, log, raw and uni writers. */
	public void close() throws IOException {
		for (BufferedWriter bw : new BufferedWriter[] { out, log, raw, uni })
			if (bw != null)
				bw.close();
	}

	/** Writes this file's error count to the error log and adds it to totalErrors. */
	public void writeLogNumErrors() throws IOException {
		if (errorLog != null)
			errorLog.write(String.format("%s: %d errors\n", file.getName(), errors));
		totalErrors += errors;
	}
}
