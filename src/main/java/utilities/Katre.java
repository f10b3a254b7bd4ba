/*
 * Builds one JavaScript data file, Katre/katre.js, from plain-text and tab-separated sources about
 * sutras. prepKatre runs every step in a fixed order. katreFixup02 rewrites the raw sutra text
 * into katresutras.txt, and katreOffsets derives from that file the starting global index of every
 * chapter and pada. That offsets table is then passed to getSutraIdx by each later step.
 * scharfAnuvrtti fills the per-sutra anurefs lists, which katreFixup03 consults when it turns
 * sutra references in the translation into links. Each remaining reader returns one JavaScript
 * assignment on the P object, and prepKatre writes these out in sequence.
 */
package utilities;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;

import org.torneren.FSM;
import org.torneren.IOAssistance;
import org.torneren.RawDecoder;
import org.torneren.Regex;
import org.torneren.ResourceInputStream;
import org.torneren.TextFormatter;
import org.torneren.webservice.TransformMap;
import org.torneren.webservice.WebServices;

/**
 * Holds only static methods and small nested record classes; no static fields exist, so all data
 * moves through files and parameters.
 */
public class Katre {
	/**
	 * Runs the whole build, and the order of calls matters. katreOffsets reads the file
	 * katreFixup02 has just written. scharfAnuvrtti must fill anurefs before katreFixup03 reads
	 * it. katreTranslation reads the file that katreFixup03 writes.
	 */
	static void prepKatre(ResourceInputStream ris, Hashtable<String, FSM[]> fsmh) throws Exception {
	TransformMap tm = new TransformMap("*:slp1->roman", ris, fsmh);
	katreFixup02("Katre/katretrn.txt", "Katre/katresutras.txt", "", "");
	int offsets[][] = new int[8][4];
	String stroffsets = katreOffsets("Katre/katresutras.txt", offsets);
	// One slot per global sutra index. offsets[7][3] is where chapter 8 pada 4 begins, and
	// getSutraIdx allows at most 68 sutras there, so the highest index it can return is
	// offsets[7][3]+67.
	ArrayList anurefs[] = new ArrayList[offsets[7][3]+68];
	String anuvrtti = scharfAnuvrtti("Katre/anuvrtti.txt", offsets, anurefs, tm);
	katreFixup03("Katre/katre.txt", "Katre/katretranslation.txt", "", "", offsets, anurefs);
	BufferedWriter bw  = IOAssistance.openWriter("Katre/katre.js");

	// history, currentSutra and currentHistory are written with starting values only; every write
	// after them appends one of the data arrays.
	bw.write("P = {};\n");
	bw.write("P.history = [];\n");
	bw.write("P.currentSutra = 0;\n");
	bw.write("P.currentHistory = -1;\n");
	bw.write(stroffsets);
	String sutras = katreSutras("Katre/katresutras.txt");
	bw.write(sutras);
	String translation = katreTranslation("Katre/katretranslation.txt");
	bw.write(translation);
	bw.write(anuvrtti);
	String pratipadika = scharfPratipadika("Katre/pratipadika.txt", "Katre/padas.txt", offsets, tm);
	bw.write(pratipadika);
	String sutraTypes = scharfSutraTypes("Katre/sutras.txt", tm);
	bw.write(sutraTypes);
	bw.close();
	}

	/**
	 * Emits two arrays from the seventh column (index 6) of the file. P.sutraTypes lists each
	 * distinct value once. P.sutraType gives, for each usable row, the position of that row's
	 * value in the first list. The first pass counts values in h, then overwrites each count with
	 * the value's position so the second pass can look positions up.
	 */
	static String scharfSutraTypes(String filename, TransformMap tm) throws Exception {
		StringBuilder sb = new StringBuilder();
		Hashtable<String,Integer> h = new Hashtable<String,Integer>();
		for(int pass=0; pass<2; pass++) {
			if (pass==0) {
				sb.append("P.sutraTypes = [\n");
			} else {
				sb.append("P.sutraType = [\n");
			}
			BufferedReader br = IOAssistance.openReader(filename);
			// Skips the header row; this happens on both passes because the file is reopened each
			// time.
			br.readLine();
			String line;
			String delim = "";
			while ((line=br.readLine())!=null) {
				if (line.length()==0) {
					continue;
				}
				String[] fields = line.split("\t");
				// Both passes skip the same short rows, so every key looked up in the second pass
				// was counted in the first.
				if (fields.length < 7) {
					continue;
				}
				String key = fields[6];

				if (pass==0) {
					Integer count = h.get(key);
					if (count==null) {
						count = new Integer(0);
					}
					h.put(key,new Integer(count.intValue()+1));
				} else {
					// With positions A→0 and B→1, rows A, B, A, A produce 0,1,0,0.
					sb.append(String.format("%s%d", delim, h.get(key)));
					delim = ",";
				}
			}
			if (pass==0) {
				// Positions follow the Hashtable's enumeration order, not any sort. The second
				// pass reads the stored positions, so it never depends on that order itself.
				Enumeration<String> en = h.keys();
				delim = "";
				int n = 0;
				String frequency = "";
				while (en.hasMoreElements()) {
					String key = en.nextElement();
					sb.append(String.format("%s'%s'", delim, TextFormatter.charToEntity(WebServices.transformString(key, tm))));
					h.get(key).toString();
					frequency = h.get(key).toString();
					h.put(key,n);
					n++;
					// An entry's frequency comment travels in the next delimiter, so it lands
					// after that entry's comma; the last entry's comment is written after the
					// loop. Example: keys A (3 rows) and B (1 row) give 'A', // 3 then 'B' // 1
					// then ];.
					delim = String.format(", // %s\n", frequency);
				}
				sb.append(String.format(" // %s\n];\n",frequency));
			} else {
				sb.append("];\n");
			}
		}
		return (sb.toString());
	}
	
