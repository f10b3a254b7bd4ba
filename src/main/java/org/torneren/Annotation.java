package org.torneren;

import java.io.Serializable;

/**
 * A rectangle of a page image linked to the span [start, end) of a text. An empty annotation has
 * no image.
 */
public class Annotation implements Serializable {
	private static final long serialVersionUID = 1L;

	public String image;
	public int x1 = -1, y1 = -1, x2 = -1, y2 = -1;
	public int start = -1, end = -1;

	public Annotation() {
	}

	public Annotation(String image, int x1, int x2, int y1, int y2, int start, int end) {
		this.image = image;
		this.x1 = x1;
		this.x2 = x2;
		this.y1 = y1;
		this.y2 = y2;
		this.start = start;
		this.end = end;
	}
}
