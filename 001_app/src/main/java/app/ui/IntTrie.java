package app.ui;

import java.util.Iterator;

/**
 * Eight levels of 16-slot nodes, one nibble of the key per level, highest first. Leaf slots hold
 * the value or EMPTY. Interior nodes are never left empty, because remove prunes them.
 */
public final class IntTrie {

    private final Object[] root = new Object[16];
    private int size;

    /**
     * Stands for a stored null, so that a null value differs from an absent slot.
     */
    static final Object EMPTY = new Object();

    public Object put(int key, Object obj) {
        Object[] node = root;
        // Key 0x12345678 walks root[1], then slots 2, 3, 4, 5, 6, 7, and ends in leaf slot 8.
        for (int shift = 28; shift >= 4; shift -= 4) {
            int k = (key >>> shift) & 0xf;
            Object[] next = (Object[]) node[k];
            node = next == null ? (Object[]) (node[k] = new Object[16]) : next;
        }
        int k = key & 0xf;
        Object old = node[k];
        node[k] = obj == null ? EMPTY : obj;
        // size grows only when the slot was absent. Overwriting a value or EMPTY keeps it.
        if (old == null) {
            size++;
        }
        // null is returned both for a new key and for a key that held null.
        return old == EMPTY ? null : old;
    }

    public Object get(int key) {
        Object[] node = root;
        for (int shift = 28; shift >= 4; shift -= 4) {
            Object[] next = (Object[]) node[(key >>> shift) & 0xf];
            if (next == null) {
                return null;
            }
            node = next;
        }
        Object obj = node[key & 0xf];
        return obj == EMPTY ? null : obj;
    }

