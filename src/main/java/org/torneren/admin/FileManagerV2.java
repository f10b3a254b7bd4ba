package org.torneren.admin;

import java.io.BufferedWriter;
import java.util.Hashtable;

import org.torneren.Config;
import org.torneren.FSM;
import org.torneren.IOAssistance;
import org.torneren.ResourceInputStream;
import org.torneren.webservice.TransformMap;

/**
 * Regenerates the files of one Sanskrit Library text from its SLP1 source
 * &lt;dataDirectory&gt;texts/&lt;name&gt;.slp1: pages/&lt;name&gt;.slp, the SLP1 text that
 * "Fetch text pages" reads, texts/&lt;name&gt;.deva, the Devanagari lines it and "Link texts to
 * images" read, and pages/_zip.sh, which zips each pages/&lt;name&gt;.slp into &lt;name&gt;.zip.
 */
public class FileManagerV2 {
	String dataDirectory;
	ResourceInputStream ris;
	String textName;
	static Hashtable<String, FSM[]> fsmh = new Hashtable<String, FSM[]>();

	/**
	 * @param dataDirectory ends with a separator
	 * @param textsXml the catalog of texts; with catalogAlreadyExisted true it already holds the text
	 * @param slDirectory the web folder of the catalog
	 * @param ris the transcoder files
	 */
	public FileManagerV2(String dataDirectory, String textsXml, String slDirectory, ResourceInputStream ris,
			boolean catalogAlreadyExisted, String textName) {
		this.dataDirectory = dataDirectory;
		this.ris = ris;
		this.textName = textName;
	}

	public void updateFiles(Config config) throws Exception {
		String slp1 = IOAssistance.readEntireFile(String.format("%stexts/%s.slp1", dataDirectory, textName));
		write(String.format("%spages/%s.slp", dataDirectory, textName), slp1);
		write(String.format("%stexts/%s.deva", dataDirectory, textName),
				new TransformMap("*:slp1->deva", ris, fsmh).transform(slp1));
		write(String.format("%spages/_zip.sh", dataDirectory), "#!/bin/sh\n"
				+ "# Zips each text of this folder, <name>.slp into <name>.zip.\n"
				+ "cd \"$(dirname \"$0\")\" || exit 1\n"
				+ "for f in *.slp; do zip -q \"${f%.slp}.zip\" \"$f\" || exit 1; done\n");
	}

	static void write(String fileName, String text) throws Exception {
		BufferedWriter bw = IOAssistance.openWriter(fileName);
		bw.write(text);
		bw.close();
	}
}
