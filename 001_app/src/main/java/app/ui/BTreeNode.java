/*
 * Holds one tree node in memory and serializes it to a page: a leaf keeps sorted int keys with
 * byte-array records and a next page link, while a branch keeps sorted keys with count+1 child
 * pointers. Keys are unique and located by binary search in indexOf, which every insert, split and
 * child lookup uses to find positions. Splits run on the full node and fill a fresh sibling,
 * returning the key for the parent. rebalance runs on the parent, merging or shifting entries
 * between two adjacent children and updating the parent's own keys and pointers.
 */
package app.ui;

public final class BTreeNode {
  /**
   * Sized by capacityFor; only the first count entries are meaningful.
   */
  private final int[] keys;

  // Solo se asignan para hojas.
  private int next;

  // Solo se utilizan en ramas.
  private final int[] pointers;

  // Solo se usan en hojas.
  private final byte[][] records;

  /**
   * Number of live keys; on the page a leaf stores it negated, so a non-positive short marks a
   * leaf.
   */
  private int count;

  /**
   * Shared by every zero-length record read from a page.
   */
  private static final byte[] EMPTY = new byte[0];

  public BTreeNode(int pageSize, boolean isLeaf, int count) {
    this.keys = new int[capacityFor(pageSize)];
    this.count = count;
    // Leaves get one record slot per key; branches get one more pointer than keys.
    if (isLeaf) {
      this.pointers = null;
      this.records = new byte[this.keys.length][];
    } else {
      this.pointers = new int[this.keys.length + 1];
      this.records = null;
    }
  }

  public BTreeNode(int pageSize, PageDataInputStream in) {
    this.keys = new int[capacityFor(pageSize)];
    this.count = in.readShort();
    // Zero also reads as a leaf, matching an empty leaf written as -0.
    boolean isLeaf = count <= 0;
    if (isLeaf) {
      count = -count;
      in.readInts(keys, count);
      this.next = in.readInt();
      this.pointers = null;
      this.records = new byte[this.keys.length][];
      for (int i = 0; i < count; ++i) {
        int size = in.readInt();
        if (size == 0) {
          this.records[i] = EMPTY;
        } else {
          byte[] record = new byte[size];
          in.readRange(record, 0, record.length);
          this.records[i] = record;
        }
      }
    } else {
      this.pointers = new int[this.keys.length + 1];
      this.records = null;
      in.readInts(keys, count);
      in.readInts(pointers, count + 1);
    }
  }

  public void writeTo(PageDataOutputStream out) {
    if (isLeaf()) {
      // Leaf layout: negated count, keys, next link, then each record as a length followed by its
      // bytes; serializedSize counts the same bytes.
      out.writeShort(-count);
      out.writeInts(keys, count);
      out.writeInt(next);
      for (int i = 0; i < count; ++i) {
        int len = records[i].length;
        out.writeInt(len);
        out.writeRange(records[i], 0, len);
      }
    } else {
      // Branch layout: count, keys, then count+1 pointers.
      out.writeShort(count);
      out.writeInts(keys, count);
      out.writeInts(pointers, count + 1);
    }
  }

  /** Return the maximum number of keys internal or leaf nodes can hold. */
  private static int capacityFor(int pageSize) {
    // The 6 bytes match a leaf's count short and next int; for a 4096-byte page, (4090/8)*2 gives
    // 1022 keys.
    return ((pageSize - 6) / 8) * 2;
  }

  public boolean isFull() {
    assert !isLeaf();
    // Branch only; insertPointer has no room check, so a full branch goes through splitInternal
    // instead.
    return count == keys.length;
  }

  /**
   * Return true if adding the specified record to a leaf node
   * would overflow the specified limit.
   */
  public boolean wouldOverflow(int limit, int add) {
    assert isLeaf();
    // A leaf with one record or none never reports overflow, so a single large record may exceed
    // the limit; two records of 100 bytes give 6+16+200=222, and adding 50 against a limit of 256
    // overflows.
    return count > 1 && (serializedSize() + add) > limit;
  }

