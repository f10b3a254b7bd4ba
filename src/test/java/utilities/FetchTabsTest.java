/*
 * Exercises the Fetch transcoders and Fetch text pages actions against services that LocalServices
 * starts in-process for the given Config, stopping them after each run. Transcoders end up as
 * JavaScript files under htmlDirectory/js and text pages as JSON under json/, which the tests read
 * back with Jackson. One test answers on the port itself with a raw socket to send a cut reply.
 */
package utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;
import org.torneren.Config;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import services.LocalServices;

/** The Fetch transcoders and Fetch text pages tabs against the stand-in services on localhost:8080. */
class FetchTabsTest {

	/** Presses Fetch transcoders with the stand-in services up for the given settings. */
	static boolean fetchTranscoders(Config config) throws Exception {
		// stop(0) in finally frees the port even when doit throws, so later tests can bind it.
		HttpServer server = LocalServices.start(config);
		try {
			return new PanelFetchTranscodersAction(config).doit();
		} finally {
			server.stop(0);
		}
	}

	@Test
	void fetchTranscodersSavesEachTranscoderAsJavaScript() throws Exception {
		Config config = PanelLinkableTextsTest.linkableTexts("fetchTranscoders/");
		// Set after linkableTexts so the js files land under this test's own folder.
		config.htmlDirectory = "fetchTranscoders/html/";
		assertTrue(fetchTranscoders(config));
		String js = TestFiles.read("fetchTranscoders/html/js/slp1_deva.js");
		assertTrue(js.contains("var slp1_deva = (function () {"), js);
		// The transcoder is kept as JSON inside a function named after the pair, with "k" mapped
		// to an array whose first item is क.
		assertTrue(js.contains("\"k\":[\"\u0915\",\"C\"]"), js);
		assertTrue(new File("fetchTranscoders/html/js/deva_slp1.js").exists());
	}

	@Test
	void fetchTranscodersFailsOnAnUnknownName() throws Exception {
		Config config = PanelLinkableTextsTest.linkableTexts("fetchTranscoders/");
		// With transcoderDirectory naming something the services do not know, doit returns false.
		config.transcoderDirectory = "fetchTranscoders/none";
		assertFalse(fetchTranscoders(config));
	}

	@Test
	void fetchTranscodersKeepsOnlyTheSecondTryOfACutReply() throws Exception {
		Config config = TestFiles.config("fetchCut.xml", "htmlDirectory", "fetchCut/");
		// The test binds port 8080 itself and serves up to five raw replies it controls, leaving
		// room for retries.
		ServerSocket socket = new ServerSocket(8080);
		Thread serve = new Thread(() -> {
			for (int i = 0; i < 5; i++)
				try (Socket s = socket.accept()) {
					BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream()));
					// Reads the request headers up to the blank line before replying.
					while (request.readLine().length() > 0)
						;
					// The first reply breaks off inside its chunks; the others are whole.
					s.getOutputStream().write(("HTTP/1.1 200 OK\r\nConnection: close\r\nTransfer-Encoding: chunked\r\n\r\n"
							+ (i == 0 ? "3\r\ncut\r\n" : "5\r\nwhole\r\n0\r\n\r\n")).getBytes("UTF-8"));
				} catch (IOException ex) {
				}
		});
		serve.start();
		try {
			// The first reply breaks off inside its chunked body; doit still succeeds, and the
			// file below holds only "whole", nothing of "cut".
			assertTrue(new PanelFetchTranscodersAction(config).doit());
		} finally {
			// Closing the server socket ends any accept still waiting in the thread.
			socket.close();
		}
		assertEquals("whole", TestFiles.read("fetchCut/js/slp1_deva.js"));
	}

	@Test
	void fetchTextPagesJoinsEachTextsLinesWithItsImageLinks() throws Exception {
		Config config = PanelLinkableTextsTest.linkableTexts("fetchPages/", "kaTre", "gItA");
		// Lines end in \n or \r\n alike, and the backslash in "ga\ta" is kept as a plain
		// character, escaped in the JSON below.
		TestFiles.write("fetchPages/texts/kaTre.slp", "rAma\nvana\r\nga\\ta\n");
		// A text without its .deva file is left out.
		TestFiles.write("fetchPages/texts/nodeva.slp", "rAma\n");
		// A page file without a text of that name.
		TestFiles.write("fetchPages/data/pages/gItA.slp", "Darma\nkzetra\nkuru\n");
		HttpServer server = LocalServices.start(config);
		try {
			assertTrue(new PanelFormatTextsAction(config).doit());
		} finally {
			server.stop(0);
		}
		ObjectMapper mapper = new ObjectMapper();
		JsonNode text = mapper.readTree(new File("fetchPages/json/kaTre.json"));
		assertEquals("[\"rAma\",\"vana\",\"ga\\\\ta\"]", text.get("lines").toString());
		assertEquals("[{\"directory\":\"m1\",\"prefixes\":[\"p\"],\"images\":[\"001\",\"002\"]}]",
				text.get("manuscripts").toString());
		// One entry per text line: the first line has no image link, null; the others each start
		// with an image index, 0 and 1, followed by four numbers.
		assertEquals("[[null],[[0,10,20,300,40]],[[1,10,60,300,80]]]", text.get("links").toString());
		JsonNode page = mapper.readTree(new File("fetchPages/json/gItA.json"));
		assertEquals("[\"Darma\",\"kzetra\",\"kuru\"]", page.get("lines").toString());
		// Its three lines give three link entries.
		assertEquals(3, page.get("links").size());
		assertFalse(new File("fetchPages/json/nodeva.json").exists());
	}
}
