package org.torneren.catalogs;

/**
 * One rewrite target of a bibliography layout: the value found at the rule's path goes into field
 * attribute of the entry that bufferManager collects. A trigger is a Buffer whose attribute is null.
 */
public class Buffer {
	public BufferManager bufferManager;
	public String attribute;

	public Buffer(BufferManager bufferManager, String attribute) {
		this.bufferManager = bufferManager;
		this.attribute = attribute;
	}
}
