package utilities;

import java.io.BufferedWriter;
import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;

import org.torneren.FSM;
import org.torneren.FonttblParser;
import org.torneren.IOAssistance;
import org.torneren.PassThroughParser;
import org.torneren.RTF2;
import org.torneren.RawDecoder;
import org.torneren.RawEncoder;
import org.torneren.Regex;
import org.torneren.ResourceInputStreamImpPath;
import org.torneren.Rules;
import org.torneren.StylesheetParser;
import org.torneren.TextFormatter;
import org.torneren.webservice.TransformMap;
import org.torneren.webservice.WebServices;

public class RTFConverter {

	static Hashtable<Integer, Integer> unicodeMap = null;

	static UnicodeMap um[] = {
			new UnicodeMap("deva", (char) 0x0900),
			new UnicodeMap("bengali", (char) 0x0980),
			new UnicodeMap("gurmukhi", (char) 0x0A00),
			new UnicodeMap("gujarati", (char) 0x0A80),
			new UnicodeMap("oriya", (char) 0x0B00),
			new UnicodeMap("telugu", (char) 0x0C00),
			new UnicodeMap("kannada", (char) 0x0C80),
			new UnicodeMap("malayalam", (char) 0x0D00) };

	String transcodersDirectory;

	public RTFConverter(String transcodersDirectory) {
		this.transcodersDirectory = transcodersDirectory;
	}

	public void parseRTFFiles(String fileName, String platform) throws Exception {
		try {
			FonttblParser fp = new FonttblParser();

			Rules rules = new Rules();

			Hashtable<String, TransformMap> map = new Hashtable<String, TransformMap>();

			map.put("vedic97", new TransformMap("*:vedic97->deva", new ResourceInputStreamImpPath(transcodersDirectory), RTF2.fsmh));
			map.put("madhushree", new TransformMap("*:madhushree->deva", new ResourceInputStreamImpPath(transcodersDirectory), RTF2.fsmh));
			map.put("manjushreecsx", new TransformMap("*:manjushreeCSX->roman", new ResourceInputStreamImpPath(transcodersDirectory),
					RTF2.fsmh));

			rules.add("fonttbl", fp);
			rules.add("f", fp);
			rules.add("af", fp);
			rules.add("deff", fp);
			rules.add("adeff", fp);
			rules.add("dn", fp);

			File dir = new File(fileName);
			File[] fs = dir.listFiles();

			for (File f : fs) {
				if (f.isDirectory())
					parseRTFFiles(f.getAbsolutePath(), platform);
				else if (f.getName().toLowerCase().endsWith(".rtf"))
					parseRTF(f.getAbsolutePath(), rules, map, platform, null);
			}
		} catch (Exception ex) {
			System.out.println(RTF2.debug);
			throw ex;
		}
	}

	void convertPatrickFiles(String dir[]) throws Exception {
		BufferedWriter bw = IOAssistance.openWriter("transcodeErrors.txt");
		RTF2.setErrorLog(bw);

		try {
			for (String file : dir) {
				RTF2 rtf = parseRTFFile(file, "mac", new String[] { "madhushree" });
				rtf.writeLogNumErrors();
			}

			System.out.format("Total errors = %d", RTF2.totalErrors);
		} finally {
			bw.close();
		}
	}

	void convertPatrickFiles(String dir) throws Exception {
		String[] files = new String[] { "ArthaSAstra/ZZ Full Artha Text.rtf", "Visnu/Visnu Devanagari.rtf",	"Upanisads/15 MaU D.rtf", "Upanisads/14 PU D.rtf",	"Upanisads/13 MuU D.rtf",
				"Upanisads/12 SU D.rtf", "Upanisads/11 IU D.rtf", "Upanisads/10 KaU D.rtf", "Upanisads/09 KeU D.rtf", "Upanisads/08 KsU D.rtf", "Upanisads/07 AU D.rtf",
				"Upanisads/06 TU D.rtf", "Upanisads/05 CU D.rtf", "Upanisads/04 BU D.rtf",

				"Dharmasutras/Vasishta.rtf", "Dharmasutras/Gautama.rtf", "Dharmasutras/Baudhayana.rtf", "Dharmasutras/Apastamba.rtf",

				"Manu/043 Ch 12 Critical Ed.rtf", "Manu/042 Ch 11 Critical Ed.rtf", "Manu/041 Ch 10 Critical Ed.rtf",
				"Manu/040 Ch 09 Critical Ed.rtf", "Manu/039 Ch 08 Critical Ed.rtf", "Manu/038 Ch 07 Critical Ed.rtf",
				"Manu/037 Ch 06 Critical Ed.rtf", "Manu/036 Ch 05 Critical Ed.rtf", "Manu/035 Ch 04 Critical Ed.rtf",
				"Manu/034 Ch 03 Critical Ed.rtf", "Manu/033 Ch 02 Critical Ed.rtf",

				"Dharmasutra Parallels/G - Parallels-4.rtf", "Dharmasutra Parallels/F - Parallels-3.rtf",
				"Dharmasutra Parallels/D - Parallels-2.rtf", "Dharmasutra Parallels/C - Parallels-1.rtf",

				"Dictionary/A Dharma Dictionary.rtf" };

		BufferedWriter bw = IOAssistance.openWriter("transcodeErrors.txt");
		RTF2.setErrorLog(bw);

		try {
			for (String file : files) {
				RTF2 rtf = parseRTFFile(dir + file, "mac", new String[] { "madhushree" });
				rtf.writeLogNumErrors();
				// only the first file of the list is converted
				break;
			}

			System.out.format("Total errors = %d", RTF2.totalErrors);
		} finally {
			bw.close();
		}
	}

