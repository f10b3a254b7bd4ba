package org.torneren;

import java.io.InputStream;

/**
 * The interface into the transcoder files: one stream per file that FSM.createFileNames names for
 * a transform, null where a file could not be opened.
 */
public interface ResourceInputStream {
	InputStream[] getInputStreams(String sourceEncoding, String targetEncoding);
}
