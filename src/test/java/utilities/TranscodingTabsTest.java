/*
 * Covers three panels and the texts list. PanelTextToGraphicsAction draws each SLP1 line of a text
 * to an image next to a text file. PanelLIESTable turns a tab-separated key map into an accents
 * table in Accents.html, and also into Accents.jsp when its jsp box is checked. Texts writes a JSP
 * list of texts in Sanskrit order. Each test writes its own inputs and config first; the LIES
 * tests also copy the templates from the settings folder into the working folder, where the panel
 * reads them.
 */
package utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.imageio.ImageIO;
import javax.swing.JCheckBox;

import org.junit.jupiter.api.Test;

class TranscodingTabsTest {
	/**
	 * The transcoders shipped in the settings folder, used in each test's config.
	 */
	static final String TRANSCODERS = new File(TestFiles.settingsFolder(), "transcoders").getPath();

	@Test
	void textGraphicsDrawsTheFirstTwoLinesBesideTheirSlp1() throws Exception {
		TestFiles.write("tg/texts/BhG.slp", "Darmakzetre kurukzetre\nmAmakAH pARqavAS cEva\n");
		PanelTextToGraphicsAction action = new PanelTextToGraphicsAction(
				TestFiles.config("tg-config.xml", "textsDirectory", "tg/texts/", "transcoderDirectory", TRANSCODERS));

		assertTrue(action.doit());

		// Each input line gets one image and one text file, numbered from 0, under OCR/<text
		// name>.
		assertTrue(new File("OCR/BhG/line0.png").length() > 0);
		assertTrue(new File("OCR/BhG/line1.png").length() > 0);
		assertEquals("mAmakAH pARqavAS cEva", TestFiles.read("OCR/BhG/line1.txt"));
		// The first image too is drawn on white.
		assertEquals(0xFFFFFFFF, ImageIO.read(new File("OCR/BhG/line0.png")).getRGB(0, 0));
		// A last line without its line break still gets its number.
		TestFiles.write("tg/texts/two.deva", "ab\ncd");
		assertEquals(1, action.readLines("two", "deva").get(1).lineno);
	}

	@Test
	void liesTableWritesAccentsHtmlAndJsp() throws Exception {
		for (String name : new String[] { "accentsTemplate.html", "htmlHeader.html", "htmlFooter.html", "jspHeader.html", "jspFooter.html" })
			Files.copy(new File(TestFiles.settingsFolder(), name).toPath(), new File(name).toPath(),
					StandardCopyOption.REPLACE_EXISTING);
		// The first row names the columns. In a cell, U codes become character references, "/"
		// becomes <br/>, a code in braces gets a trailing "*", "+" joins two codes and an empty
		// cell becomes &nbsp;.
		TestFiles.write("lies/keymap.txt", "SLP1\tRVS\tSVK\n\\\tU0952/{U0951}\n^\t\tUA8E8+0951\n");
		PanelLIESTable panel = new PanelLIESTable(null,
				TestFiles.config("lies-config.xml", "transcoderDirectory", TRANSCODERS), "lies/keymap.txt");

		// The first call writes Accents.html; the second, with jsp selected, writes Accents.jsp.
		panel.actionPerformed(null);
		panel.jsp.setSelected(true);
		panel.actionPerformed(null);

		String html = TestFiles.read("Accents.html");
		assertTrue(html.startsWith("<!DOCTYPE html>"), html);
		// The backslash key appears escaped in the JavaScript string literal.
		assertTrue(html.contains("{'\\\\':['&#x0952;<br/>&#x0951;*',''],\n'^':['&nbsp;','&#xA8E8;&#x0951;']}"), html);
		assertTrue(html.contains("<br/>RVS\t&#x1E5A;gveda &#x015A;&#x0101;kala Sa&#x1E43;hit&#x0101;<br/>"), html);
		String jsp = TestFiles.read("Accents.jsp");
		assertTrue(jsp.startsWith("<%@page") && jsp.contains("&#x0952;<br/>&#x0951;*"), jsp);
	}

	@Test
	void liesTableKeepsEveryCellOfARowLongerThanTheHeader() throws Exception {
		for (String name : new String[] { "accentsTemplate.html", "htmlHeader.html", "htmlFooter.html" })
			Files.copy(new File(TestFiles.settingsFolder(), name).toPath(), new File(name).toPath(), StandardCopyOption.REPLACE_EXISTING);
		TestFiles.write("lies2/keymap.txt", "SLP1\tRVS\n~\tU0901\tU0902\n");
		new PanelLIESTable(null, TestFiles.config("lies2-config.xml", "transcoderDirectory", TRANSCODERS), "lies2/keymap.txt")
				.actionPerformed(null);

		String html = TestFiles.read("Accents.html");
		// A row with more cells than header columns keeps its extra cell, U0902.
		assertTrue(html.contains("{'~':['&#x0901;','&#x0902;']}"), html);
	}

	@Test
	void textsListIsInSanskritOrder() throws Exception {
		TestFiles.write("tl/texts/texts.xml", "<texts><text><name>Kaṭha</name><fileName>a/KU.xml</fileName></text>"
				+ "<text><name>Aitareya</name><fileName>a/AB.xml</fileName></text>"
				+ "<text><name>Ṛgveda</name><fileName>a/RV.xml</fileName></text></texts>");

		// The constructor alone writes TextsList.jsp, linking each text by its file name without
		// folder or extension.
		new Texts(TestFiles.config("tl-config.xml", "textsDirectory", "tl/texts/", "SLDirectory", "tl/SL/",
				"transcoderDirectory", TRANSCODERS));

		String jsp = TestFiles.read("tl/SL/web/TextsList.jsp");
		// Sanskrit order puts the vowel Ṛ before Ai, and both vowels before the consonant K.
		assertTrue(jsp.contains("<a href='LoadPage?id=RV'>Ṛgveda</a><br/>\n<a href='LoadPage?id=AB'>Aitareya</a><br/>\n"
				+ "<a href='LoadPage?id=KU'>Kaṭha</a><br/>\n<%@include file='WEB-INF/jspf/BodyEnd.jspf'%>"), jsp);
	}
}
