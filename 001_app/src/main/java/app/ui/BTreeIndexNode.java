/*
 * Holds one B-tree node in memory: a sorted array of KeyRecord entries plus either a child page
 * array one longer (internal) or a link to the next leaf page (leaf). On a page it is stored as a
 * signed entry count whose sign marks leaf or internal, then the entries, then the next-page link
 * or the child pointers. Insertion, search, splitting and rebalancing all rely on search returning
 * the found index or -1 minus the insertion point. Leaf splits copy the right node's first key
 * upward, while internal splits move a key up. rebalance runs on a parent with two adjacent
 * children and either merges them or shifts one entry across.
 */
package app.ui;

import lib.util.BitArray;


public class BTreeIndexNode {


	/**
	 * Only the first count slots are live; slots past it may still hold old references.
	 */
	private final KeyRecord[] entries;
	/**
	 * Null for a leaf; for an internal node children[i] holds keys below entries[i], and
	 * children[count] holds keys from the last entry up.
	 */
	private final int children[];
	private int count;
	/**
	 * Page of the following leaf, set by splitLeafInto and carried over by leaf merges; unused by
	 * internal nodes.
	 */
	private int nextPage;

	public BTreeIndexNode (KeyDefinition key, int leafCapacity, boolean isLeaf, int size) {
		entries = new KeyRecord[leafCapacity];
		count = size;
		children = isLeaf ? null : new int[entries.length + 1];
	}

	public BTreeIndexNode (KeyDefinition key, int leafCapacity, int branchCapacity, StreamValueReader in, BitArray mask) {
		count = in.readShort();
		// A stored count of zero or less marks a leaf, so an empty node always reads back as a
		// leaf.
		boolean leaf = count <= 0;
		entries = new KeyRecord[leaf ? leafCapacity : branchCapacity];
		if (leaf)
			count = - count;
		for (int i = 0; i < count; i++) 
			entries[i] = new KeyRecord(key, in, leaf, mask);
		if (leaf) {
			children = null;
			nextPage = in.readLength();
		} else {
			children = new int[entries.length + 1];
			for (int i = 0; i <= count; i ++)
				children[i] = in.readLength();
		}
	}

	public void write (BinaryDataWriter out, BitArray mask) {
		boolean leaf = isLeaf();
		out.writeShort(leaf ? - count : count);
		for (int i = 0; i < count; i ++) 
			entries[i].writeTo(out, leaf, mask);
		if (leaf) 
			out.writeInt(nextPage);
		else {
			for (int i = 0; i <= count; i ++) 
				out.writeInt(children[i]);
		}
	}

	// Estimates how many entries fit in a page of the given size.
	public static int computeCapacity (KeyDefinition key, int pageSize, boolean isLeaf) {
		int columns = key.columnCount();
		// Entry size is the null-mask bytes plus each column's fixed byte size; 2 bytes of the
		// page go to the stored count.
		int entrySize = BitArray.bytesFor(columns);
		for (int i = 0; i < columns; i++)
			entrySize += key.getColumn(i).columnType().getByteSize();
		pageSize -= 2;
		if (isLeaf) {
			// next page link; leaf entries always carry the record number
			pageSize -= 4;
			entrySize += 4;
		} else {
			if (! key.isUnique())
				entrySize += 4;
			// one child pointer per entry plus the extra one
			entrySize += 4;
			pageSize -= 4;
		}
		// The quotient is doubled: with 94 bytes left and 10-byte entries, 94 / 10 = 9 and 18 is
		// returned.
		return pageSize / entrySize * 2;
	}

	public boolean isFull () {
		return count == entries.length;
	}

	public boolean isEmpty () {
		return count == 0;
	}

	public boolean isLeaf () {
    	return children == null;
    }
	

	public void insertEntry (KeyRecord e) {
		assert isLeaf();
		// For a new key, search gives -1 minus the insertion point, so i is that point; a found
		// key makes i negative and raises DuplicateKeyException. Example: entries 10, 20, 30 and
		// key 25 give search -3, so i = 2 and 30 shifts to slot 3.
		int i = -1 - search(e);
		if (i < count) {
			if (i >= 0)
				System.arraycopy(entries, i, entries, i + 1, count - i);
			else
				throw new DuplicateKeyException();
		}
		entries[i] = e;
		count ++;
	}

	public void insertChild (KeyRecord e, int pageId) {
		assert ! isLeaf();
		// The new child goes right of the new key, at i + 1; the children after it shift one slot
		// along with the entries.
		int i = -1 - search(e);
		int j = i + 1;
		if (i < count) {
			if (i >= 0) {
				System.arraycopy(entries, i, entries, j, count - i);
				System.arraycopy(children, j, children, i + 2, count - i);
			} else
				throw new DuplicateKeyException();
		}
		entries[i] = e;
		children[j] = pageId;
		count++;
	}

