package utilities;

/**
 * The literal separator between the paths of a concatenate chain; its value is put between their values.
 */
public class Delimiter implements ListNode {
	public String value;
	private ListNode next;

	Delimiter(String value) {
		this.value=value;
	}

	public ListNode getNext() {
		return next;
	}

	public void setNext(ListNode next) {
		this.next=next;
	}
}
