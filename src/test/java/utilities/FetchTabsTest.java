package utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.torneren.Config;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import services.LocalServices;

/** The Fetch transcoders and Fetch text pages tabs against the stand-in services on localhost:8080. */
class FetchTabsTest {

	/** The fixed folder that Fetch transcoders writes to, its parents first, then the files it writes. */
	static final String[] FIXED = { "/Users", "/Users/someuser", "/Users/someuser/TorneRenHTML", "/Users/someuser/TorneRenHTML/js",
			"/Users/someuser/TorneRenHTML/js/slp1_deva.js", "/Users/someuser/TorneRenHTML/js/slp1_roman.js",
			"/Users/someuser/TorneRenHTML/js/roman_slp1.js", "/Users/someuser/TorneRenHTML/js/deva_slp1.js" };
	/** What each of them held before, null where it was not there; a folder holds no bytes. */
	static byte[][] before = new byte[FIXED.length][];

	@BeforeAll
	static void noteWhatWasThere() throws Exception {
		for (int i = 0; i < FIXED.length; i++) {
			File f = new File(FIXED[i]);
			if (f.exists())
				before[i] = f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
		}
	}

	/** Removes what the tests wrote there, files before their folders, and puts back what was there. */
	@AfterAll
	static void removeWhatTheTestsWrote() throws Exception {
		for (int i = FIXED.length - 1; i >= 0; i--) {
			File f = new File(FIXED[i]);
			if (before[i] == null)
				f.delete();
			else if (f.isFile())
				Files.write(f.toPath(), before[i]);
		}
	}

	@Test
	void fetchTranscodersSavesEachTranscoderAsJavaScript() throws Exception {
		HttpServer server = LocalServices.start(PanelLinkableTextsTest.linkableTexts("fetchTranscoders/"));
		try {
			assertTrue(new PanelFetchTranscodersAction(null).doit());
		} finally {
			server.stop(0);
		}
		String js = TestFiles.read("/Users/someuser/TorneRenHTML/js/slp1_deva.js");
		assertTrue(js.contains("var slp1_deva = (function () {"), js);
		assertTrue(js.contains("\"k\":[\"\u0915\",\"C\"]"), js);
		assertTrue(new File("/Users/someuser/TorneRenHTML/js/deva_slp1.js").exists());
	}

	@Test
	void fetchTranscodersFailsOnAnUnknownName() throws Exception {
		Config config = PanelLinkableTextsTest.linkableTexts("fetchTranscoders/");
		config.transcoderDirectory = "fetchTranscoders/none";
		HttpServer server = LocalServices.start(config);
		try {
			assertFalse(new PanelFetchTranscodersAction(null).doit());
		} finally {
			server.stop(0);
		}
	}

	@Test
	void fetchTextPagesJoinsEachTextsLinesWithItsImageLinks() throws Exception {
		Config config = PanelLinkableTextsTest.linkableTexts("fetchPages/", "kaTre", "gItA");
		TestFiles.write("fetchPages/texts/kaTre.slp", "rAma\nvana\r\nga\\ta\n");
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
		assertEquals("[[null],[[0,10,20,300,40]],[[1,10,60,300,80]]]", text.get("links").toString());
		JsonNode page = mapper.readTree(new File("fetchPages/json/gItA.json"));
		assertEquals("[\"Darma\",\"kzetra\",\"kuru\"]", page.get("lines").toString());
		assertEquals(3, page.get("links").size());
	}
}
