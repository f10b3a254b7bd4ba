package utilities;

/**
 * One range of a field's numeric values, read from its start and end attributes.
 */
public class RangeInfo {
	int start;
	int end;

	RangeInfo(String start, String end) {
		this.start=Integer.parseInt(start.trim());
		this.end=Integer.parseInt(end.trim());
	}
}