  public boolean isEmpty() {
    return count == 0;
  }

  public boolean isLeaf() {
    return pointers == null;
  }

  public void insertPointer(int key, int pointer) {
    assert !isLeaf();
    // indexOf returns -pos-1 for a missing key, so idx becomes its insertion position; an existing
    // key makes idx negative and is rejected. The new pointer goes to the right of the key: keys
    // [10,20] with pointers [a,b,c] plus key 15 become [10,15,20] with [a,b,new,c].
    int idx = -1 - indexOf(key);
    int ptr = idx + 1;
    if (idx < count) {
      if (idx < 0) {
        throw new DuplicateKeyException();
      }
      int kpos = idx + 1;
      int klen = count - idx;
      System.arraycopy(keys, idx, keys, kpos, klen);
      System.arraycopy(pointers, ptr, pointers, kpos + 1, klen);
    }
    keys[idx] = key;
    pointers[ptr] = pointer;
    ++count;
  }

  public void insertRecord(int key, byte[] record) {
    assert isLeaf();
    // Same position logic as insertPointer; there is no capacity check, so a full leaf has to be
    // split with splitLeaf first.
    int idx = -1 - indexOf(key);
    if (idx < count) {
      if (idx < 0) {
        throw new DuplicateKeyException();
      }
      int kpos = idx + 1;
      int klen = count - idx;
      System.arraycopy(keys, idx, keys, kpos, klen);
      System.arraycopy(records, idx, records, kpos, klen);
    }
    setEntry(idx, key, record);
    ++count;
  }

  public void removeRecord(int key) {
    assert isLeaf();
    int idx = indexOf(key);
    if (idx < 0) {
      throw new KeyNotFoundException();
    }
    --count;
    if (idx < count) {
      int kpos = idx + 1;
      int klen = count - idx;
      System.arraycopy(keys, kpos, keys, idx, klen);
      System.arraycopy(records, kpos, records, idx, klen);
    }
  }

  public int splitInternal(BTreeNode sibling, int key, int ptr) {
    assert !isLeaf();
    // rethink is half the current keys; this node keeps rethink keys, the sibling gets
    // count-rethink, and the returned separator leaves both for the parent to hold. With keys
    // [10,20,30,40], inserting 15 keeps [10,15], moves [30,40] and returns 20; inserting 35 keeps
    // [10,20], moves [35,40] and returns 30; inserting 25 returns 25 itself.
    int rethink = count / 2;
    int idx = -1 - indexOf(key);
    int split;
    if (idx < rethink) {
      if (idx < 0) {
        throw new DuplicateKeyException();
      }
      // The new key lands in the left half: keys[rethink-1] becomes the separator, and the
      // insertion shift stops just before it, overwriting its slot.
      split = keys[rethink - 1];
      sibling.count = count - rethink;
      System.arraycopy(keys, rethink, sibling.keys, 0, sibling.count);
      System.arraycopy(pointers, rethink, sibling.pointers, 0, sibling.count + 1);

      int kpos = idx + 1;
      int klen = rethink - idx - 1;
      if (klen > 0) {
        System.arraycopy(keys, idx, keys, kpos, klen);
        System.arraycopy(pointers, kpos, pointers, kpos + 1, klen);
      }
      count = rethink;
      keys[idx] = key;
      pointers[kpos] = ptr;

    } else if (idx > rethink) {
      // The new key lands right of the middle: keys[rethink] is the separator, and the sibling
      // gets the keys between it and idx, then the new key and pointer, then the rest.
      split = keys[rethink];
      int kpos = rethink + 1;
      int klen = idx - rethink;

      int slen = klen - 1;
      if (slen > 0) {
        System.arraycopy(keys, kpos, sibling.keys, 0, slen);
      }
      System.arraycopy(pointers, kpos, sibling.pointers, 0, klen);
      sibling.count = count - rethink;
      sibling.keys[slen] = key;
      sibling.pointers[slen + 1] = ptr;
      count = rethink;

      slen = sibling.count - klen;
      if (slen > 0) {
        System.arraycopy(keys, idx, sibling.keys, klen, slen);
        System.arraycopy(pointers, idx + 1, sibling.pointers, klen + 1, slen);
      }
    } else {
      assert idx == rethink;
      // The new key falls exactly at the middle, so it becomes the separator and its pointer
      // becomes the sibling's first child.
      split = key;

      sibling.count = count - rethink;
      System.arraycopy(keys, rethink, sibling.keys, 0, sibling.count);
      System.arraycopy(pointers, rethink + 1, sibling.pointers, 1, sibling.count);
      count = rethink;
      sibling.pointers[0] = ptr;
    }
    return split;
  }

