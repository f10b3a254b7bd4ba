/*
 * Writes a layout with two maps, two macros named who and a markup rule for list.item with tested
 * and untested formats. It then parses a TEI list through ParseTEIFormat and checks the HTML each
 * item gets. ParseLayout must load the layout, and ParseTEI.sivaErrorReport must be open, before
 * parseTEI runs.
 */
package utilities.tei.manuscript;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.torneren.IOAssistance;

import utilities.TestFiles;

class ParseLayoutTest {

	@Test
	void formatChosenByTestMapFallbackAndMacro() throws Exception {
		TestFiles.write("mscatRules/layout.xml", "<layout>"
				+ "<map name='names'><entry source='rAma' sourceEncoding='SLP1' capitalizeFirstLetter='true'/>"
				+ "<entry source='?' missing='identity' capitalizeFirstLetter='true'/></map>"
				+ "<map name='strict'><entry source='?' missing='none'/></map>"
				+ "<macro id='who'><exists path='list'/><format><![CDATA[<value map='names'>@who</value>]]></format></macro>"
				+ "<macro id='who' style='HEADER'><exists path='teiHeader' outcome='false'/><format>no</format></macro>"
				+ "<markup path='list.item'>"
				+ "<format test=\"@n='3'\"><![CDATA[<value map='strict'>@who</value>]]></format>"
				+ "<format test=\"@n='1'\"><![CDATA[<b><macro id='who'/></b>]]></format>"
				+ "<format><![CDATA[(<macro id='who'/>)]]></format></markup></layout>");
		TestFiles.write("mscatRules/list.xml", "<TEI><teiHeader><list><item n='1' who='rAma'/></list></teiHeader>"
				+ "<list><item n='1' who='rAma'/><item n='2' who='sItA'/><item n='3' who='x'/></list></TEI>");
		new ParseLayout("mscatRules/layout.xml");
		ParseTEI.sivaErrorReport = IOAssistance.openWriter("mscatRules/report.txt");
		ParseTEIFormat ptf = new ParseTEIFormat("mscatRules/list.xml", TestFiles.config("mscatRules/config.xml",
				"catalogEntriesHTML", "mscatRules", "transcoderDirectory",
				new File(TestFiles.settingsFolder(), "transcoders").getPath()));
		// The key set here matches the output file checked below, mscatRules/list.html.
		ptf.setManuscriptKey("list");
		ptf.parseTEI();
		ParseTEI.sivaErrorReport.close();

		String html = TestFiles.read("mscatRules/list.html");
		// The teiHeader item comes out as empty bold. Item 1 matches @n='1', and its macro maps
		// rAma from SLP1 to Rāma. Item 2 falls to the untested format, where the '?' entry keeps
		// sItA with its first letter capitalized. Item 3 comes out as (X).
		assertTrue(html.contains("<body>\n<b></b><b>Rāma</b>(SItA)(X)\n</body>"), html);
	}
}