	public RTF2 parseRTFFile(String fileName, String platform, String[] nonRepositioningFonts) throws Exception {
		RTF2 rtf = null;
		Hashtable<String, TransformMap> map = new Hashtable<String, TransformMap>();

		try {
			FonttblParser fp = new FonttblParser();

			StylesheetParser sp = new StylesheetParser();

			PassThroughParser pt = new PassThroughParser();

			Rules rules = new Rules();

			map.put("jaipur", new TransformMap("*:jaipur->deva", new ResourceInputStreamImpPath(transcodersDirectory), RTF2.fsmh));
			map.put("madhushree", new TransformMap("*:madhushree->deva", new ResourceInputStreamImpPath(transcodersDirectory), RTF2.fsmh));
			map.put("manjushreecsx", new TransformMap("*:manjushreeCSX->roman", new ResourceInputStreamImpPath(transcodersDirectory),
					RTF2.fsmh));

			rules.add("fonttbl", fp);
			rules.add("stylesheet", sp);
			rules.add("colortbl", pt);
			rules.add("themedata", pt);
			rules.add("colorschememapping", pt);
			rules.add("latentstyles", pt);
			rules.add("datastyles", pt);
			rules.add("f", fp);
			rules.add("af", fp);
			rules.add("deff", fp);
			rules.add("adeff", fp);
			rules.add("dn", fp);

			Enumeration<String> en = map.keys();
			while (en.hasMoreElements()) {
				String fontname = en.nextElement();
				TransformMap tm = map.get(fontname);
				tm.setVirtualFontname(fontname);
			}

			rtf = parseRTF(fileName, rules, map, platform, nonRepositioningFonts);
		} catch (Exception ex) {
			System.out.println(RTF2.debug);
			throw ex;
		}

		if (FSM.unknownChars.size() > 0) {
			Enumeration<String> en = FSM.unknownChars.keys();

			while (en.hasMoreElements()) {
				System.out.println("Unknown characters");
				String key = en.nextElement();

				int unknownChars = FSM.unknownChars.get(key);
				System.out.format("%s %d\n", TextFormatter.charToSlashU(key), unknownChars);
			}
		}

		TransformMap tm = map.get("manjushreecsx");
		FSM fsm = tm.getInitialFSM();

		System.out.println("\n\n************* Passthroughs");
		displayPassthroughs(fsm);

		return rtf;
	}

	public RTF2 parseRTF(String fileName, Rules rules, Hashtable<String, TransformMap> map, String platform, String[] nonRepositioningFonts) throws Exception {
		String outFileName = Regex.replace(fileName, "\\.rtf$", "x.rtf");
		BufferedWriter bw = IOAssistance.openWriter(outFileName);

		RTF2 rtf = new RTF2(fileName, rules, map, bw, platform, null, nonRepositioningFonts);

		rtf.setUnicodeMap(unicodeMap);

		// . setup a log file to record interpretation process

		String logFile = outFileName + ".log";
		BufferedWriter log = IOAssistance.openWriter(logFile);
		rtf.setLog(log);

		// . setup a raw transcode output file

		String rawFile = Regex.replace(fileName, "\\.rtf$", "x.raw");
		BufferedWriter raw = IOAssistance.openWriter(rawFile, new RawEncoder());
		rtf.setExtractionRaw(raw);

		// . setup a processed transcode output file

		String uniFile = Regex.replace(fileName, "\\.rtf$", "x.uni");
		BufferedWriter uni = IOAssistance.openWriter(uniFile);
		rtf.setExtractionProcessed(uni);

		// . parse

		System.out.format("Parsing %s\n", rtf.getFile().getName());
		try {
			rtf.parse();
		} finally {
			rtf.close();
		}

		verify(rawFile, uniFile);

		// . report on frequency of unicode characters used, by font

		dumpFrequencies();

		return rtf;
	}