  /** Split a leaf node into two. Return the new split key. */
  public int splitLeaf(int sibp, BTreeNode sibling, int key, byte[] record) {
    assert isLeaf();
    // Chooses the split by bytes: ln sums records from the front and mn from the back, always
    // growing the smaller sum until the indexes meet. Record sizes [100,10,10,100] give ln=100,
    // mn=110 and split=1, so this leaf keeps one record and the sibling gets three before the new
    // record is placed. Reading records[0] and records[count-1] needs at least one record.
    int ll = 0;
    int ln = records[ll++].length;
    int ml = count - 1;
    int mn = records[ml--].length;
    while (ll < ml) {
      if (ln < mn) {
        ln += records[ll++].length;
      } else {
        mn += records[ml--].length;
      }
    }
    int split = ll;
    int idx = -1 - indexOf(key);
    // The new key belongs left of split: entries from split on move to the sibling, then the key
    // is inserted here, leaving split+1 entries.
    if (idx < split) {
      if (idx < 0) {
        throw new DuplicateKeyException();
      }
      sibling.count = count - split;
      System.arraycopy(keys, split, sibling.keys, 0, sibling.count);
      System.arraycopy(records, split, sibling.records, 0, sibling.count);
      int kpos = idx + 1;
      int klen = split - idx;
      System.arraycopy(keys, idx, keys, kpos, klen);
      System.arraycopy(records, idx, records, kpos, klen);
      count = split + 1;
      setEntry(idx, key, record);

    } else if (idx > split) {
      // The new key belongs right of split: the sibling gets entries split to idx-1, then the new
      // record, then idx to count-1.
      int klen = idx - split;
      System.arraycopy(keys, split, sibling.keys, 0, klen);
      System.arraycopy(records, split, sibling.records, 0, klen);
      int kpos = klen + 1;
      klen = count - idx;
      System.arraycopy(keys, idx, sibling.keys, kpos, klen);
      System.arraycopy(records, idx, sibling.records, kpos, klen);
      sibling.count = count - split + 1;
      sibling.setEntry(kpos - 1, key, record);
      count = split;

    } else {
      assert idx == split;
      // At the split point the record joins the lighter side: the end of this leaf when ln < mn,
      // otherwise the front of the sibling.
      if (ln < mn && count > split) {
        sibling.count = count - split;
        System.arraycopy(keys, split, sibling.keys, 0, sibling.count);
        System.arraycopy(records, split, sibling.records, 0, sibling.count);
        count = split + 1;
        setEntry(idx, key, record);

      } else {
        sibling.count = count - split;
        System.arraycopy(keys, split, sibling.keys, 1, sibling.count);
        System.arraycopy(records, split, sibling.records, 1, sibling.count);
        count = split;
        sibling.count++;
        sibling.setEntry(0, key, record);
      }
    }
    // The sibling is linked into the leaf chain right after this node, so sibp must be the page
    // the caller stores it on; the sibling's first key is copied up to the parent, not removed.
    sibling.next = this.next;
    this.next = sibp;
    return sibling.keys[0];
  }

