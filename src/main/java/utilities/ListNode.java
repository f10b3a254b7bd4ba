/*
 * One link in a chain of path and delimiter nodes.
 */
package utilities;

public interface ListNode {
	public ListNode getNext();
	public void setNext(ListNode next);
}
