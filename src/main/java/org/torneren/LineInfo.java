package org.torneren;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One line of a text: its number, the offsets of its first and last character, and one annotation
 * slot per manuscript.
 */
public class LineInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public int lineno;
	public int start;
	public int end;
	public ArrayList<Annotation> annotations = new ArrayList<Annotation>();
}
