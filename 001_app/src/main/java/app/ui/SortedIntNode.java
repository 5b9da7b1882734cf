/*
 * Holds one node of a B+ tree of int keys in fixed arrays sized by the order, read from an
 * IntBuffer in the layout that writeTo produces. A leaf pairs each key with an int value and
 * carries an extra tail int. An internal node holds size keys and size + 1 children: child i
 * covers keys below key i, the last child covers the rest, and equal keys go right. The insert
 * methods need a free slot. The split methods move the upper half into a spare node and return the
 * key the parent must store.
 */
package app.ui;

import java.nio.IntBuffer;

final class SortedIntNode {

    private final boolean leaf;
    private final int[] keys;
    private final int[] values;
    private int size;

    private int tail;

    private void touch() {
    }

    private void linkSibling(SortedIntNode sibling) {
    }

    // Constructor para leer nodo
    SortedIntNode(int order, IntBuffer buf) {
        buf.rewind();

        // The first int is the size, negated for a leaf, so a stored 0 is read as an empty leaf.
        int n = buf.get();

        leaf = n <= 0;
        size = leaf ? -n : n;
        keys = new int[order];
        buf.get(keys, 0, size);
        // Leaf layout: size keys, size values, then the tail. Internal layout: size keys, then
        // size + 1 children.
        if (leaf) {
            values = new int[order];
            buf.get(values, 0, size);
            tail = buf.get();
        } else {
            values = new int[order + 1];
            buf.get(values, 0, size + 1);
        }
    }

    // Constructor para crear nodo nuevo
    private SortedIntNode(int order, boolean leaf, int count) {
        this.leaf = leaf;
        size = count;
        keys = new int[order];
        values = new int[leaf ? order : order + 1];
    }

    private void writeTo(IntBuffer buf) {
        // Writes, from position 0, the same layout the reading constructor expects.
        buf.position(0);
        buf.put(leaf ? -size : size);
        buf.put(keys, 0, size);
        if (leaf) {
            buf.put(values, 0, size);
            buf.put(tail);
        } else {
            buf.put(values, 0, size + 1);
        }
    }

    // validar que el nodo está lleno
    final boolean isFull() {
        return size == keys.length;
    }

    // validar que el nodo está vacío
    final boolean isEmpty() {
        return size == 0;
    }

    // validar que es una hoja
    final boolean isLeaf() {
        return leaf;
    }

    // insertar clave y hijo derecho en nodo interno
    final void insertInternal(int key, int child) {
        // Needs a free slot; with size equal to the order the shift runs past the arrays.
        assert !leaf;

        int i = indexOf(key);
        // i becomes the insertion point, or a negative number when the key exists, which the
        // duplicate check catches; k is the child slot right of the new key. Example: keys [10,30]
        // and children [a,b,c], inserting 20 with child d, give i = 1 and k = 2. The result is
        // keys [10,20,30] and children [a,b,d,c].
        int k = (i = -1 - i) + 1;
        if (i < size) {
            if (i < 0) {
                throw new DuplicateKeyException();
            }

            int j = i + 2;
            int len = size - i;

            System.arraycopy(keys, i, keys, k, len);
            System.arraycopy(values, k, values, j, len);
        }

        keys[i] = key;
        values[k] = child;
        ++size;
        touch();
    }

    // insertar clave y valor en hoja
    final void insertLeaf(int key, int data) {
        assert leaf;

        int i = indexOf(key);
        // As in insertInternal, a negative i means the key is already present; values shift with
        // their keys, since a leaf holds one value per key.
        if ((i = -1 - i) < size) {
            if (i < 0) {
                throw new DuplicateKeyException();
            }

            int k = i + 1;
            int len = size - i;

            System.arraycopy(keys, i, keys, k, len);
            System.arraycopy(values, i, values, k, len);
        }

        keys[i] = key;
        values[i] = data;
        ++size;
        touch();
    }

    // dividir nodo interno e insertar clave y hijo derecho
    final int splitInternalInsert(SortedIntNode spare, int key, int child) {
        assert !leaf;

        int i;
        int k;
        // The new key's position against split decides the case. Example with keys [10,20,30,40]
        // and children [a,b,c,d,e]: 15 keeps [10,15] here and promotes 20; 35 promotes 30 and puts
        // [35,40] in spare; 25 is promoted itself.
        int split = size / 2;
        int promoted;

        // The new key lands left of keys[split - 1], which moves up. The upper keys go to spare
        // along with their children, starting with the child right of the promoted key, then the
        // lower keys shift to make room. A key already present gives a negative i, which lands
        // here while split is above zero.
        if (((i = -1 - indexOf(key)) < split)) { // insertar promovido al nodo viejo
            if (i < 0) {
                throw new DuplicateKeyException();
            }

            promoted = keys[split - 1];

            spare.size = size - split; // mitad superior al nuevo nodo
            System.arraycopy(keys, split, spare.keys, 0, spare.size);
            System.arraycopy(values, split, spare.values, 0, spare.size + 1);

            // corrimiento del espacio para insertar la clave
            int len = split - i - 1;
            k = i + 1;
            if (len > 0) {
                System.arraycopy(keys, i, keys, k, len);
                System.arraycopy(values, k, values, k + 1, len);
            }

            size = split;
            keys[i] = key; // insertar clave al nodo principal
            values[k] = child; // insertar hijo al nodo principal
        } else if (i > split) { // insertar promovido al nodo nuevo
            // keys[split] moves up. spare receives, in order, the keys between it and the
            // insertion point, the new key and its child, then the remaining keys; for 35 this
            // gives spare keys [35,40] with children [d,x,e].
            promoted = keys[split];
            k = split + 1;

            // preservar datos y hacer espacio para insertar la clave
            int len = i - split;
            if ((len -= 1) > 0) {
                System.arraycopy(keys, k, spare.keys, 0, len);
            }
            System.arraycopy(values, k, spare.values, 0, len + 1);

            spare.size = size - split; // mitad superior al nuevo nodo
            spare.keys[len] = key; // insertar clave al nuevo nodo
            spare.values[len + 1] = child; // insertar hijo al nuevo nodo

            size = split;
            int rest;
            if ((rest = spare.size - (len + 1)) > 0) {
                System.arraycopy(keys, i, spare.keys, len + 1, rest);
                System.arraycopy(values, i + 1, spare.values, len + 2, rest);
            }
        } else {
            // The new key falls exactly at the split, so it is promoted itself and its child
            // becomes spare's leftmost child, ahead of the children of the moved keys.
            assert i == split;

            promoted = key;

            spare.size = size - split; // mitad superior al nuevo nodo
            System.arraycopy(keys, split, spare.keys, 0, spare.size);
            System.arraycopy(values, split + 1, spare.values, 1, spare.size);

            // insertar hijo derecho
            size = split;
            spare.values[0] = child;
        }

        touch();
        spare.touch();
        linkSibling(spare);

        assert promoted < spare.keys[0];
        assert promoted > keys[size - 1];

        // Neither node keeps the promoted key, so together they hold the old size in keys.
        return promoted;
    }

