/*
 * Walks a bucket array of chained ListNode entries, following each chain's next links before
 * moving to the next non-null bucket. hasMoreElements does the advancing, and nextElement returns
 * the value it found.
 */
package core;

import java.util.Enumeration;

final class NodeEnumerator implements Enumeration {
    private ListNode[] nodes;
    private int index = 0;
    private ListNode current = null;
    private boolean hasCurrent = false;

    public NodeEnumerator(IntHashMap intHashtable, ListNode[] nodes) {
        this.nodes = nodes;
    }

    public final void reset() {
        index = 0;
        current = null;
        hasCurrent = false;
    }

    /**
     * Each call moves forward, so calling it twice in a row skips an element.
     */
    public final boolean hasMoreElements() {
        if (current != null && current.next != null) {
            current = current.next;
            hasCurrent = true;
            return true;
        }
        while (index < nodes.length) {
            if (nodes[index] == null) {
                index++;
            } else {
                current = nodes[index];
                index++;
                hasCurrent = true;
                return true;
            }
        }
        hasCurrent = false;
        return false;
    }

    /**
     * Valid only once after a true hasMoreElements; otherwise it throws IllegalStateException.
     */
    public final Object nextElement() {
        if (hasCurrent) {
            hasCurrent = false;
            return current.value;
        }
        throw new IllegalStateException();
    }
}
