package app.ui;

/**
 * Used to limit the number of recently accessed elements kept in a queue.
 */
public final class NodeQueue {

    /**
     * Above capacity, tryClaim elects one cursor.
     */
    private final int capacity;
    /**
     * Queue size
     */
    int size;
    /**
     * First node in the queue
     */
    CacheEntry head;
    /**
     * Last node in the queue
     */
    CacheEntry tail;
    private ItemCache claimant;

    public NodeQueue(int capacity) {
        this.capacity = capacity;
    }

    public ItemCache newCursor() {
        return new ItemCache(this);
    }

    /**
     * At or below capacity every cursor gets true and the claim is cleared. Above it, the first
     * cursor to ask becomes claimant and keeps getting false, while other cursors get true.
     */
    boolean tryClaim(ItemCache cursor) {
        if (this.size <= capacity) {
            this.claimant = null;
            return true;
        } else if (this.claimant == null) {
            this.claimant = cursor;
            return false;
        } else {
            return this.claimant != cursor;
        }
    }

    /**
     * size drops unconditionally, so node must belong to this queue. prev points from head toward
     * tail.
     */
    void unlinkNode(CacheEntry node) {
        --this.size;

        if (this.head == node) {
            this.head = node.prev;
        }
        if (this.tail == node) {
            this.tail = node.next;
        }
        if (node.next != null) {
            node.next.prev = node.prev;
        }
        if (node.prev != null) {
            node.prev.next = node.next;
        }
        node.next = node.prev = null;
    }

}