    // dividir hoja e insertar clave y valor
    final int splitLeafInsert(int tail, SortedIntNode spare, int key, int data) {
        assert leaf;

        int i;
        // Unlike the internal split, every key stays in a leaf and spare's first key is returned
        // as a copy for the parent. With keys [10,20,30,40]: 15 gives [10,15,20] and [30,40], 25
        // gives [10,20] and [25,30,40], and 35 gives [10,20] and [30,35,40].
        int split = size / 2;

        if ((i = -1 - indexOf(key)) < split) {
            if (i < 0) {
                throw new DuplicateKeyException();
            }

            spare.size = size - split;
            System.arraycopy(keys, split, spare.keys, 0, spare.size);
            System.arraycopy(values, split, spare.values, 0, spare.size);

            // corrimiento de datos para insertar clave en el nodo viejo
            int len = split - i;
            System.arraycopy(keys, i, keys, i + 1, len);
            System.arraycopy(values, i, values, i + 1, len);

            keys[i] = key;
            values[i] = data;
            size = split + 1;
        } else if (i > split) {
            // i becomes the new key's slot in spare, then one past it. For 35 with split 2, i goes
            // 3, 4, 1, then 2 once len is taken, so 30 is copied before slot 1 and 40 after it.
            ++i;
            i -= split + 1;

            // preservar datos y hacer espacio para insertar la clave
            int len = size - (split + i++);
            System.arraycopy(keys, split, spare.keys, 0, i - 1);
            System.arraycopy(values, split, spare.values, 0, i - 1);
            System.arraycopy(keys, i + split - 1, spare.keys, i, len);
            System.arraycopy(values, i + split - 1, spare.values, i, len);

            spare.keys[i - 1] = key;
            spare.values[i - 1] = data;
            spare.size = (size - split) + 1;
            size = split;
        } else {
            assert i == split;

            spare.size = size - split;
            System.arraycopy(keys, split, spare.keys, 1, spare.size);
            System.arraycopy(values, split, spare.values, 1, spare.size);

            spare.keys[0] = key;
            spare.values[0] = data;
            size = split;
            spare.size += 1;
        }
        // spare takes over this node's old tail and this node gets the passed value, so a chain
        // running through the tails keeps leaf order when the passed value refers to spare.
        spare.tail = this.tail;
        this.tail = tail;

        touch();
        spare.touch();

        assert keys[size - 1] < spare.keys[0];

        return spare.keys[0];
    }

    // obtener el índice de una clave (o donde debería estar)
    final int indexOf(int key) {
        // Binary search over the first size keys. A miss returns -(insertion point + 1), so keys
        // [10,20,30] give -3 for 25 and -1 for 5.
        int l = 0;
        int h = size - 1;
        while (l <= h) {
            int m = (l + h) >> 1;
            int v = keys[m];
            if (v < key) {
                l = m + 1;
            } else if (v > key) {
                h = m - 1;
            } else {
                return m;
            }
        }
        return -(l + 1);
    }

    final int childAt(int key) {
        // A miss uses the insertion point and a hit uses the child right of the key, so with keys
        // [10,20,30] both 20 and 25 map to child 2.
        int i = indexOf(key);
        return valueAt(i < 0 ? -i - 1 : i + 1);
    }

    final int valueAt(int i) {
        // Indexes up to size are allowed, since an internal node has size + 1 children.
        assert i <= size;
        return values[i];
    }

    final void setValue(int i, int value) {
        assert i <= size;
        values[i] = value;
    }

    final int count() {
        return size;
    }

    final void setKey(int i, int key) {
        assert i < size;
        keys[i] = key;
    }

    private int keyAt(int i) {
        assert i < size;
        return keys[i];
    }

    final int getTail() {
        return tail;
    }

    @Override
    public String toString() {
        // Prints L or i, then each key·value pair, then the tail of a leaf or the last child of an
        // internal node.
        StringBuilder sb = new StringBuilder();
        sb.append(leaf ? 'L' : 'i');
        for (int i = 0; i < size; ++i) {
            sb.append("_" + keys[i] + "·" + values[i]);
        }
        sb.append("_");
        sb.append(leaf ? tail : values[size]);
        sb.append('.');
        return sb.toString();
    }
}