  /** Attempt to merge or rebalance the given nodes. */
  public boolean rebalance(int pageSize, int ki, BTreeNode left, BTreeNode right) {
    // Runs on the parent: after the swap inside each helper, left is child ki, right is child ki+1
    // and keys[ki] separates them; false means neither node was changed.
    boolean isLeaf = left.isLeaf();
    assert isLeaf == right.isLeaf();
    return isLeaf
        ? rebalanceLeaves(pageSize, ki, left, right)
        : rebalanceInternal(ki, left, right);
  }

  /** Attempt to merge or rebalance the given leaves. */
  private boolean rebalanceLeaves(int pageSize, int ki, BTreeNode left, BTreeNode right) {
    int ln = left.serializedSize();
    int rn = right.serializedSize();
    // Leaves are left alone when both already reach pageSize bytes, or when both hold records and
    // together would not fit one page.
    if (ln >= pageSize && rn >= pageSize) {
      return false;
    } else if (ln + rn > pageSize && left.count > 0 && right.count > 0) {
      return false;
    }
    // With ki equal to count there is no key after the last child, so the pair is swapped and ki
    // moves to the key between them.
    if (count == ki) {
      // Operar siempre sobre ki+1, izquierda menor que derecha.
      BTreeNode ds = left;
      left = right;
      right = ds;
      int dn = ln;
      ln = rn;
      rn = dn;
      --ki;
    }
    // Past the checks above, the two leaves fit one page or one is empty, so right is appended to
    // left, left takes over right's next link, right ends with no entries, and the parent drops
    // keys[ki] and pointers[ki+1].
    if (ln + rn <= pageSize || left.count == 0 || right.count == 0) {
      System.arraycopy(right.keys, 0, left.keys, left.count, right.count);
      System.arraycopy(right.records, 0, left.records, left.count, right.count);
      left.next = right.next;

      left.count += right.count;
      right.count = 0;

      --count;
      if (ki < count) {
        // Arrastrar más izquierda.
        int kpos = ki + 1;
        int ptr = ki + 2;
        int klen = count - ki;
        System.arraycopy(keys, kpos, keys, ki, klen);
        System.arraycopy(pointers, ptr, pointers, kpos, klen);
      }
    } else if (ln < rn) {
      // Arrastrar izquierda de derecha.
      left.keys[left.count] = right.keys[0];
      left.records[left.count] = right.records[0];
      keys[ki] = right.keys[1];

      ++left.count;
      --right.count;

      System.arraycopy(right.keys, 1, right.keys, 0, right.count);
      System.arraycopy(right.records, 1, right.records, 0, right.count);

    } else {
      assert ln > rn;
      // Arrastrar derecha de izquierda.
      --left.count;
      System.arraycopy(right.keys, 0, right.keys, 1, right.count);
      System.arraycopy(right.records, 0, right.records, 1, right.count);
      right.keys[0] = keys[ki] = left.keys[left.count];
      right.records[0] = left.records[left.count];

      ++right.count;
    }

    return true;
  }