	/**
	 * Returns the removed entry's record number; a key not present raises KeyNotFoundException.
	 */
	public int removeEntry (KeyRecord e) {
		assert isLeaf();
		int i = search(e);
		if (i < 0)
			throw new KeyNotFoundException();
		int recNo = entries[i].getRecNo();
		count--;
		if (i < count)
			System.arraycopy(entries, i + 1, entries, i, count - i);
		return recNo;
	}

	/**
	 * Splits a full internal node while inserting insKey with right child idx; node2 receives the
	 * upper part, and the returned key leaves both nodes to go to the parent. If insKey lands
	 * before the middle, entries[load - 1] goes up; if after it, entries[load]; if exactly at it,
	 * insKey itself goes up and idx becomes node2's first child.
	 */
	public KeyRecord splitInto (BTreeIndexNode node2, KeyRecord insKey, int idx) {
		assert ! isLeaf();
		int load = count / 2;
		int i = -1 - search(insKey);
		if (i < load) {
			if (i < 0)
				throw new DuplicateKeyException();
			// Example with count 4 and load 2, insKey at slot 0: this node ends as insKey and e0,
			// e1 is returned, and node2 holds e2 and e3 with children c2 to c4.
			KeyRecord r = entries[load-1];
			node2.count = count - load;
			System.arraycopy(entries, load, node2.entries, 0, node2.count);
			System.arraycopy(children, load, node2.children, 0, node2.count + 1);
			int j = i + 1;
			int mov = load - i - 1;
			if (mov > 0) {
				System.arraycopy(entries, i, entries, j, mov);
				System.arraycopy(children, j, children, j + 1, mov);
			}
			count = load;
			entries[i] = insKey;
			children[j] = idx;
			return r;
		} else if (i > load) {
			KeyRecord r = entries[load];
			int j = load + 1;
			i -= load;
			int mov = i - 1;
			if (mov > 0)
				System.arraycopy(entries, j, node2.entries, 0, mov);
			System.arraycopy(children, j, node2.children, 0, i);
			node2.count = count - load;
			node2.entries[mov] = insKey;
			node2.children[i] = idx;
			count = load;
			mov = node2.count - i;
			if (mov > 0) {
				System.arraycopy(entries, load + i, node2.entries, i, mov);
				System.arraycopy(children, load + i + 1, node2.children, i + 1, mov);
			}
			return r;
		} else {
			assert i == load;
			KeyRecord r = insKey;
			node2.count = count - load;
			System.arraycopy(entries, load, node2.entries, 0, node2.count);
			System.arraycopy(children, load + 1, node2.children, 1, node2.count);
			count = load;
			node2.children[0] = idx;
			return r;
		}
	}

	/**
	 * Splits a full leaf while inserting insKey; the slot of insKey decides which side grows by
	 * one. With count 4: slot 1 leaves 3 and 2 entries, slot 3 leaves 2 and 3, slot 2 puts insKey
	 * first in node2. This leaf's next link becomes pageId and node2 inherits the old link;
	 * node2's first entry is returned for the parent.
	 */
	public KeyRecord splitLeafInto (int pageId, BTreeIndexNode node2, KeyRecord insKey) {
		assert isLeaf();
		int load = count / 2;
		int i = -1 - search(insKey);
		if (i < load) {
			if (i < 0)
				throw new DuplicateKeyException();
			node2.count = count - load;
			System.arraycopy(entries, load, node2.entries, 0, node2.count);
			System.arraycopy(entries, i, entries, i + 1, load - i);
			entries[i] = insKey;
			count = load + 1;
		} else if (i > load) {
			i -= load;
			int j = i + 1;
			System.arraycopy(entries, load, node2.entries, 0, i);
			System.arraycopy(entries, load + i, node2.entries, j, count - load - i);
			node2.entries[i] = insKey;
			node2.count = count - load + 1;
			count = load;
		} else {
			assert i == load;
			node2.count = count - load;
			System.arraycopy(entries, load, node2.entries, 1, node2.count);
			node2.entries[0] = insKey;
			count = load;
			node2.count ++;
		}
		node2.nextPage = nextPage;
		nextPage = pageId;
		return node2.entries[0];
	}

	/**
	 * Runs on the parent of a and b, with ip the separator between them; returns false and changes
	 * nothing when both hold at least half their capacity. When ip equals count, a and b swap
	 * roles and ip drops by one.
	 */
	public boolean rebalance (int ip, BTreeIndexNode a, BTreeIndexNode b) {
		boolean leaf = a.isLeaf();
		assert leaf == b.isLeaf();
		return leaf ? rebalanceLeaves(ip, a, b) : rebalanceInternal(ip, a, b);
    }

