/*
 * Maps non-negative int keys to objects by separate chaining over a fixed table. A key goes to
 * bucket key % 128; put pushes a node at the head of that chain, get walks it to the first match,
 * and remove unlinks that match. keys hands out one shared enumerator built over the same bucket
 * array.
 */
package core;

import java.util.Enumeration;

public final class IntHashMap {
    private ListNode[] buckets = null;
    private int capacity = 0;
    private NodeEnumerator keyEnumerator = null;
    private int size = 0;

    public IntHashMap(int initialCapacity) {
        // The table has 128 buckets and never grows, so chains lengthen as entries are added.
        this.buckets = new ListNode[128];
        this.capacity = 128;
        this.size = 0;
        this.keyEnumerator = new NodeEnumerator(this, this.buckets);
    }

    public final void put(int key, Object value) {
        // Negative keys are ignored, because key % capacity would give a negative index; for
        // example, key 300 goes to bucket 44.
        if (key >= 0) {
            ListNode node = new ListNode(key, value);
            int bucket = key % this.capacity;
            // A repeated key adds another head node that hides the older one. Size counts both,
            // and remove takes the newest, leaving the older value visible again.
            node.next = this.buckets[bucket];
            this.buckets[bucket] = node;
            ++this.size;
        }
    }

    public final Object get(int key) {
        if (key < 0) {
            return null;
        } else {
            int bucket = key % this.capacity;

            for(ListNode node = this.buckets[bucket]; node != null; node = node.next) {
                if (node.index == key) {
                    return node.value;
                }
            }

            return null;
        }
    }

    public final Object remove(int key) {
        if (key < 0) {
            return null;
        } else {
            int bucket = key % this.capacity;
            ListNode previous = null;

            for(ListNode node = this.buckets[bucket]; node != null; node = node.next) {
                if (node.index == key) {
                    if (previous == null) {
                        this.buckets[bucket] = node.next;
                    } else {
                        previous.next = node.next;
                    }

                    --this.size;
                    return node.value;
                }

                previous = node;
            }

            return null;
        }
    }

    public final Enumeration keys() {
        // Every call returns the same object and resets it, so starting a new enumeration ends any
        // enumeration still in progress.
        this.keyEnumerator.reset();
        return this.keyEnumerator;
    }

    public final void clear() {
        // The buckets are cleared in place, so the enumerator still refers to the live array.
        for(int index = 0; index < this.buckets.length; ++index) {
            this.buckets[index] = null;
        }

        this.size = 0;
    }
}