	private static void dumpFrequencies() {
		System.out.println("Dumping character frequencies");

		Enumeration<String> en = RTF2.usedChars.keys();
		ArrayList<String> a = new ArrayList<String>();

		while (en.hasMoreElements()) {
			a.clear();
			String fontName = en.nextElement();
			Hashtable<String, Integer> h = RTF2.usedChars.get(fontName);

			Enumeration<String> en2 = h.keys();
			while (en2.hasMoreElements())
				a.add(en2.nextElement());
			Collections.sort(a);

			System.out.format("Characters used by %s", fontName);
			for (int i = 0; i < a.size(); i++) {
				String key = a.get(i);
				System.out.format("%s %d\n", key, h.get(key));
			}
			System.out.println();
		}
	}

	static void displayPassthroughs(FSM fsm) throws Exception {
		Hashtable<Character, Integer> missing = fsm.getMissing();
		Enumeration<Character> en = missing.keys();
		ArrayList<String> arr = new ArrayList<String>();

		while (en.hasMoreElements()) {
			Character ch = en.nextElement();
			int cnt = missing.get(ch);
			String s = FSM.toUnicodeString(ch.toString());

			if (s.length() == 1) {
				char chh = s.charAt(0);
				if (chh < 32) {
					String hex = Integer.toHexString((int) chh);
					if (hex.length() == 1)
						s = "\\u000";
					else
						s = "\\u00";
					s += hex;
				}

			}
			arr.add(String.format("%s: %d", s, cnt));
		}

		Collections.sort(arr);

		for (String u : arr)
			System.out.println(u);
	}

	void convertMadhavFiles(String dir) throws Exception {
		String[] files = new String[] { "AV15-Jatapatha (Ofc98) NEW.rtf" };

		RTF2.ignoreUnicodeCharacters = false;
		setUnicodeMapMacRoman();

		BufferedWriter bw = IOAssistance.openWriter("transcodeErrors.txt");
		RTF2.setErrorLog(bw);

		try {
			for (String file : files) {
				RTF2 rtf = parseRTFFile(dir + file, "mac", new String[] { "madhushree" });
				rtf.writeLogNumErrors();
			}

			System.out.println("-------Unicode characters---------");
			Enumeration<Integer> en = RTF2.countUnicode.keys();
			while (en.hasMoreElements()) {
				int key = en.nextElement();
				System.out.format("%d %d\n", key, RTF2.countUnicode.get(key));
			}

			System.out.format("Total errors = %d", RTF2.totalErrors);
		} finally {
			bw.close();
		}
	}

