package org.torneren;

import java.io.Serializable;
import java.util.ArrayList;

/** A manuscript of a text: its id, the folder of its images and the prefixes of their names. */
public class ManuscriptInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public String id;
	public String directoryName;
	public ArrayList<String> prefixes;

	public ManuscriptInfo(String id, String directoryName) {
		this.id = id;
		this.directoryName = directoryName;
	}
}
