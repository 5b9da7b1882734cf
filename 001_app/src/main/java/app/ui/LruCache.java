/*
 * Bounded key-value cache that evicts the least recently used entry. A HashMap finds CacheNode
 * entries, which also form a doubly linked list with the most recent at head and the oldest at
 * tail. get and put move the touched node to the front, and put evicts from the tail until the map
 * is back within maxSize. Public methods are synchronized, and the private list helpers run under
 * that lock.
 */
package app.ui;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps in memory the most recently used elements.
 */
public final class LruCache {

    private final int maxSize;
    private final Map map = new HashMap();
    private CacheNode head;
    private CacheNode tail;

    public LruCache(int size) {
        maxSize = size;
    }

    public synchronized boolean isFull() {
        return map.size() >= maxSize;
    }

    /**
     * A node with no prev is already the head and stays put; otherwise it is unlinked and relinked
     * at head, and tail moves back if it was last.
     */
    private CacheNode moveToFront(Object key) {
        CacheNode n = (CacheNode) map.get(key);
        if (n == null) {
            return null;
        }
        if (n.prev != null) {
            n.prev.next = n.next;
            if (n.next == null) {
                tail = n.prev;
            } else {
                n.next.prev = n.prev;
            }
            n.prev = null;
            n.next = head;
            head.prev = n;
            head = n;
        }
        return n;
    }

    private Object unlinkNode(CacheNode n) {
        if (head == n) {
            head = n.next;
        }
        if (tail == n) {
            tail = n.prev;
        }
        if (n.prev != null) {
            n.prev.next = n.next;
        }
        if (n.next != null) {
            n.next.prev = n.prev;
        }
        n.prev = n.next = null;
        return n.value;
    }

    /**
     * Needs a non-empty cache, since it reads tail.key.
     */
    public synchronized Object evictOldest() {
        if (map.remove(tail.key) != tail) {
            throw new AssertionError();
        }
        return unlinkNode(tail);
    }

    public synchronized void clear() {
        tail = head = null;
        map.clear();
    }

    public synchronized Object get(Object key) {
        CacheNode n = moveToFront(key);
        return n == null ? null : n.value;
    }

    public synchronized Object remove(Object key) {
        CacheNode n = (CacheNode) map.remove(key);
        return n == null ? null : unlinkNode(n);
    }

    public synchronized void put(Object key, Object value) {
        // Null values are refused, so a null from get or remove always means the key was absent.
        if (value == null) {
            throw new IllegalArgumentException();
        }
        CacheNode n = moveToFront(key);
        if (n != null) {
            n.value = value;
        } else {
            n = new CacheNode();
            n.key = key;
            n.value = value;
            n.prev = null;
            n.next = head;
            if (head == null) {
                head = tail = n;
            } else {
                head.prev = n;
                head = n;
            }
            if (map.put(key, n) != null) {
                throw new AssertionError();
            }

            // Example with maxSize 2: after putting a, b, c the size is 3, so a, at the tail, is
            // evicted.
            while (map.size() > maxSize) {
                evictOldest();
            }
        }
    }

}
