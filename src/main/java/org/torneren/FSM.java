package org.torneren;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A finite-state transcoder from one encoding to another, read from a transcoder file such as
 * slp1_deva.xml:
 * <pre>
 * &lt;fsm initial="I"&gt;
 *   &lt;state name="I"&gt;
 *     &lt;t in="k" out="क" next="C"/&gt;
 *     &lt;t in="A" out="आ"/&gt;
 *   &lt;/state&gt;
 *   &lt;state name="C"&gt;
 *     &lt;t in="a" out="" next="I"/&gt;
 *     &lt;t in="A" out="ा" next="I"/&gt;
 *     &lt;else out="्" next="I"/&gt;
 *   &lt;/state&gt;
 *   &lt;state name="L" copy="true"&gt;
 *     &lt;t in="]" out="" next="I"/&gt;
 *   &lt;/state&gt;
 * &lt;/fsm&gt;
 * </pre>
 * The machine starts in the state named by initial (else the first state). In each state the
 * longest input that matches a t's in is consumed, its out written, and the machine goes to next
 * (the same state when next is left out). With no match, the state's else writes its out and goes
 * to its next (the initial state when left out) without consuming, so the character is read
 * again there; at the end of the text the last state's else out is written. With neither, the
 * character is copied: counted as missing unless the state has copy="true". in and out are
 * plain text; use character references for tabs, newlines and bytes of legacy fonts (&amp;#9;,
 * &amp;#10;, &amp;#xA0;).
 */
public class FSM {

	/**
	 * The transcoder files for a transform, relative to the transcoder folder: the direct machine
	 * first, then the two machines of a chain through SLP1 (left out when either end is SLP1).
	 */
	public static String[] createFileNames(String prefix, String sourceEncoding, String targetEncoding) {
		String s = sourceEncoding.toLowerCase(), t = targetEncoding.toLowerCase();
		if (s.equals(t))
			return new String[0];
		if (s.equals("slp1") || t.equals("slp1"))
			return new String[] { prefix + s + "_" + t + ".xml" };
		return new String[] { prefix + s + "_" + t + ".xml", prefix + s + "_slp1.xml", prefix + "slp1_" + t + ".xml" };
	}

	/** Every character that some machine copied for want of a transition, with its count. */
	public static Hashtable<String, Integer> unknownChars = new Hashtable<String, Integer>();

	Hashtable<String, State> states = new Hashtable<String, State>();
	State initial;
	Hashtable<Character, Integer> missing = new Hashtable<Character, Integer>();

	static class State {
		Hashtable<String, String[]> transitions = new Hashtable<String, String[]>();
		int longest;
		String elseOut, elseNext;
		boolean copy;
	}

	/** Reads a machine from a transcoder file. */
	public FSM(InputStream is) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is).getDocumentElement();
		NodeList nl = root.getElementsByTagName("state");
		String first = root.hasAttribute("initial") ? root.getAttribute("initial") : ((Element) nl.item(0)).getAttribute("name");
		for (int i = 0; i < nl.getLength(); i++) {
			Element e = (Element) nl.item(i);
			State st = new State();
			st.copy = e.getAttribute("copy").equals("true");
			states.put(e.getAttribute("name"), st);
			for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (!(n instanceof Element))
					continue;
				Element t = (Element) n;
				String next = t.hasAttribute("next") ? t.getAttribute("next") : null;
				if (t.getTagName().equals("else")) {
					st.elseOut = t.getAttribute("out");
					st.elseNext = next == null ? first : next;
				} else {
					String in = t.getAttribute("in");
					st.transitions.put(in, new String[] { t.getAttribute("out"), next == null ? e.getAttribute("name") : next });
					st.longest = Math.max(st.longest, in.length());
				}
			}
		}
		initial = states.get(first);
	}

	/** The text in the target encoding. */
	public String transform(String text) {
		StringBuilder sb = new StringBuilder();
		State st = initial;
		int i = 0;
		while (i < text.length()) {
			String[] t = null;
			int len = Math.min(st.longest, text.length() - i);
			while (len > 0 && (t = st.transitions.get(text.substring(i, i + len))) == null)
				len--;
			if (t != null) {
				sb.append(t[0]);
				st = states.get(t[1]);
				i += len;
			} else if (st.elseNext != null) {
				sb.append(st.elseOut);
				st = states.get(st.elseNext);
			} else {
				char ch = text.charAt(i++);
				sb.append(ch);
				if (!st.copy) {
					Integer count = missing.get(ch);
					if (count == null) {
						count = 0;
					}
					missing.put(ch, count + 1);
					count = unknownChars.get(String.valueOf(ch));
					if (count == null) {
						count = 0;
					}
					unknownChars.put(String.valueOf(ch), count + 1);
				}
			}
		}
		if (st.elseNext != null)
			sb.append(st.elseOut);
		return sb.toString();
	}

	/** The characters this machine copied for want of a transition, with their counts. */
	public Hashtable<Character, Integer> getMissing() {
		return missing;
	}

	/** ASCII as it is, every other character as \\uxxxx. */
	public static String toUnicodeString(String s) {
		return TextFormatter.charToSlashU(s);
	}

	/** One SLP1 character: a letter with the accent and nasal marks that follow it. */
	public static final String slpCharacter = "[aAiIuUfFxXeEoOMHkKgGNcCjJYwWqQRtTdDnpPbBmyrlvSzsh][/\\\\^~]*";

	/**
	 * Splits text into its characters as charClass matches them, any other character alone; with
	 * keepBracketed a bracketed group such as "[=]" is one piece. The pieces are also appended to
	 * sb, separated by spaces.
	 */
	public static ArrayList<String> partition(String text, boolean keepBracketed, StringBuilder sb, String charClass) {
		ArrayList<String> pieces = new ArrayList<String>();
		Matcher m = Pattern.compile((keepBracketed ? "\\[[^\\]]*\\]|" : "") + charClass + "|.", Pattern.DOTALL).matcher(text);
		while (m.find()) {
			sb.append(pieces.isEmpty() ? "" : " ").append(m.group());
			pieces.add(m.group());
		}
		return pieces;
	}

}
