/*
 * Opens one stream per transcoder file named for a transform, read from the folder given at
 * construction, in the order FSM.createFileNames returns them, so the direct machine comes first.
 */
package org.torneren;

import java.io.FileInputStream;
import java.io.InputStream;

/** Transcoder files read from a folder. */
public class ResourceInputStreamImpPath implements ResourceInputStream {
	private final String directory;

	public ResourceInputStreamImpPath(String directory) {
		this.directory = directory;
	}

	public InputStream[] getInputStreams(String sourceEncoding, String targetEncoding) {
		// Equal encodings give no names and so an empty array; the names carry no prefix and are
		// joined to the folder with a slash.
		String[] fileNames = FSM.createFileNames("", sourceEncoding, targetEncoding);
		InputStream[] iss = new InputStream[fileNames.length];
		for (int i = 0; i < fileNames.length; i++) {
			try {
				iss[i] = new FileInputStream(directory + "/" + fileNames[i]);
			} catch (Exception ex) {
				/* a missing file leaves its slot null */
			}
		}
		return iss;
	}
}
