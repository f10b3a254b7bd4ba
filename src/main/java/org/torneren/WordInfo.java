package org.torneren;

/** The counts of one word over a set of texts. */
public class WordInfo {
	public boolean sandhiRemoved;
	public int totalfrequency;
	public int numTexts;
	public int maxfrequency;
	public int workingfrequency;
	public String filename;
}
