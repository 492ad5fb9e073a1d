/*
 * Singly linked node pairing an int index with a value; next starts null.
 */
package core;

final class ListNode {

    public int index = -1;
    public Object value = null;
    public ListNode next = null;

    public ListNode(final int index, final Object value) {
        this.index = index;
        this.value = value;
    }

}
