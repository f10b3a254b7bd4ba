/*
 * Runs WebServices.transformString over the transcoders in run/transcoders, found under the
 * project.root system property or else the working folder. The tests cover SLP1, Devanagari and
 * Roman in both directions, a Roman to Devanagari run, a machine taken from a cache, identical and
 * unknown pairs, and TextSorter order.
 */
package org.torneren.webservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.torneren.FSM;
import org.torneren.TextSorter;

class TranscodingTest {
	static final String DIR = new File(System.getProperty("project.root", "."), "run/transcoders").getPath();

	@Test
	void devanagariWritesVowelSignsConjunctsAndFinalVirama() throws Exception {
		// Tabs, newlines, digits and the slash pass through; ".." becomes the double danda, and a
		// final consonant with no vowel keeps its virama, as in वाक्.
		assertEquals("राम कृष्ण वाक्\tमा/म्\nकि ॥ 12",
				WebServices.transformString("{r}Ama kfzRa vAk\tmA/m\nki .. 12", "slp1", "deva", DIR));
		assertEquals("rAma kfzRa vAk", WebServices.transformString("राम कृष्ण वाक्", "deva", "slp1", DIR));
	}

	@Test
	void romanCapitalisesBracesAndCopiesBrackets() throws Exception {
		// A pair can also be named in one "*:from->to" or "from->to" string; brackets vanish on
		// the way to Roman, and Roman text with no SLP1 mapping, here "x", comes back in square
		// brackets.
		assertEquals("Śakuntalā Key (x/y)\tṚṣi\n", WebServices.transformString("{S}akuntalA [Key (x/y)]\t{f}zi\n", "*:SLP1->Roman", DIR));
		assertEquals("{S}akuntalA [x]", WebServices.transformString("Śakuntalā x", "roman->slp1", DIR));
	}

	@Test
	void romanToDevanagariPivotsThroughSlp1() throws Exception {
		assertEquals("शकुन्तला", WebServices.transformString("Śakuntalā", "roman", "deva", DIR));
	}

	@Test
	void cachedMachinesAreUsedWithoutOpeningAStream() throws Exception {
		String machine = "<fsm><state name='I'><t in='a' out='b'/></state></fsm>";
		Hashtable<String, FSM[]> fsmh = new Hashtable<>();
		fsmh.put("madhushree->deva", new FSM[] { new FSM(new ByteArrayInputStream(machine.getBytes(StandardCharsets.UTF_8))) });
		// The stream opener throws, so passing proves the machine came from fsmh; its key is the
		// lower-case "madhushree->deva" although the map names it with capitals.
		TransformMap tm = new TransformMap("*:Madhushree->deva", (s, t) -> { throw new AssertionError("stream opened"); }, fsmh);
		assertEquals("bbc", WebServices.transformString("aac", tm));
		// 'c' has no transition, so it is copied unchanged and counted once in the machine's
		// missing table.
		assertEquals(Integer.valueOf(1), tm.getInitialFSM().getMissing().get('c'));
	}

	@Test
	void samePairIsUnchangedAndAnUnknownPairIsNamed() throws Exception {
		// Case is ignored in pair names, so SLP1 to slp1 returns the text as is; a pair with no
		// machine throws with "slp1->kh" in its message.
		assertEquals("rAma", WebServices.transformString("rAma", "SLP1", "slp1", DIR));
		Exception ex = assertThrows(Exception.class, () -> WebServices.transformString("rAma", "slp1", "kh", DIR));
		assertTrue(ex.getMessage().contains("slp1->kh"), ex.getMessage());
	}

	@Test
	void textSorterOrdersRomanisedSanskrit() {
		// The expected order is the Sanskrit alphabet, not Unicode or case order: a, ā, ī, ṛ, then
		// the diphthong ai, then k before h, with capitals mixed in freely.
		List<String> names = new ArrayList<>(Arrays.asList("Harivaṃśa", "kṣatriya", "Kaṭha", "Aitareya", "ṛṣi", "Ṛgveda", "Īśa", "Āpastamba", "atha"));
		names.sort(new TextSorter("*:slp1->roman", DIR)::compare);
		assertEquals(Arrays.asList("atha", "Āpastamba", "Īśa", "Ṛgveda", "ṛṣi", "Aitareya", "Kaṭha", "kṣatriya", "Harivaṃśa"), names);
	}
}
