package org.torneren;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A text linked to its manuscript images: its lines, each with one annotation per manuscript, and
 * the manuscripts in the same order as those annotations.
 */
public class TextStructure implements Serializable {
	private static final long serialVersionUID = 1L;

	public ArrayList<LineInfo> lineInfo = new ArrayList<LineInfo>();
	public ArrayList<ManuscriptInfo> manuscriptDirectories = new ArrayList<ManuscriptInfo>();
}
