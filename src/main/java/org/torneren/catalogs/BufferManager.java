package org.torneren.catalogs;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.torneren.StackEntry;

/**
 * Collects the fields of one BibLaTeX entry type. A trigger closes the current entry; printBuffers
 * writes the closed entries of every manager as "@type{key," then one "  field = {value}," line per
 * field, then "}". The field "key" gives the citation key, else the entry's number is used.
 */
public class BufferManager {
	/** The managers of the current layout; ParseBiblLayout starts a new list. */
	public static ArrayList<BufferManager> managers = new ArrayList<BufferManager>();
	/** The number of field lines written by the last printBuffers. */
	public static int bufferCount = 0;
	/** The number of entries closed so far, put in error messages. */
	public static int debugCount = 0;

	private String type;
	private BufferedWriter out;
	private LinkedHashMap<String,String> fields = new LinkedHashMap<String,String>();
	private ArrayList<LinkedHashMap<String,String>> entries = new ArrayList<LinkedHashMap<String,String>>();

	public BufferManager(String type) {
		this.type = type;
		managers.add(this);
	}

	public void setOutput(BufferedWriter out) {
		this.out = out;
	}

	/**
	 * Puts value into field attribute of the current entry. Empty values are left out; a field met
	 * again gets " and " and the new value, which is how BibLaTeX separates names.
	 */
	public void addBuffer(String path, ArrayList<StackEntry> pathStack, String key, String attribute, String value) {
		if (value.length() == 0)
			return;
		String old = fields.get(attribute);
		fields.put(attribute, old == null ? value : old + " and " + value);
	}

	/** Closes the current entry, if it has any field, and starts a new one. */
	public void fireTrigger() {
		if (fields.size() == 0)
			return;
		debugCount++;
		if (!fields.containsKey("key"))
			fields.put("key", String.valueOf(debugCount));
		entries.add(fields);
		fields = new LinkedHashMap<String,String>();
	}

	/** Writes and forgets the closed entries of all managers. */
	public static void printBuffers() throws IOException {
		bufferCount = 0;
		for (BufferManager bm : managers) {
			for (LinkedHashMap<String,String> entry : bm.entries) {
				bm.out.write(String.format("@%s{%s,\n", bm.type, entry.remove("key")));
				for (Map.Entry<String,String> field : entry.entrySet()) {
					bm.out.write(String.format("  %s = {%s},\n", field.getKey(), field.getValue()));
					bufferCount++;
				}
				bm.out.write("}\n\n");
			}
			bm.entries.clear();
		}
	}
}
