/*
 * Walks an IntTrie by finding each key and its value one step ahead. Each next returns the
 * buffered value and then asks the trie for the following key. Iteration ends when findNext
 * returns no larger key.
 */
package app.ui;

import java.util.Iterator;

class IntTrieIterator
        implements Iterator {

    final IntTrie trie;
    private int current;
    private int nextKey;
    private boolean hasMore;
    private Object[] buffer;
    private final static boolean assertionsOff = !IntTrie.class.desiredAssertionStatus();

    IntTrieIterator(IntTrie trie) {
        this.trie = trie;
        hasMore = !trie.isEmpty();
        this.buffer = new Object[1];
        // current starts at Integer.MAX_VALUE, above any nextKey, so with assertions on, remove
        // before the first next fails the check.
        this.current = Integer.MAX_VALUE;
        this.nextKey = trie.findFirst(true, buffer);
    }

    public boolean hasNext() {
        return hasMore;
    }

    public Object next() {
        this.current = nextKey;
        Object o = buffer[0];
        this.nextKey = trie.findNext(current, buffer);
        this.hasMore = current < nextKey;
        return o == IntTrie.EMPTY ? null : o;
    }

    public void remove() {
        if (!assertionsOff && (current > nextKey)) {
            throw new AssertionError();
        }
        trie.remove(current);
    }

}