    public Object remove(int key) {
        // Each level is kept so that nodes left empty can be pruned from the leaf upward.
        Object[] node4, node3, node2, node1;
        int k4 = (key >>> 28) & 0xf;
        node4 = (Object[]) root[k4];
        if (node4 == null) {
            return null;
        }
        int k3 = (key >>> 24) & 0xf;
        node3 = (Object[]) node4[k3];
        if (node3 == null) {
            return null;
        }
        int k2 = (key >>> 20) & 0xf;
        node2 = (Object[]) node3[k2];
        if (node2 == null) {
            return null;
        }
        int k1 = (key >>> 16) & 0xf;
        node1 = (Object[]) node2[k1];
        if (node1 == null) {
            return null;
        }
        int k = (key >>> 12) & 0xf;
        Object[] node6 = (Object[]) node1[k];
        if (node6 == null) {
            return null;
        }
        int k5 = (key >>> 8) & 0xf;
        Object[] node5 = (Object[]) node6[k5];
        if (node5 == null) {
            return null;
        }
        int k6 = (key >>> 4) & 0xf;
        Object[] node = (Object[]) node5[k6];
        if (node == null) {
            return null;
        }
        int k7 = key & 0xf;
        Object result = node[k7];
        // An absent key changes nothing, not even size.
        if (result == null) {
            return null;
        }
        if (result == EMPTY) {
            result = null;
        }
        node[k7] = null;
        --size;
        // Pruning stops at the first node that still holds any slot.
        for (Object aNode : node) {
            if (aNode != null) {
                return result;
            }
        }
        node5[k6] = null;
        for (Object aNode : node5) {
            if (aNode != null) {
                return result;
            }
        }
        node6[k5] = null;
        for (Object aNode : node6) {
            if (aNode != null) {
                return result;
            }
        }
        node1[k] = null;
        for (Object aNode : node1) {
            if (aNode != null) {
                return result;
            }
        }
        node2[k1] = null;
        for (Object aNode : node2) {
            if (aNode != null) {
                return result;
            }
        }
        node3[k2] = null;
        for (Object aNode : node3) {
            if (aNode != null) {
                return result;
            }
        }
        node4[k3] = null;
        for (Object aNode : node4) {
            if (aNode != null) {
                return result;
            }
        }
        root[k4] = null;
        return result;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    /**
     * Returns the lowest key, starting from the top slot of the root when
     * <code>last</code> is set and that slot is used, or
     * <code>Integer.MIN_VALUE</code> if the trie is empty.
     */
    int findFirst(boolean last, Object[] valueReturn) {
        // root[15] holds keys 0xF0000000 to 0xFFFFFFFF, that is -268435456 to -1. The loop picks
        // the lowest used slot at each level. The assert relies on interior nodes never being
        // empty.
        int bits = 0;
        Object[] node = root;
        int index = root[15] != null && last ? 15 : firstNonNullIndex(node, 0);
        if (index < 0) {
            return Integer.MIN_VALUE;
        }
        for (int shift = 28; shift >= 4; shift -= 4) {
            bits |= (index << shift);
            node = (Object[]) node[index];
            index = firstNonNullIndex(node, 0);
            assert index >= 0;
        }
        if (valueReturn != null) {
            assert valueReturn.length == 1;
            valueReturn[0] = node[index];
        }
        return bits | index;
    }

    /**
     * Returns the key after <code>bits</code> in iteration order (negative
     * keys first), or <code>bits</code> itself if there is none.
     */
    int findNext(int bits, Object[] valueReturn) {
        // findIn compares nibbles as unsigned values. A result that is not above bits therefore
        // means no later key in this order was found. Integer.MIN_VALUE means nothing was found at
        // all.
        int next = findIn(bits + 1, valueReturn, root, 28);
        if (bits < next) {
            return next;
        }
        // Once bits is non-negative, a negative or missing result ends the iteration. The end is
        // shown by returning bits itself.
        if (bits >= 0) {
            return bits;
        }
        // -1 cannot reach here, because -1 + 1 = 0 already searched from the lowest key.
        assert bits < -1;
        // Past the last negative key, the search restarts at the lowest slot to continue with the
        // non-negative keys.
        next = findFirst(false, valueReturn);
        return bits < next ? next : bits;
    }

    /**
     * Finds the first key in <code>node</code> which is equal to or greater
     * than <code>bits</code>.
     *
     * <p>This is used to find the next key (and value), or to iterate over the
     * keys.</p>
     *
     * @param bits Bits (only the bits with lower index are considered)
     * @param valueReturn Array into which to write the value of the node with
     * this key, or null.
     * @param node Trie node
     * @return Bits
     */
    private int findIn(int bits, Object[] valueReturn, Object[] node, int depth) {
        // depth is the shift of the nibble chosen at this level: 28 at the root, 0 at a leaf.
        if (depth == 0) {
            int index = firstNonNullIndex(node, bits & 0xf);
            if (index < 0) {
                return Integer.MIN_VALUE;
            }
            if (valueReturn != null) {
                assert valueReturn.length == 1;
                valueReturn[0] = node[index];
            }
            bits = index;
            return bits;
        }
        int t = (bits >>> depth) & 0xf;
        int index = firstNonNullIndex(node, t);
        if (index < 0) {
            return Integer.MIN_VALUE;
        }
        // When the chosen slot is above the wanted nibble, every key under it qualifies, so the
        // lower bits restart at 0.
        if (t < index) {
            bits = 0;
        }
        Object[] subNode = (Object[]) node[index];
        t = findIn(bits, valueReturn, subNode, depth - 4);
        // Nothing at or above bits in that subtree, so the next used sibling is searched from 0.
        if (t < 0) {
            index = firstNonNullIndex(node, index + 1);
            if (index < 0) {
                return Integer.MIN_VALUE;
            }
            subNode = (Object[]) node[index];
            t = findIn(0, valueReturn, subNode, depth - 4);
            if (t == Integer.MIN_VALUE) {
                return Integer.MIN_VALUE;
            }
        }
        // For example, depth 4, index 3 and t 0x5 give 0x35.
        bits = t | (index << depth);
        return bits;
    }

    /**
     * Returns the lowest index greater than or equal to <code>minIndex</code>
     * with a non-null element.
     *
     * @param array Array to be searched
     * @param minIndex Inclusive lower bound on index
     * @return Lowest non-null index, or -1
     */
    private int firstNonNullIndex(Object[] array, int minIndex) {
        // A minIndex of 16, reached as index + 1, returns -1 at once.
        for (int i = minIndex; i < array.length; i++) {
            if (array[i] != null) {
                return i;
            }
        }
        return -1;
    }

    public Iterator iterator() {
        return new IntTrieIterator(this);
    }

}
