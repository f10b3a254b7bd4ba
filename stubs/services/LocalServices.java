package services;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.torneren.Config;
import org.torneren.IOAssistance;
import org.torneren.ResourceInputStreamImpPath;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the two web services on localhost:8080 that the "Fetch transcoders" and "Fetch text
 * pages" tabs ask, working from the settings of the folder it is started in (config.txt):
 * <ul>
 * <li>TranscodingService?name=src_tgt answers the transcoder src->tgt as JavaScript defining the
 * function src_tgt(text). The machines are the transcoder files that FSM names for src->tgt (the
 * direct one, else the chain through SLP1), taken state by state, and the function runs them as
 * FSM does.</li>
 * <li>TextService?name=N&amp;source=texts|pages answers &lt;textsDirectory&gt;N.slp or
 * &lt;dataDirectory&gt;pages/N.slp as {"name":N,"lines":[...]}, a line ending at any control
 * character as in PanelLinkableTexts.readLines; source=pages is answered without the outer braces,
 * which the tab writes itself. texttype and sandhiFlag are not used.</li>
 * </ul>
 * An unknown name gets 404. It listens on the loopback address only.
 */
public class LocalServices {

	public static void main(String[] args) throws Exception {
		start(new Config(IOAssistance.readEntireFile("config.txt")));
		System.out.println("Listening on http://localhost:8080/ (TranscodingService, TextService)");
	}

	/** Starts the services; stop them with the server's stop(0). */
	public static HttpServer start(final Config config) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8080), 0);
		server.createContext("/TranscodingService", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				answer(ex, transcoder(query(ex).get("name"), config));
			}
		});
		server.createContext("/TextService", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				answer(ex, text(query(ex), config));
			}
		});
		server.start();
		return server;
	}

	static Hashtable<String, String> query(HttpExchange ex) {
		Hashtable<String, String> h = new Hashtable<String, String>();
		String q = ex.getRequestURI().getRawQuery();
		for (String pair : q == null ? new String[0] : q.split("&")) {
			String[] kv = pair.split("=", 2);
			h.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
		}
		return h;
	}

	/** Sends the answer, or 404 when there is none. */
	static void answer(HttpExchange ex, String answer) throws java.io.IOException {
		byte[] b = (answer == null ? "unknown name" : answer).getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(answer == null ? 404 : 200, b.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(b);
		}
	}

	static String transcoder(String name, Config config) {
		if (name == null || !name.matches("[A-Za-z0-9]+_[A-Za-z0-9]+"))
			return null;
		String[] ends = name.split("_");
		InputStream[] iss = new ResourceInputStreamImpPath(config.transcoderDirectory).getInputStreams(ends[0], ends[1]);
		StringBuilder sb = new StringBuilder();
		try {
			if (iss.length > 0 && iss[0] != null)
				sb.append(machine(iss[0]));
			else if (iss.length == 3 && iss[1] != null && iss[2] != null)
				sb.append(machine(iss[1])).append(",\n").append(machine(iss[2]));
			else
				return null;
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
			return null;
		} finally {
			for (InputStream is : iss)
				try {
					if (is != null)
						is.close();
				} catch (Exception ex) {
					/* nothing to do */
				}
		}
		return String.format("// %s -> %s, from the transcoder files\nvar %s = (function () {\nvar machines = [%s];\n%s})();\n",
				ends[0], ends[1], name, sb, RUN);
	}

	/** Runs the machines one after the other, each as FSM.transform does. */
	static final String RUN = "function run(m, text) {\n"
			+ "\tvar out = \"\", st = m.states[m.initial], i = 0;\n"
			+ "\twhile (i < text.length) {\n"
			+ "\t\tvar t = null, len = Math.min(st.longest, text.length - i);\n"
			+ "\t\twhile (len > 0 && !(t = st.t[text.substr(i, len)])) len--;\n"
			+ "\t\tif (t) { out += t[0]; st = m.states[t[1]]; i += len; }\n"
			+ "\t\telse if (st.e) { out += st.e[0]; st = m.states[st.e[1]]; }\n"
			+ "\t\telse out += text.charAt(i++);\n"
			+ "\t}\n"
			+ "\treturn st.e ? out + st.e[0] : out;\n"
			+ "}\n"
			+ "return function (text) { for (var i = 0; i < machines.length; i++) text = run(machines[i], text); return text; };\n";

	/** One machine as {"initial":..,"states":{name:{"longest":n,"t":{in:[out,next]},"e":[out,next]|null}}}. */
	static String machine(InputStream is) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is).getDocumentElement();
		NodeList nl = root.getElementsByTagName("state");
		String first = root.hasAttribute("initial") ? root.getAttribute("initial") : ((Element) nl.item(0)).getAttribute("name");
		StringBuilder sb = new StringBuilder(String.format("{\"initial\":%s,\"states\":{", quote(first)));
		for (int i = 0; i < nl.getLength(); i++) {
			Element e = (Element) nl.item(i);
			String name = e.getAttribute("name"), elseOut = null;
			StringBuilder t = new StringBuilder();
			int longest = 0;
			for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (!(n instanceof Element))
					continue;
				Element x = (Element) n;
				String next = quote(x.hasAttribute("next") ? x.getAttribute("next") : x.getTagName().equals("else") ? first : name);
				if (x.getTagName().equals("else")) {
					elseOut = String.format("[%s,%s]", quote(x.getAttribute("out")), next);
				} else {
					t.append(t.length() == 0 ? "" : ",").append(quote(x.getAttribute("in")));
					t.append(String.format(":[%s,%s]", quote(x.getAttribute("out")), next));
					longest = Math.max(longest, x.getAttribute("in").length());
				}
			}
			sb.append(i == 0 ? "" : ",\n").append(String.format("%s:{\"longest\":%d,\"t\":{%s},\"e\":%s}", quote(name), longest, t, elseOut));
		}
		return sb.append("}}").toString();
	}

	static String text(Hashtable<String, String> q, Config config) {
		String name = q.get("name"), source = q.get("source");
		String folder = "texts".equals(source) ? config.textsDirectory : "pages".equals(source) ? config.dataDirectory + "pages/" : null;
		if (folder == null || name == null || !name.matches("[^/\\\\]+") || name.startsWith("."))
			return null;
		File f = new File(folder + name + ".slp");
		if (!f.isFile())
			return null;
		try {
			StringBuilder sb = new StringBuilder(String.format("\"name\":%s,\"lines\":[", quote(name)));
			String sep = "";
			for (String line : IOAssistance.readEntireFile(f.getPath()).split("[\\x00-\\x1f]+"))
				if (line.length() > 0) {
					sb.append(sep).append(quote(line));
					sep = ",\n";
				}
			sb.append("]");
			return "pages".equals(source) ? sb.toString() : "{" + sb + "}";
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
			return null;
		}
	}

	/** A JSON (and JavaScript) string; other characters than control characters stay as they are. */
	static String quote(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray())
			sb.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		return sb.append("\"").toString();
	}
}