	private boolean rebalanceLeaves (int ip, BTreeIndexNode a, BTreeIndexNode b) {
		int min = a.entries.length / 2;
		if (a.count >= min && b.count >= min) {
			return false;
		} else if (count == ip) {
			BTreeIndexNode tmp = a; a = b; b = tmp;
			ip --;
		}
		// Merge when both fit in one node: b's entries are appended to a, b is left empty, and the
		// parent drops entry ip and child ip + 1.
		if (a.count + b.count < a.entries.length) {
			System.arraycopy(b.entries, 0, a.entries, a.count, b.count);
			a.nextPage = b.nextPage;
			a.count += b.count;
			b.count = 0;
			count--;
			if (ip < count) {
				int j = ip + 1;
				int k = ip + 2;
				int mov = count - ip;
				System.arraycopy(entries, j, entries, ip, mov);
				System.arraycopy(children, k, children, j, mov);
			}
		} else if (a.count < min) {
			a.entries[a.count] = b.entries[0];
			entries[ip] = b.entries[1];
			++ a.count;
			-- b.count;
			System.arraycopy(b.entries, 1, b.entries, 0, b.count);
		} else {
			assert b.count < min;
			-- a.count;
			System.arraycopy(b.entries, 0, b.entries, 1, b.count);
			b.entries[0] = entries[ip] = a.entries[a.count];
			++ b.count;
		}
		return true;
	}

	private boolean rebalanceInternal (int ip, BTreeIndexNode a, BTreeIndexNode b) {
		int min = entries.length / 2;
		if (a.count >= min && b.count >= min) {
			return false;
		} else if (count == ip) {
			BTreeIndexNode tmp = a; a = b; b = tmp;
			ip --;
		}
		// An internal merge pulls separator ip down between a's and b's entries, so it needs one
		// slot beyond their combined count; b's children follow a's.
		if (a.count + b.count < entries.length) {
			a.entries[a.count] = entries[ip];
			++ a.count;
			System.arraycopy(b.children, 0, a.children, a.count, b.count + 1);
			System.arraycopy(b.entries, 0, a.entries, a.count, b.count);
			a.count += b.count;
			b.count = 0;
			count--;
			if (ip < count) {
				int j = ip + 1;
				int k = ip + 2;
				int mov = count - ip;
				System.arraycopy(entries, j, entries, ip, mov);
				System.arraycopy(children, k, children, j, mov);
			}
		} else if (a.count < min) {
			a.entries[a.count] = entries[ip];
			++ a.count;
			a.children[a.count] = b.children[0];
			entries[ip] = b.entries[0];
			System.arraycopy(b.children, 1, b.children, 0, b.count);
			-- b.count;
			System.arraycopy(b.entries, 1, b.entries, 0, b.count);
		} else {
			assert b.count < min;
			System.arraycopy(b.entries, 0, b.entries, 1, b.count);
			++ b.count;
			System.arraycopy(b.children, 0, b.children, 1, b.count);
			b.children[0] = a.children[a.count];
			--a.count;
			b.entries[0] = entries[ip];
			entries[ip] = a.entries[a.count];
		}
		return true;
	}
 
	public int size () {
		return count;
	}

	public void setEntry (int index, KeyRecord key) {
		assert index < count;
		entries[index] = key;
	}

	public KeyRecord getEntry (int index) {
		assert index < count;
		return entries[index];
	}

	/**
	 * Binary search over the live entries; returns the index of an equal entry, or -1 minus the
	 * insertion point, so -1 means before the first entry.
	 */
	public int search (KeyRecord e) {
		int a = 0;
		int b = count - 1;
		while (a <= b) {
			int mid = a + b >> 1;
			int cmp = entries[mid].compareWith(e);
			if (cmp < 0)
				a = mid + 1;
			else {
				if (cmp > 0)
					b = mid - 1;
				else
					return mid;
			}
		}
		return -1 - a;
	}

	/**
	 * An equal key descends right of its entry: with entries 10 and 20 in order, key 20 gives
	 * search 1 and child 2, and key 15 gives -2 and child 1.
	 */
	public int childFor (KeyRecord e) {
		int n = search(e);
		return getChild(n >= 0 ? n + 1 : -n - 1);
	}

	public int getChild (int index) {
		assert index <= count;
		return children[index];
	}

	public void setChild (int index, int pageId) {
		assert index <= count;
		children[index] = pageId;
	}

	public int getNextPage () {
		return nextPage;
	}

	@Override
	public String toString () {
		StringBuilder sb = new StringBuilder();
		sb.append(isLeaf() ? 'L' : 'i');
		for (int i = 0; i < count; i ++) 
			sb.append("_" + entries[i]);
		sb.append('.');
		return sb.toString();
	}

}