  /** Attempt to merge or rebalance the given branches. */
  private boolean rebalanceInternal(int ki, BTreeNode left, BTreeNode right) {
    // rethink is half the capacity, and branches with at least that many keys on both sides stay
    // as they are. With capacity 10, left 3 and right 8 cannot merge because 3+8 is not below 10,
    // so one entry rotates through the parent: the parent key goes to the end of left, right's
    // first pointer follows it, and right's first key replaces the parent key.
    int rethink = keys.length / 2;
    if (left.count >= rethink && right.count >= rethink) {
      return false;
    }
    if (count == ki) {
      // Operar siempre sobre ki+1, izquierda menor que derecha.
      BTreeNode ds = left;
      left = right;
      right = ds;
      --ki;
    }
    // A merge needs room for both key sets plus the separator pulled down from the parent, hence
    // the strict less-than.
    if (left.count + right.count < keys.length) {
      // Fusionar izquierda, derecha, y ki.
      left.keys[left.count] = keys[ki];
      ++left.count;
      System.arraycopy(right.pointers, 0, left.pointers, left.count, right.count + 1);
      System.arraycopy(right.keys, 0, left.keys, left.count, right.count);
      left.count += right.count;
      right.count = 0;
      --count;
      if (ki < count) {
        // Arrastrar más izquierda.
        int kpos = ki + 1;
        int ptr = ki + 2;
        int klen = count - ki;
        System.arraycopy(keys, kpos, keys, ki, klen);
        System.arraycopy(pointers, ptr, pointers, kpos, klen);
      }
    } else if (left.count < rethink) {
      // Arrastrar izquierda de derecha.
      left.keys[left.count] = keys[ki];
      ++left.count;
      left.pointers[left.count] = right.pointers[0]; // Primera derecha a izquierda.
      keys[ki] = right.keys[0];
      System.arraycopy(right.pointers, 1, right.pointers, 0, right.count);
      --right.count;
      System.arraycopy(right.keys, 1, right.keys, 0, right.count);
    } else {
      assert right.count < rethink;
      // Arrastrar derecha de izquierda.
      System.arraycopy(right.keys, 0, right.keys, 1, right.count);
      ++right.count;
      System.arraycopy(right.pointers, 0, right.pointers, 1, right.count);
      right.pointers[0] = left.pointers[left.count]; // Último de izquierda a derecha.
      --left.count;
      right.keys[0] = keys[ki];
      keys[ki] = left.keys[left.count]; // Última clave de izquierda a ki.
    }
    return true;
  }

  /**
   * Return the 0-based position of the key in the node's
   * keys array, or the position where the key would be
   * inserted as -position-1.
   */
  public int indexOf(int key) {
    // Binary search over the first count keys, which must be ascending; for keys [10,20,30] and
    // key 25, low ends at 2 and the result is -3.
    int low = 0;
    int sup = count - 1;
    while (low <= sup) {
      int mid = (low + sup) >> 1;
      int v = keys[mid];
      if (v < key) {
        low = mid + 1;
      } else if (v > key) {
        sup = mid - 1;
      } else {
        return mid;
      }
    }
    return -low - 1;
  }

  public int size() {
    return count;
  }

  public void setKey(int i, int v) {
    assert i < count;
    keys[i] = v;
  }

  public int getKey(int i) {
    assert i < count;
    return keys[i];
  }

  public void setRecord(int i, byte[] v) {
    assert i < count;
    records[i] = v;
  }

  private void setEntry(int i, int key, byte[] record) {
    keys[i] = key;
    records[i] = record;
  }

  public byte[] getRecord(int i) {
    assert i < count;
    return records[i];
  }

  public int childFor(int key) {
    int idx = indexOf(key);
    // Equal keys go to the right child: with keys [10,20], key 20 gives pointer 2, and key 15
    // (indexOf -2) gives pointer 1.
    int ptr = idx >= 0 ? idx + 1 : -idx - 1;
    return getPointer(ptr);
  }

  /**
   * Return child pointer i, the page that holds the child node.
   */
  public int getPointer(int i) {
    assert i <= count;
    return pointers[i];
  }

  public void setPointer(int i, int v) {
    assert i <= count;
    pointers[i] = v;
  }

  private int serializedSize() {
    // Leaf only, since branches have no records: 2 bytes of count, 4 of next, and per record 4 for
    // the key and 4 for the length plus its bytes, matching writeTo.
    int len = 2 + 4 + count * 8;
    for (int i = 0; i < count; ++i) {
      len += records[i].length;
    }
    return len;
  }

  public int getNext() {
    return next;
  }

  public String toString() {
    StringBuilder s = new StringBuilder();
    // Debug form: 'L' for a leaf or 'i' for a branch, then each key after an underscore, ending in
    // a dot, as in L_10_20.
    s.append(isLeaf() ? 'L' : 'i');
    for (int i = 0; i < count; ++i) {
      s.append("_" + keys[i]);
    }
    s.append('.');
    return s.toString();
  }
}