	/**
	 * Holds the padas of one sutra in file order; toString writes them as a JavaScript array of
	 * Pada objects, and an empty list prints as [].
	 */
	static class Sutra {
		ArrayList<Pada> padas = new ArrayList<Pada>();
		public Sutra() {
			
		}
		public String toString() {
			StringBuilder sb = new StringBuilder();
			String delim="";
			sb.append("[");
			for (Pada pada : padas) {
				sb.append(delim); delim=",";
				sb.append(pada.toString());
			}
			sb.append("]");
			return sb.toString();
		}
	}
	
	/**
	 * One word entry of a sutra. toString writes an object with short keys (p, g, n, c, v, u,
	 * pps). Every String field must be non-null because each is tested with length(), and empty
	 * fields are left out.
	 */
	static class Pada {
		String pada;
		String gender;
		String number;
		String klass;
		String verbID;
		String caseUse;
		ArrayList<PadaPart> padaParts = new ArrayList<PadaPart>();
		public Pada() {			
		}
		public String toString() {
			StringBuilder sb = new StringBuilder();
			String delim = "'";
			// The word goes in double quotes when it contains an apostrophe, so the JavaScript
			// literal stays valid; the other fields are always single-quoted.
			if (pada.contains("'")) {
				delim = "\"";
			}
			sb.append(String.format("{p:%s%s%s", delim, pada,delim));
			if (gender.length()>0) {
				sb.append(String.format(",g:'%s'", gender));
			}
			if (number.length()>0) {
				sb.append(String.format(",n:'%s'", number));
			}
			if (klass.length()>0) {
				sb.append(String.format(",c:'%s'", klass));
			}
			if (verbID.length()>0) {
				sb.append(String.format(",v:'%s'", verbID));
			}
			if (caseUse.length()>0) {
				sb.append(String.format(",u:'%s'", caseUse));
			}
			sb.append(",pps: [");
			delim = "";
			for (PadaPart padaPart : padaParts) {
				sb.append(delim); delim=",";
				sb.append(padaPart.toString());
			}
			sb.append("]}");
			return sb.toString();
		}
	}
	
	/**
	 * One component under a Pada. level is set by scharfPratipadika but toString does not write
	 * it; the depth shows instead as the dot prefix already placed on pratipradika.
	 */
	static class PadaPart {
		int level;
		String pratipradika;
		String compoundType;
		String lexID;
		String sublexID;
		String marker;
		String pronounciation;
		String tapara;