	static void setUnicodeMapMacRoman() {
		unicodeMap = new Hashtable<Integer, Integer>();

		int[] a = new int[256];
		a[0x80] = 0xC4;
		a[0x81] = 0xC5;
		a[0x82] = 0xC7;
		a[0x83] = 0xC9;
		a[0x84] = 0xD1;
		a[0x85] = 0xD6;
		a[0x86] = 0xDC;
		a[0x87] = 0xE1;
		a[0x88] = 0xE0;
		a[0x89] = 0xE2;
		a[0x8A] = 0xE4;
		a[0x8B] = 0xE3;
		a[0x8C] = 0xE5;
		a[0x8D] = 0xE7;
		a[0x8E] = 0xE9;
		a[0x8F] = 0xE8;
		a[0x90] = 0xEA;
		a[0x91] = 0xEB;
		a[0x92] = 0xED;
		a[0x93] = 0xEC;
		a[0x94] = 0xEE;
		a[0x95] = 0xEF;
		a[0x96] = 0xF1;
		a[0x97] = 0xF3;
		a[0x98] = 0xF2;
		a[0x99] = 0xF4;
		a[0x9A] = 0xF6;
		a[0x9B] = 0xF5;
		a[0x9C] = 0xFA;
		a[0x9D] = 0xF9;
		a[0x9E] = 0xFB;
		a[0x9F] = 0xFC;
		a[0xA0] = 0x2020;
		a[0xA1] = 0x00B0;
		a[0xA2] = 0x00A2;
		a[0xA3] = 0x00A3;
		a[0xA4] = 0x00A7;
		a[0xA5] = 0x2022;
		a[0xA6] = 0x00B6;
		a[0xA7] = 0x00DF;
		a[0xA8] = 0x00AE;
		a[0xA9] = 0x00A9;
		a[0xAA] = 0x2122;
		a[0xAB] = 0x00B4;
		a[0xAC] = 0x00A8;
		a[0xAD] = 0x2260;
		a[0xAE] = 0xC6;
		a[0xAF] = 0xD8;
		a[0xB0] = 0x221E;
		a[0xB1] = 0x00B1;
		a[0xB2] = 0x2264;
		a[0xB3] = 0x2265;
		a[0xB4] = 0x00A5;
		a[0xB5] = 0x00B5;
		a[0xB6] = 0x2202;
		a[0xB7] = 0x2211;
		a[0xB8] = 0x220F;
		a[0xB9] = 0x03C0;
		a[0xBA] = 0x222B;
		a[0xBB] = 0xAA;
		a[0xBC] = 0xBA;
		a[0xBD] = 0x03A9;
		a[0xBE] = 0xE6;
		a[0xBF] = 0xF8;
		a[0xC0] = 0xBF;
		a[0xC1] = 0xA1;
		a[0xC2] = 0xAC;
		a[0xC3] = 0x221A;
		a[0xC4] = 0x0192;
		a[0xC5] = 0x2248;
		a[0xC6] = 0x2206;
		a[0xC7] = 0xAB;
		a[0xC8] = 0xBB;
		a[0xC9] = 0x2026;
		a[0xCA] = 0xA0;
		a[0xCB] = 0xC0;
		a[0xCC] = 0xC3;
		a[0xCD] = 0xD5;
		a[0xCE] = 0x0152;
		a[0xCF] = 0x0153;
		a[0xD0] = 0x2013;
		a[0xD1] = 0x2014;
		a[0xD2] = 0x201C;
		a[0xD3] = 0x201D;
		a[0xD4] = 0x2018;
		a[0xD5] = 0x2019;
		a[0xD6] = 0xF7;
		a[0xD7] = 0x25CA;
		a[0xD8] = 0xFF;
		a[0xD9] = 0x0178;
		a[0xDA] = 0x2044;
		a[0xDB] = 0x20AC;
		a[0xDC] = 0x2039;
		a[0xDD] = 0x203A;
		a[0xDE] = 0xFB01;
		a[0xDF] = 0xFB02;
		a[0xE0] = 0x2021;
		a[0xE1] = 0xB7;
		a[0xE2] = 0x201A;
		a[0xE3] = 0x201E;
		a[0xE4] = 0x2030;
		a[0xE5] = 0xC2;
		a[0xE6] = 0xCA;
		a[0xE7] = 0xC1;
		a[0xE8] = 0xCB;
		a[0xE9] = 0xC8;
		a[0xEA] = 0xCD;
		a[0xEB] = 0xCE;
		a[0xEC] = 0xCF;
		a[0xED] = 0xCC;
		a[0xEE] = 0xD3;
		a[0xEF] = 0xD4;
		a[0xF0] = 0xF8FF;
		a[0xF1] = 0xD2;
		a[0xF2] = 0xDA;
		a[0xF3] = 0xDB;
		a[0xF4] = 0xD9;
		a[0xF5] = 0x0131;
		a[0xF6] = 0x02C6;
		a[0xF7] = 0x02DC;
		a[0xF8] = 0xAF;
		a[0xF9] = 0x02D8;
		a[0xFA] = 0x02D9;
		a[0xFB] = 0x02DA;
		a[0xFC] = 0xB8;
		a[0xFD] = 0x02DD;
		a[0xFE] = 0x02DB;
		a[0xFF] = 0x02C7;

		for (int i = 0x80; i < 256; i++)
			unicodeMap.put(a[i], i);
	}

	// . verify second method of transcode matches first method
	public void verify(String rawFile, String uniFile) throws Exception {
		String raw = IOAssistance.readEntireFile(rawFile, new RawDecoder());

		TransformMap tm = new TransformMap("*:madhushree->deva", new ResourceInputStreamImpPath(transcodersDirectory),
				RTF2.fsmh);

		String text2 = WebServices.transformString(raw, tm);

		String text1 = IOAssistance.readEntireFile(uniFile, "UTF-8");

		if (!text1.equals(text2)) {
			boolean bad = false;
			int len1 = text1.length();
			int len2 = text2.length();

			int len = len1;
			if (len > len2)
				len = len2;

			// Up to and including len, so that texts of which one begins the other also differ.
			for (int i = 0; i <= len; i++)
				if (i == len || text1.charAt(i) != text2.charAt(i)) {
					BufferedWriter bw = IOAssistance.openWriter(uniFile + "_1");
					bw.write(text1.substring(0, i));
					bw.write("****");
					bw.write(text1.substring(i));
					bw.close();

					bw = IOAssistance.openWriter(uniFile + "_2");
					bw.write(text2.substring(0, i));
					bw.write("****");
					bw.write(text2.substring(i));
					bw.close();

					System.out.println("******** descrepancy between first and second versions of unicode files");
					return;
				}
		}
	}

}
