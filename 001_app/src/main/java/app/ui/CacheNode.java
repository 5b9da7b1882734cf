/*
 * Doubly linked list node holding a key and value for LruCache.
 */
package app.ui;

final class CacheNode {

    CacheNode prev;
    CacheNode next;
    Object key;
    Object value;

}