		public PadaPart() {
		}

		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("{");
			String delim = "'";
			if (pratipradika.contains("'")) {
				delim = "\"";
			}
			sb.append(String.format("pp:%s%s%s",delim, pratipradika, delim));
			if (compoundType.length()>0) {
				sb.append(String.format(",c:'%s'", compoundType));
			}
			if (lexID.length()>0) {
				sb.append(String.format(",l:'%s'", lexID));
			}
			if (sublexID.length()>0) {
				sb.append(String.format(",s:'%s'", sublexID));
			}
			if (marker.length()>0) {
				sb.append(String.format(",m:'%s'", marker));
			}
			if (pronounciation.length()>0) {
				sb.append(String.format(",p:'%s'", pronounciation));
			}
			if (tapara.length()>0) {
				sb.append(String.format(",t:'%s'", tapara));
			}
			sb.append("}");
			return sb.toString();
		}
	}
	
	/**
	 * Builds P.pada, with one entry per sutra, from two tab-separated files read in order.
	 * padasFile creates the Pada objects for each sutra. pratipadikaFile then attaches PadaParts
	 * to them by 1-based pada number. Both files start with a header row, and the first field of
	 * each row is a five-digit sutra number such as 11001 (chapter, pada, three-digit sutra).
	 */
	static String scharfPratipadika(String pratipadikaFile, String padasFile, int[][] offsets, TransformMap tm) throws Exception {
		StringBuilder sb = new StringBuilder();

		// Fixed at 3983 entries, one past the highest index getSutraIdx is documented to return.
		// Every sutra gets an entry, so sutras without rows print as [].
		Sutra[] sutras = new Sutra[3983];
		
		for(int i=0; i<sutras.length; i++) {
			sutras[i] = new Sutra();
		}

		String line;

		BufferedReader br = IOAssistance.openReader(padasFile);
		br.readLine();

		while ((line=br.readLine())!=null) {
			if (line.startsWith("83099")) {
				padasFile = null;
			}
			String[] fields = line.split("\t");
			// A -1 result would fail as an array index, so every row must carry a sutra number
			// that getSutraIdx accepts.
			int n = getSutraIdx(fields[0], offsets, "(\\d)(\\d)(\\d\\d\\d)");
			Pada p = new Pada();
			sutras[n].padas.add(p);
			// Only the word and the case-use field pass through the transliteration map and entity
			// conversion; the other fields are copied unchanged.
			p.pada = TextFormatter.charToEntity(WebServices.transformString(fields[2], tm)); 
			p.gender = fields[3]; 
			p.number = fields[4];
			p.klass = fields[5];
			p.verbID = fields[6];
			p.caseUse = TextFormatter.charToEntity(WebServices.transformString(fields[7], tm));
		}
		br.close();

		br = IOAssistance.openReader(pratipadikaFile);
		br.readLine();

		while ((line=br.readLine())!=null) {
			String[] fields = line.split("\t");
			int n = getSutraIdx(fields[0], offsets, "(\\d)(\\d)(\\d\\d\\d)");
			Sutra sutra = sutras[n];
			// pn counts from 1 over the padas added from padasFile, which is why that file is read
			// first.
			int pn = Integer.parseInt(fields[1]);
			String pratn = fields[2];
			// A part whose pada number has no matching Pada is printed and dropped instead of
			// raising an index error.
			if (pn-1 >= sutra.padas.size()) {
				System.out.println(line);
				continue;
			}
			Pada pada = sutra.padas.get(pn-1);
			PadaPart pp = new PadaPart();
			pada.padaParts.add(pp);
			String indent = "";
			// The depth comes from the length of pratn. "0" gives level 0, a single character
			// gives level 1 with two dots, and a longer code gives 1+(length-1)/2. For example, a
			// five-character code gives level 3 and six dots.
			if (pratn.equals("0")) {
				pp.level = 0;
			} else if (pratn.length()==1) {
				indent = "..";
				pp.level = 1;
			} else {
				pp.level = 1 + (pratn.length()-1)/2;
				indent = ".........................................................".substring(0, pp.level*2);
			}
			pp.pratipradika = indent + TextFormatter.charToEntity(WebServices.transformString(fields[3], tm));
			pp.compoundType = TextFormatter.charToEntity(WebServices.transformString(fields[4], tm));
			pp.lexID = TextFormatter.charToEntity(WebServices.transformString(fields[5], tm));
			pp.sublexID = TextFormatter.charToEntity(WebServices.transformString(fields[6], tm));
			pp.marker = TextFormatter.charToEntity(WebServices.transformString(fields[7], tm));
			pp.pronounciation = fields[8];
			// Only the first character of the last field is kept, so that field must not be empty.
			pp.tapara = fields[9].substring(0,1);
		}
		sb.append("\n\nP.pada=[\n");
			String delim = "";
			for(int i=0; i<sutras.length; i++) {
				sb.append(delim); delim=",\n";
				sb.append(sutras[i].toString());
			}
		sb.append("\n];\n");
		br.close();
		return(sb.toString());
	}

	/**
	 * Builds P.an, an array indexed by global sutra index. Each entry lists {p, n} pairs: the word
	 * from the third column and the global index of the sutra named in the fourth. The same
	 * indexes are recorded in anurefs[idx] for katreFixup03. Rows must arrive sorted by sutra, so
	 * that all rows of a sutra are adjacent and gaps can be filled going forward.
	 */
	static String scharfAnuvrtti(String filename, int[][] offsets, ArrayList[] anurefs, TransformMap tm) throws Exception {
		StringBuilder sb = new StringBuilder();
		BufferedReader br = IOAssistance.openReader(filename);
		String line = null;
		int currentIdx = -1;
		br.readLine(); //skip header
		String delim = "";
		sb.append("P.an = [\n");
		int lastidx = -1;
		boolean closeArray = false;
		while ((line = br.readLine())!=null) {

			String [] fields = line.split("\t");

			// Sutra numbers in this file have no dots; for example, 11003 is chapter 1, pada 1,
			// sutra 3.
			int idx = getSutraIdx(fields[0], offsets, "(\\d)(\\d)(\\d+)");
			if (idx == -1) {
				System.out.format("Scharf anuvrtti: Illegal sutra number: %s\n", line);
				continue;
			}
			// A jump in index closes any open array and emits an empty [] for each skipped sutra,
			// which keeps array positions equal to sutra indexes. Example: lastidx 4 and idx 7 add
			// [] for 5 and 6 before sutra 7's array opens.
			if (idx != lastidx && idx != lastidx+1) {
				if (closeArray) {
					sb.append("],\n");
					closeArray = false;
				}
				while(lastidx+1 != idx) {
					lastidx++;
					sb.append("[],\n");
				}
			}
			lastidx = idx;
			String pada = fields[2];
			pada = WebServices.transformString(pada, tm);
			pada = TextFormatter.charToEntity(pada);
			int refidx = getSutraIdx(fields[3], offsets, "(\\d)(\\d)(\\d+)");
			// A new sutra closes the previous sutra's array and opens its own. When the gap branch
			// has already closed it, closeArray is false and nothing is closed twice.
			if (idx != currentIdx) {
				if (currentIdx != -1) {
					if (closeArray) {
						closeArray = false;
						sb.append("],\n");						
					}
				}
				delim = "";
				sb.append(String.format("["));
				closeArray = true;
				currentIdx = idx;
			}
			// Checked once the sutra's array is open, so a sutra whose only row is rejected still
			// gets its place in P.an.
			if (refidx == -1) {
				System.out.format("Scharf anuvritti: Illegal anuvrtti sutra number: %s\n", line);
				continue;
			}
			
			if (anurefs[idx] == null) {
				anurefs[idx] = new ArrayList<Integer>();
			}
			anurefs[idx].add(refidx);
			sb.append(String.format("%s{p:'%s', n:%d}", delim,pada,refidx));
			delim = ",";
		}
		// The last open array is closed without a trailing comma.
		if (closeArray) {
			sb.append("]\n");
		}
		sb.append("];\n");
		return(sb.toString());
	}

	/**Return global index (0..3982) of a sutra given its name, or -1 if
	 * the name is not a valid sutra number.
	 */
	static int getSutraIdx(String sn, int[][] offsets, String pattern) {
		Regex re = new Regex(sn,pattern);
		boolean okay = true;
		if (re.find()) {
			int achapter = Integer.parseInt(re.getGroup(1));
			int apada = Integer.parseInt(re.getGroup(2));
			// Chapters run 1..8 and padas 1..4; anything else is rejected before offsets is
			// indexed.
			if (achapter==0 || achapter > 8 || apada==0 || apada > 4) {
				return(-1);
			}
			int nextChapter = 0;
			int nextPada = 0;
			int asutraNumber = 0;
			asutraNumber = Integer.parseInt(re.getGroup(3));
			// A pada's size is the start of the next pada minus its own start, and that bound is
			// checked only for padas 1..3 of chapters 1..7. For 8.4, which has no next pada, the
			// limit is a fixed 68. The other fourth padas and chapter 8's first three padas get no
			// upper bound here.
			if (achapter==8 || apada==4) {
				if (achapter==8 && apada==4) {
					if (asutraNumber > 68) {
						okay=false;
					}
				}
			} else {
				// Pada 4 rolls over to pada 1 of the next chapter; for example, 2.4 is measured
				// against the start of 3.1.
				if (apada == 4) {
					nextChapter = achapter+1;
					nextPada = 1;
				} else {
					nextChapter = achapter;
					nextPada = apada+1;
				}
				okay = asutraNumber <= offsets[nextChapter-1][nextPada-1]-offsets[achapter-1][apada-1];
			}
			if (okay) {
				// Example: if 1.1 had 75 sutras, offsets[0][1] is 75, and 1.2.3 gives 75 + 3 - 1 =
				// 77.
				return offsets[achapter-1][apada-1] + asutraNumber - 1;
			} else {
				return -1;
			}
			
		}
		return -1;
	}
	
	/**
	 * Turns each non-empty line of the translation file into one single-quoted string of P.tr, so
	 * array positions follow line order, not any parsed number. The leading number up to the first
	 * space is cut off. A line without a space is kept whole, because indexOf returns -1 and
	 * substring(0) returns everything.
	 */
	static String katreTranslation(String filename) throws Exception {
		StringBuilder sb = new StringBuilder();
		BufferedReader br = IOAssistance.openReader(filename);
		String line = null;
		int n = 0;
		sb.append("P.tr = [\n");
		while ((line=br.readLine())!=null) {
			if (line.length()>0) {
				// Apostrophes are escaped before quoting, which also covers the single-quoted href
				// in links added by katreFixup03.
				line = line.replace("'", "\\'");
				int idx = line.indexOf(" ");
				line = line.substring(idx+1);
				sb.append(String.format("'%s',\n",line.trim()));
				n++;
			}
		}
		sb.append("];\n");
		br.close();
		return(sb.toString());
	}

	/**
	 * Copies each non-empty line of the sutra file, number included, into P.su. A line containing
	 * an apostrophe is wrapped in double quotes instead of single ones.
	 */
	static String katreSutras(String filename) throws Exception {
		StringBuilder sb = new StringBuilder();
		BufferedReader br = IOAssistance.openReader(filename);
		String line = null;
		int n = 0;
		sb.append("P.su = [\n");
		while ((line=br.readLine())!=null) {
			String delim = "'";
			if (line.length()>0) {
				if (line.indexOf("'")!=-1) {
					delim = "\"";
				}
				sb.append(String.format("%s%s%s,\n",delim, line.trim(), delim));
				n++;
			}
		}
		sb.append("];\n");
		br.close();
		return(sb.toString());
	}
	
	/**
	 * Reads chapter.pada.sutra numbers from the sutra file and records, for each pada, the global
	 * index of its first sutra. The result goes into offsets, zero-based as offsets[c-1][p-1], and
	 * also out as 1-based P.offset[c][p] lines of JavaScript. A pada is closed when a line with a
	 * different chapter or pada appears, so each pada's lines must be contiguous and the file must
	 * begin with 1.1.
	 */
	static String katreOffsets(String filename, int[][] offsets) throws Exception {
			StringBuilder sb = new StringBuilder();
			BufferedReader br = IOAssistance.openReader(filename);
			String line = null;
			String currentChapter = "1";
			String currentPada = "1";
			String lastSutra = "";
			int sutraCount = 0;
			int cumulativeCount = 0;
			sb.append("P.offset = [];\n");
			sb.append("P.offset[1] = [];\n");
			sb.append("P.offset[2] = [];\n");
			sb.append("P.offset[3] = [];\n");
			sb.append("P.offset[4] = [];\n");
			sb.append("P.offset[5] = [];\n");
			sb.append("P.offset[6] = [];\n");
			sb.append("P.offset[7] = [];\n");
			sb.append("P.offset[8] = [];\n");

			Regex re = new Regex("","(\\d)\\.(\\d)\\.([^\\s]+)");
			while ((line=br.readLine())!=null) {
				re.reset(line);
				if (re.find()) {
					String chapter = re.getGroup(1);
					String pada = re.getGroup(2);
					// Counts lines per pada and keeps the last sutra number seen, so the two can
					// be compared when the pada ends.
					if (chapter.equals(currentChapter) && pada.equals(currentPada)) {
						lastSutra = re.getGroup(3);
						sutraCount++;
					} else {
						// lastSutra must parse as an integer, which holds only once a line of the
						// current pada has been seen.
						int ls = Integer.parseInt(lastSutra);
						// A count that disagrees with the last sutra number is only reported; the
						// offsets still use the observed count.
						if (ls != sutraCount) {
							System.out.format("%s.%s observed:%d, last:%d;\n", currentChapter, currentPada, sutraCount, ls);
						}
						sb.append(String.format("P.offset[%s][%s] = %d;  // %d sutras\n", currentChapter, currentPada, cumulativeCount, sutraCount));
						offsets[Integer.parseInt(currentChapter)-1][Integer.parseInt(currentPada)-1] = cumulativeCount; 
						currentChapter = chapter;
						currentPada = pada;
						// Example: if 1.1 had 75 lines and 1.2 had 73, then offsets[0][0]=0,
						// offsets[0][1]=75 and offsets[0][2]=148.
						cumulativeCount = cumulativeCount + sutraCount;
						sutraCount = 1;
					}
				}
			}
			// The final pada has no following pada to trigger its write, so it is recorded after
			// the loop.
			sb.append(String.format("P.offset[%s][%s] = %d;  // %d sutras\n", currentChapter, currentPada, cumulativeCount, sutraCount));
			offsets[Integer.parseInt(currentChapter)-1][Integer.parseInt(currentPada)-1] = cumulativeCount;
			return(sb.toString());
		}
	/** Locate all characters in katre.txt for which no translation has been provided into an appropriate Unicode
	 *  tag.
	 * @throws Exception
	 */
	static void katreFixup01() throws Exception {

		String filename = "Katre/katre.txt";
		BufferedReader br = null;
		BufferedInputStream bis = null;
		InputStreamReader isr = null;
		FileInputStream fis = new FileInputStream(filename);
		bis = new BufferedInputStream(fis);
		isr = new InputStreamReader(bis, new RawDecoder(Charset.forName("UTF-8"), 1.0f, 1.0f));
		br = new BufferedReader(isr);
		String[] map = getKatreMap();
		Hashtable<Character,String> h = new Hashtable<Character, String>();
		Hashtable<Character,Integer> hcount = new Hashtable<Character, Integer>();
		String line = null;
		int lineno = 0;
		while((line = br.readLine())!=null) {
			lineno++;
			int len = line.length();
			for(int i=0; i<len; i++) {
				char ch = line.charAt(i);
				// map has 256 slots, so each char read must be below 256. map has no entries below
				// 128, so plain ASCII characters appear in the report as well.
				if (map[ch] == null) {
					if (h.get(ch)==null) {
						int idx = line.indexOf(' ');
						// Only the first line number where a char occurs is kept, while hcount
						// counts every occurrence.
						h.put(ch,Integer.toString(lineno));
					}
					Integer cnt = hcount.get(ch);
					if (cnt==null) {
						cnt = new Integer(0);
					}
					hcount.put(ch, new Integer(cnt+1));
				}
			}
		}
		br.close();
		Enumeration<Character> en = h.keys();
		ArrayList<Character> chars = new ArrayList<Character>();
		while(en.hasMoreElements()) {
			chars.add(en.nextElement());
		}
		// Sorted so the report lists characters in code order.
		Collections.sort(chars);
		for(Character ch : chars) {
			// Each row is an HTML table row holding the hex code, first line, count and two blank
			// cells.
			System.out.format("<tr><td>***0x%s</td><td>%s</td><td>%d</td><td>&nbsp;</td><td>&nbsp;</td></tr>\n", TextFormatter.toHexString(ch), h.get(ch), hcount.get(ch));
		}
	}
	
	/**
	 * Rewrites a text file through the getKatreMap table. Mapped codes become their replacement
	 * strings, other codes above 0x7f become a visible <0xHH> marker, and ASCII is copied as is.
	 * startDelim and endDelim wrap every output line, and the output file is written only after
	 * the whole input has been read.
	 */
	static void katreFixup02(String in, String out, String startDelim, String endDelim) throws Exception {
		String[] map = getKatreMap();
		StringBuilder sb = new StringBuilder();
		BufferedReader br = null;
		BufferedInputStream bis = null;
		InputStreamReader isr = null;
		FileInputStream fis = new FileInputStream(in);
		bis = new BufferedInputStream(fis);
		isr = new InputStreamReader(bis, new RawDecoder(Charset.forName("UTF-8"), 1.0f, 1.0f));
		br = new BufferedReader(isr);
		Hashtable<Character,String> h = new Hashtable<Character, String>();
		Hashtable<Character,Integer> hcount = new Hashtable<Character, Integer>();
		String line = null;
		while((line = br.readLine())!=null) {
			if (line.startsWith("7.2.19") ) {
				bis = null;
			}
			sb.append(startDelim);
			int len = line.length();
			for(int i=0; i<len; i++) {
				char ch = line.charAt(i);
				if (ch == 0x92) {
					ch=0x92;
				}
				if (map[ch] != null) {
					sb.append(map[ch]);
				} else {
					if (ch > 0x7f) {
						sb.append(String.format("<0x%s>", TextFormatter.toHexString(ch)));
					} else {
						sb.append(ch);
					}
				}
			}
			sb.append(String.format("%s\n", endDelim));
		}
		br.close();
		BufferedWriter bw = IOAssistance.openWriter(out);
		bw.write(sb.toString());
		bw.close();
	}

	/**
	 * Result of resolving one reference: the matched text, the full chapter.pada.sutra form (null
	 * when rejected), the global index (-1 when rejected) and whether a link is wanted.
	 */
	static class RefInfo {
		String original;
		String ref;
		int n;
		boolean makeLink;
		public RefInfo(String original, String ref, int n, boolean makeLink) {
			super();
			this.original = original;
			this.ref = ref;
			this.n = n;
			this.makeLink = makeLink;
		}
	}

	/**
	 * A link to splice into a line: its HTML and the [start, end) span of raw text it stands for.
	 * It also serves as its own Comparator ordering by start; the subtraction cannot overflow for
	 * string offsets.
	 */
	static class LinkMap implements Comparator<LinkMap> {
		String link;
		int start;
		int end;
		public LinkMap() {
			
		}
		public LinkMap(String link, int start, int end) {
			super();
			this.link = link;
			this.start = start;
			this.end = end;
		}
		public int compare(LinkMap o1, LinkMap o2) {
			return o1.start - o2.start;
		}
	}
	
	/**
	 * A [start, end) span of a line matched by the Roman-numeral pattern in katreFixup03. Numbers
	 * that start inside such a span are not taken as sutra references.
	 */
	static class DhatuLocation {
		int start;
		int end;
		public DhatuLocation(int start, int end) {
			this.start = start;
			this.end = end;
		}
	}
	
	/**
	 * Rewrites the translation file so that sutra references become <a> links calling lc with a
	 * global sutra index, then applies the same byte mapping as katreFixup02. Each line goes
	 * through four steps: take its own sutra number, mark Roman-numeral spans, link ranges such as
	 * 1.2.3-5, then link single numbers. The last step skips numbers already linked, the line's
	 * own number, anuvrtti references and numbers inside marked spans. Links are spliced in before
	 * mapping, because mapping can expand one char into several and would shift the recorded
	 * offsets.
	 */
	static void katreFixup03(String in, String out, String startDelim, String endDelim, int offsets[][], ArrayList[] anurefs) throws Exception {
		// Used only as the Comparator when sorting linkmap.
		LinkMap sorter = new LinkMap();
		ArrayList<LinkMap> linkmap = new  ArrayList<LinkMap>();
		String[] map = getKatreMap();
		StringBuilder sb = new StringBuilder();
		StringBuilder sblink = new StringBuilder();
		BufferedReader br = null;
		BufferedInputStream bis = null;
		InputStreamReader isr = null;
		FileInputStream fis = new FileInputStream(in);
		bis = new BufferedInputStream(fis);
		isr = new InputStreamReader(bis, new RawDecoder(Charset.forName("UTF-8"), 1.0f, 1.0f));
		br = new BufferedReader(isr);
		// renum takes a line's leading number, reref matches a sutra, pada.sutra or full
		// reference, and rerange matches two such references joined by a hyphen.
		Regex renum = new Regex("","(^[\\d.]+)");		
		Regex redhatu = new Regex("","([IVX]+\\s+[\\d-]+)");
		Regex reref = new Regex("","(\\d+(?:\\.\\d+(?:\\.\\d+)?)?)");
		Regex rerange = new Regex("","(\\d+(?:\\.\\d+(?:\\.\\d+)?)?)\\s*-\\s*(\\d+(?:\\.\\d+(?:\\.\\d+)?)?)");
		String sn = null;
		int snoffset = 0;
		// The anuvrtti references of the current sutra; none for a rejected sutra number.
		ArrayList anuRefs = anurefs[0];
		Hashtable<Character,String> h = new Hashtable<Character, String>();
		String line = null;
		ArrayList<DhatuLocation> dp = new ArrayList<DhatuLocation>();
		while((line = br.readLine())!=null) {
			// Per-line buffers are reset for each line.
			linkmap.clear();
			sblink.setLength(0);
			if (line.startsWith("1.1.11")) {
				line += "";
			}
			dp.clear();
			renum.reset(line);
			// A line without a leading number keeps sn and snoffset from the previous line, so
			// continuation lines resolve references against their own sutra. A line whose number is
			// rejected is still written, so that P.tr keeps its place.
			if (renum.find()) {
				sn = renum.getGroup(1);
				snoffset = getSutraIdx(sn, offsets, "(\\d)\\.(\\d)\\.(\\d+)");
				anuRefs = snoffset == -1 ? null : anurefs[snoffset];
				if (snoffset == -1) {
					System.out.format("Katre translation: Illegal sutra number: %s\n", line);
				}
			}
			
			redhatu.reset(line);
			while(redhatu.find()) {
				int start = redhatu.getOffset(1);
				int end = start + redhatu.getGroup(1).length();
				dp.add(new DhatuLocation(start, end));
			}
			
			rerange.reset(line);
			while(rerange.find()) {
				rerange.getOffset(1);
				// The first end resolves against the line's sutra. The second resolves against the
				// first's full form when that was accepted, so in 1.2.3-5 the 5 becomes 1.2.5.
				RefInfo ri01 = getSutraReference(line, sn, rerange, 1, offsets, anuRefs);
				String ref02 = null;

				if (ri01.ref != null) {
					ref02 = ri01.ref;
				} else {		
					ref02 = sn;
				}
				RefInfo ri02 = getSutraReference(line, ref02, rerange, 2, offsets, anuRefs);

				// A backwards range is only flagged on the console.
				if (ri01.n > ri02.n) {
					System.out.print("--->");
				}
				
				// Both range ends are linked whatever their makeLink value.
				String link = String.format("<a href='#' onclick=lc(%d)>%s</a>", ri01.n, ri01.original);
				linkmap.add(new LinkMap(link,
						rerange.getOffset(1),
						rerange.getOffset(1) + ri01.original.length()));
				link = String.format("<a href='#' onclick=lc(%d)>%s</a>", ri02.n, ri02.original);
				linkmap.add(new LinkMap(link,
						rerange.getOffset(2),
						rerange.getOffset(2) + ri02.original.length()));
				System.out.format("***%s-%s: %s\n", ri01.ref==null ? "?" : ri01.ref,
						ri02.ref==null ? "?" : ri02.ref, line);
			}
			
			reref.reset(line);
			renum.reset(line);
			// Resetting renum and searching again tells whether this line starts with its own
			// number.
			boolean bFirst = renum.find();
			while(reref.find()) {
				RefInfo ri;
				int start = reref.getOffset(1);
				// On a numbered line the first number matched is skipped, since it is the sutra's
				// own number.
				if (bFirst == false) {
					boolean ignore = false;
					for(DhatuLocation d : dp) {
						// Half-open test: a number starting exactly at d.end lies outside the
						// span.
						if (start >= d.start && start < d.end) {
							ignore = true;
							break;
						}
					}
					if (!ignore) {
					ri = getSutraReference(line, sn, reref, 1, offsets, anuRefs);
					if (ri.makeLink) {
						String link = String.format("<a href='#' onclick=lc(%d)>%s</a>", ri.n, ri.original);
						
						int ofs = reref.getOffset(1);
						// A number already linked as a range end shares its start offset with a
						// linkmap entry and is not added twice. In 1.2.3-5, both 1.2.3 and 5 are
						// found again here and skipped.
						boolean found = false;
						for(LinkMap lm : linkmap) {
							if (lm.start == ofs) {
								found = true;
								break;
							}
						}
						if (!found) {
							linkmap.add(new LinkMap(link,
									reref.getOffset(1),
									reref.getOffset(1) + ri.original.length()));
						}
						System.out.format("%s: %s\n", sn, ri.ref);
						
						}
					}
				}
				bFirst = false;
			}
			// insertLinks needs links in position order, and range and single links were added in
			// separate passes.
			Collections.sort(linkmap, sorter);
			insertLinks(line, linkmap, sblink);
			sb.append(startDelim);
			int len = sblink.length();
			for(int i=0; i<len; i++) {
				char ch = sblink.charAt(i);
				// map has no entries below 128, so the ASCII markup of inserted links passes
				// through unchanged.
				if (map[ch] != null) {
					sb.append(map[ch]);
				} else {
					if (ch > 0x7f) {
						sb.append(String.format("<0x%s>", TextFormatter.toHexString(ch)));
					} else {
						sb.append(ch);
					}
				}
			}
			sb.append(String.format("%s\n", endDelim));
		}
		br.close();
		BufferedWriter bw = IOAssistance.openWriter(out);
		bw.write(sb.toString());
		bw.close();
	}
	
	/**
	 * Builds the line with links in place, and expects linkmap sorted by start with spans that do
	 * not overlap. When a link starts after the current position, the text before it is copied and
	 * linept jumps to the link's end, so the raw text the link replaces is not copied. The rest of
	 * the line is appended after the last link.
	 */
	static void insertLinks(String line, ArrayList<LinkMap> linkmap, StringBuilder sb) {
		int linept = 0;
		for(LinkMap lm : linkmap) {
			if (linept < lm.start) {
				sb.append(line.substring(linept, lm.start));
				linept = lm.end;
			}
			sb.append(lm.link);
		}
		if (linept < line.length()) {
			sb.append(line.substring(linept));
		}
	}
	/** Convert the reference in group gn, written as sutra, pada.sutra or
	 *  adhyaya.pada.sutra relative to sn, into the corresponding fully
	 *  qualified sutra number. The index n locates the sutra in the offset
	 *  table used to locate sutra without regard to adhyaya and pada.
	 *  References already in the anuvrtti list are not linked.
	 */
	static RefInfo getSutraReference(String line, String sn, Regex reref, int gn, int offsets[][], ArrayList anuRefList) {
		String original = reref.getGroup(gn);
		String ref = null;
		int ofs = reref.getOffset(gn);
		// A reference preceded by a backquote or apostrophe is returned unlinked, with index -1
		// and no full form. The match must not start at offset 0, since the char before it is
		// read.
		char ch = line.charAt(ofs-1);
		if (ch=='`' || ch=='\'') {
			return (new RefInfo(original, null, -1, false));
		}
		int levels = 0;
		int len = original.length();
		for(int i=0; i<len; i++) {
			if (original.charAt(i)=='.') {
				levels++;
			}
		}
		// The dot count decides how much of sn is borrowed. With sn 3.1.91, 12 becomes 3.1.12, 2.5
		// becomes 3.2.5, and 1.4.2 is kept as it is. sn must already be set for the first two
		// cases.
		if (levels == 0) {
			String[] fields = sn.split("\\.");
			ref = String.format("%s.%s.%s", fields[0], fields[1], original);
		} else if (levels == 1) {
			String[] fields = sn.split("\\.");
			ref = String.format("%s.%s", fields[0], original);
		} else {
			ref = original;
		}
		
		int n = getSutraIdx(ref, offsets, "(\\d)\\.(\\d)\\.(\\d+)");
		if (n == -1) {
			System.out.format("Katre translation: Illegal sutra reference(%s) number: %s\n", ref, line);
			return (new RefInfo(original, null, -1, false));
		}
		// The cast unboxes the stored Integer, so the comparison with n is by value. A reference
		// that is carried over by anuvrtti is still resolved but not linked.
		if (anuRefList != null) {
			len = anuRefList.size();
			for(int i=0; i<len; i++) {
				if ((Integer)anuRefList.get(i) == n) {
					return (new RefInfo(original, ref, n, false));
				}
			}
		}
		return (new RefInfo(original, ref, n, true));
	}

	/**
	 * Returns a new 256-entry table from char codes to replacement strings, mostly HTML numeric
	 * entities, some after a base letter. Only codes 128..250 have entries, with 160 left empty.
	 * Every other slot is null, which callers treat as having no replacement.
	 */
	static String[] getKatreMap() {
		String[] katremap = new String[256];
		katremap[128] = "&#x2070;";
		katremap[129] =  "&#x00B9;";
		katremap[130] =  "&#x00B2;";
		katremap[131] =  "&#x00B3;";
		katremap[132] = "&#x2074;";
		katremap[133] = "&#x2075;";
		katremap[134] = "&#x2076;";
		katremap[135] = "&#x2077;";
		katremap[136] = "&#x2078;";
		katremap[137] = "&#x2079;";
		katremap[138] = "{^v}";
		katremap[139] = "{^y}";
		// 8c
		katremap[140] = "&#x0304;&#x0301;";
		// 8d
		katremap[141] = "&#x0301;";
		katremap[142] = "&#x2192;";
		katremap[143] = "&#x00B0;";
		// 90
		katremap[144] = "0&#x0338;";
		
		// 91
		katremap[145] = "&#x00B1;";
		// 92
		katremap[146] = "A&#x0301;";
		// 93
		katremap[147] = "A&#x0304;";
		// 94
		katremap[148] = "A&#x0300;";  
		// 95
		katremap[149] = "A&#x0304;";
		// 96
		katremap[150]="A&#x0303;";
		// 97
		katremap[151]="D&#x0323;";
		// 98
		katremap[152] = "E&#x0301;";
		// 99
		katremap[153] = "E&#x0300;";
		// 9a
		katremap[154] = "I&#x0301;";
		// 9b
		katremap[155] = "I&#x0304;&#x0301;";
		// 9c
		katremap[156] = "I&#x0300;";
		// 9d
		katremap[157] = "I&#x0304;&#x0300;";
		// 9e
		katremap[158] = "I&#x0304;";
		// 9f
		katremap[159] = "L&#x0301;&#x0325;";
		// a0 missing
		// a1
		katremap[161] = "L&#x0300;&#x0325;";
		// a2 
		katremap[162] = "L&#x0325;"; 
		// a3
		katremap[163] = "N&#x0307;";
		// a4 
		katremap[164] = "N&#x0323;";
		// a5
		katremap[165] = "N&#x0303;";
		// a6
		katremap[166] = "N&#x0303;";
		// a7 
		katremap[167] = "O&#x0301;";
		// a8 
		katremap[168] = "R&#x0301;&#x0325;";
		// a9
		katremap[169] = "R&#x0300;&#x0325;";
		// aa
		katremap[170] = "R&#x0325;";
		// ab
		katremap[171] = "S&#x0301;";
		// ac
		katremap[172] = "S&#x0323;";
		// ad
		katremap[173] = "T&#x0323;";
		// ae
		katremap[174] = "T";
		// af
		katremap[175] = "U&#x0301;";
		// b0
		katremap[176] = "U&#x0304;&#x0300;";
		// b1
		katremap[177] = "U&#x0331;";
		// b2
		katremap[178] = "U&#x0300;";
		// b3
		katremap[179] = "U&#x0304;&#x0300;";
		// b4
		katremap[180] = "U&#x0304;";
		// b5
		katremap[181] = "U&#x0303;";
		// b6
		katremap[182] = "a&#x0301;";
		// b7
		katremap[183] = "a&#x0304;";
		// b8
		katremap[184] = "a&#x0301;&#x0331;";
		// b9
		katremap[185] = "a&#x0304;";
		// ba
		katremap[186] = "a&#x0331;";
		// bb
		katremap[187] = "a&#x0323;";
		// bc
		katremap[188] = "a&#x0300;";
		// bd
		katremap[189] = "a&#x0304;";
		// bf
		katremap[191] = "a&#x0304;&#x0331;";
		// be
		katremap[190] = "a&#x0304;";
		// c0
		katremap[192] = "a&#x0303;";
		// c1
		katremap[193] = "a&#x0304;&#x0303;";
		// c2
		katremap[194] = "d&#x0331;";
		// c3
		katremap[195] = "d&#x0323;";
		// c4
		katremap[196] = "e&#x0301;";
		// c5
		katremap[197] = "e&#x0331;";
		// c6
		katremap[198] = "e&#x0323;";
		// c7
		katremap[199] = "e&#x0300;";
		// c8
		katremap[200] = "e&#x0304;";
		// c9
		katremap[201] = "h&#x0323;";
		// ca
		katremap[202] = "i&#x0301;";
		// cb
		katremap[203] = "i&#x0331;";
		// cc
		katremap[204] = "i&#x0304;";
		// cd
		katremap[205] = "i&#x0331;";
		// ce
		katremap[206] = "i&#x0323;";
		// cf
		katremap[207] = "i&#x0300;";
		// d0
		katremap[208] = "&#x0304;&#x0300;";
		// d1
		katremap[209] = "i&#x0304;";
		// d2
		katremap[210] = "i&#x0304;&#x0331;";
		// d3
		katremap[211] = "i&#x0303;";
		// d4
		katremap[212] = "i&#x0304;&#x0303;";
		// d5
		katremap[213] = "i&#x0304;";
		// d6
		katremap[214] = "l&#x0301;";
		// d7
		katremap[215] = "l&#x0323;";
		// d8
		katremap[216] = "l&#x0304;&#x0325;";
		// d9
		katremap[217] = "l&#x0325;";
		// da
		katremap[218] = "l&#x0303;";
		// db
		katremap[219] = "m&#x0307;";
		// dc
		katremap[220] = "n&#x0301;";
		// dd
		katremap[221] = "n&#x0307;";
		// de
		katremap[222] = "n&#x0323;";
		// df
		katremap[223] = "n&#x0303;";
		// e0
		katremap[224] = "o&#x0301;";
		// e1
		katremap[225] = "o&#x0331;";
		// e2
		katremap[226] = "o&#x0300;";
		// e3
		katremap[227] = "r&#x0304;";
		// e4
		katremap[228] = "r&#x0301;";
		// e5
		katremap[229] = "r&#x0304;";
		// e6
		katremap[230] = "r&#x0325;";
		// e7
		katremap[231] = "s&#x0301;";
		// e8	
		katremap[232] = "s&#x0323;";
		// e9
		katremap[233] = "t&#x0331;";
		// ea
		katremap[234] = "t&#x0323;";
		// eb
		katremap[235] = "u&#x0301;";
		// ec
		katremap[236] = "u&#x0331;&#x0301;";
		// ed
		katremap[237] = "u&#x0304;";
		// ee
		katremap[238] = "u&#x0331;";
		// ef
		katremap[239] = "u&#x0300;";
		// f0
		katremap[240] = "u&#x0304;&#x0300;";
		// f1
		katremap[241] = "u&#x0304;";
		// f2
		katremap[242] = "u&#x0304;&#x0331;";
		// f3
		katremap[243] = "u&#x0303;";
		// f4
		katremap[244] = "u&#x0304;&#x0303;";
		// f5
		katremap[245] = "v&#x0303;";
		// f6
		katremap[246] = "y&#x0301;";
		// f7
		katremap[247] = "y&#x0331;";
		// f8
		katremap[248] = "y&#x0300;";
		// f9
		katremap[249] = "y&#x0304;";
		// fa
		katremap[250] = "y&#x0303;";
		return katremap;
	}
}
