/*
 * Walks and edits a paged B-tree owned by a BTreeIndex whose entries live in leaves linked by
 * next-page ids. Insert and delete descend recursively from the root, then split full nodes or
 * rebalance neighbours on the way back up. Lookups and ordered scans descend to a leaf and then
 * step along it or across the next-page link. Mutations hold the tree's write lock and reads its
 * read lock, and most public calls trim the node cache after unlocking. The cursor remembers the
 * leaf and position it last returned, so a following call for that same key can skip the descent.
 */
package app.ui;

import java.io.IOException;

public final class BTreeCursor {
   /**
    * Set from BTreeIndex's assertion status, not this class's, so the closed-cursor and invariant
    * checks below run only when assertions are enabled for BTreeIndex.
    */
   private static final boolean assertionsOff;
   final BTreeIndex tree;
   private boolean closed;
   /**
    * Leaf page id and entry position of the last entry located; cachedNode tries these first to
    * avoid a descent from the root.
    */
   private int nodeId;
   private int position;
   /**
    * Key being inserted or deleted; during insert each split replaces it with the separator that
    * the level above must insert.
    */
   private KeyRecord currentKey;
   /**
    * Zero means the child below needs nothing more; otherwise it is the page id of a new right
    * sibling from a split, to be linked into the parent beside currentKey.
    */
   private int slot;
   /**
    * During delete, the id of the internal node whose separator equals the deleted key, with index
    * holding that separator's position; findIndex sets both and applyPending uses them.
    */
   private int level;
   private int index;
   /**
    * Replacement separator after a delete, taken from the leaf's first remaining entry or, if the
    * leaf emptied, its sibling's.
    */
   private KeyRecord pendingValue;
   /**
    * Value returned by removeEntry for the current delete, passed back to the caller of delete.
    */
   private int result;

   public BTreeCursor(BTreeIndex tree) {
      this.tree = tree;
   }

   public void insert(KeyRecord key) throws IOException {
      this.tree.ensureWritable();
      this.tree.writeLock.lock();

      try {
         if(!assertionsOff && this.closed) {
            throw new AssertionError();
         }

         this.currentKey = key.isHashed()?key:new KeyRecord(key);
         // Record number zero is rejected because count and seek return zero to mean not found.
         if(!assertionsOff && this.currentKey.getRecNo() == 0) {
            throw new AssertionError();
         }

         this.slot = 0;
         this.insertInto(this.tree.rootId, this.tree.rootNode);
         // freePage serves as the entry counter: insert adds one, delete subtracts one and size()
         // reports it.
         ++this.tree.freePage;
      } finally {
         // The lock is released and the cache trimmed even when the insert throws.
         this.tree.writeLock.unlock();
         this.tree.cache.trim();
      }

   }

   /**
    * Leaves are handled by tryInsertLeaf; otherwise the call descends to the child picked by
    * childFor, and if that child split (slot nonzero) it inserts the separator here or splits this
    * node in turn.
    */
   private void insertInto(int id, BTreeIndexNode node) {
      if(!this.tryInsertLeaf(id, node)) {
         int pos = node.childFor(this.currentKey);
         this.insertInto(pos, this.tree.getNode(pos));
         if(this.slot != 0) {
            if(node.isFull()) {
               // A full root keeps its page id: its contents move to a freshly allocated page and
               // makeRoot builds a new root over the two halves.
               boolean sibling = this.tree.rootId == id;
               if(sibling) {
                  id = this.tree.session.allocate();
               }

               int newId = this.tree.session.allocate();
               BTreeIndexNode sibling1 = new BTreeIndexNode(this.tree.layout, this.tree.internalCapacity, false, 0);
               // splitInto fills sibling1 from this node plus the pending separator and child, and
               // returns the separator to push up; slot then names the new sibling for the level
               // above.
               this.currentKey = node.splitInto(sibling1, this.currentKey, this.slot);
               this.slot = newId;
               this.tree.putNode(newId, sibling1);
               if(sibling) {
                  this.makeRoot(id);
               }
            } else {
               // There is room, so the separator and right child go here and propagation stops.
               node.insertChild(this.currentKey, this.slot);
               this.slot = 0;
            }

            // After a root split id is the fresh page, so the old root's contents are written
            // there.
            this.tree.putNode(id, node);
         }
      }
   }

   /**
    * Returns false for internal nodes so insertInto keeps descending; for a leaf it inserts or
    * splits and returns true.
    */
   private boolean tryInsertLeaf(int id, BTreeIndexNode node) {
      if(!node.isLeaf()) {
         return false;
      } else {
         if(node.isFull()) {
            boolean sibling = this.tree.rootId == id;
            if(sibling) {
               id = this.tree.session.allocate();
            }

            this.slot = this.tree.session.allocate();
            BTreeIndexNode sibling1 = new BTreeIndexNode(this.tree.layout, this.tree.leafCapacity, true, 0);
            // The new leaf's id is allocated before the split because splitLeafInto takes it along
            // with the sibling; the returned separator goes up.
            this.currentKey = node.splitLeafInto(this.slot, sibling1, this.currentKey);
            this.tree.putNode(this.slot, sibling1);
            if(sibling) {
               this.makeRoot(id);
            }
         } else {
            node.insertEntry(this.currentKey);
            this.slot = 0;
         }

         this.tree.putNode(id, node);
         return true;
      }
   }

   /**
    * Builds an in-memory internal root with one separator whose left child is childId and right
    * child is slot, then clears slot. Example: a root split into pages 7 and 8 yields root entry
    * currentKey with children 7 and 8.
    */
   private void makeRoot(int childId) {
      this.tree.rootNode = new BTreeIndexNode(this.tree.layout, this.tree.internalCapacity, false, 1);
      this.tree.rootNode.setEntry(0, this.currentKey);
      this.tree.rootNode.setChild(0, childId);
      this.tree.rootNode.setChild(1, this.slot);
      this.slot = 0;
   }

   public int delete(KeyRecord key) throws IOException {
      this.tree.ensureWritable();
      this.tree.writeLock.lock();

      try {
         if(!assertionsOff && this.closed) {
            throw new AssertionError();
         }

         this.currentKey = key;
         this.result = 0;
         this.level = 0;
         // The root has no parent or sibling, so nulls and zero ids are passed.
         this.rebalance(0, null, 0, this.tree.rootId, this.tree.rootNode, 0, null);
         --this.tree.freePage;
         return this.result;
      } finally {
         this.tree.writeLock.unlock();
         this.tree.cache.trim();
      }
   }

   /**
    * Descends to the leaf holding the key and removes it; on the way back up each parent
    * rebalances the child against a neighbour, a separator equal to the deleted key is replaced,
    * and only changed pages are written.
    */
   private void rebalance(int parentId, BTreeIndexNode parent, int childPos, int id, BTreeIndexNode node, int siblingId, BTreeIndexNode sibling) {
      boolean writeNode = false;
      if(node.isLeaf()) {
         this.result = node.removeEntry(this.currentKey);
         writeNode = true;
         if(!node.isEmpty()) {
            this.pendingValue = node.getEntry(0);
         } else if(sibling != null) {
            this.pendingValue = sibling.getEntry(0);
         }
      } else {
         int pos = this.findIndex(id, node);
         // Pairs the child with its right neighbour, or the left one when it is the last child.
         // Example: with size 3, pos 3 pairs with 2 and pos 1 pairs with 2.
         int otherId = pos < node.size()?pos + 1:pos - 1;
         int childId = node.getChild(pos);
         int otherChild = node.getChild(otherId);
         this.rebalance(id, node, pos, childId, this.tree.getNode(childId), otherChild, this.tree.getNode(otherChild));
      }

      boolean writeParent = false;
      if(parent != null) {
         writeParent = this.applyPending(parentId, parent);
         // If the parent changed and became empty, which only the root may, the non-empty child
         // becomes the in-memory root and both child pages are deleted; otherwise child, sibling
         // and parent are all written.
         if(parent.rebalance(childPos, node, sibling)) {
            if(parent.isEmpty()) {
               if(!assertionsOff && parentId != this.tree.rootId) {
                  throw new AssertionError();
               }

               writeNode = false;
               writeParent = false;
               if(node.isEmpty()) {
                  if(!assertionsOff && sibling.isEmpty()) {
                     throw new AssertionError();
                  }

                  this.tree.rootNode = sibling;
               } else {
                  if(!assertionsOff && !sibling.isEmpty()) {
                     throw new AssertionError();
                  }

                  this.tree.rootNode = node;
               }

               this.tree.deleteNode(id);
               this.tree.deleteNode(siblingId);
            } else {
               writeNode = true;
               writeParent = true;
               this.tree.putNode(siblingId, sibling);
            }
         }
      }

      if(writeNode) {
         this.tree.putNode(id, node);
      }

      if(writeParent) {
         this.tree.putNode(parentId, parent);
      }

   }

   /**
    * Replaces the separator recorded by findIndex with pendingValue when this parent is the node
    * where the key was found; the assertion checks it still equals the deleted key.
    */
   private boolean applyPending(int parentId, BTreeIndexNode parent) {
      boolean applies = parentId == this.level && this.pendingValue != null;
      if(applies) {
         if(!assertionsOff && !parent.getEntry(this.index).equals(this.currentKey)) {
            throw new AssertionError();
         }

         parent.setEntry(this.index, this.pendingValue);
      }

      return applies;
   }

   /**
    * A miss returns the insertion point as the child position; a hit records the node id (passed
    * as lvl) and separator index, then descends right of it. Example: search returning -3 gives
    * child 2; a hit at 1 gives child 2.
    */
   private int findIndex(int lvl, BTreeIndexNode node) {
      int c = node.search(this.currentKey);
      if(c < 0) {
         return -c - 1;
      } else {
         this.level = lvl;
         this.index = c;
         return c + 1;
      }
   }

   /**
    * Returns the remembered leaf when its stored position still holds key or a search of it finds
    * key, updating position; on a miss it stores the insertion point and returns null so the
    * caller descends. Example: search returning -3 sets position 2.
    */
   private BTreeIndexNode cachedNode(KeyRecord key) {
      BTreeIndexNode n = (BTreeIndexNode)this.tree.cache.get(this.nodeId);
      if(n != null && n.isLeaf()) {
         if(this.position >= 0 && this.position < n.size() && n.getEntry(this.position).equals(key)) {
            return n;
         } else {
            int c = n.search(key);
            if(c < 0) {
               this.position = -1 - c;
               return null;
            } else {
               this.position = c;
               return n;
            }
         }
      } else {
         return null;
      }
   }

   /**
    * Records the leaf id and the match or insertion position, then returns the entry's record
    * number, or 0 when key is absent.
    */
   private int seek(int id, BTreeIndexNode node, KeyRecord key) {
      if(!assertionsOff && !node.isLeaf()) {
         throw new AssertionError();
      } else {
         this.nodeId = id;
         int c = node.search(key);
         if(c < 0) {
            this.position = -1 - c;
            return 0;
         } else {
            this.position = c;
            return node.getEntry(c).getRecNo();
         }
      }
   }

   private void setPosition(int id, int pos) {
      this.nodeId = id;
      this.position = pos;
   }

   public int count(KeyRecord key) {
      this.tree.readLock.lock();

      try {
         if(!assertionsOff && this.closed) {
            throw new AssertionError();
         }

         BTreeIndexNode n = this.cachedNode(key);
         if(n != null) {
            return n.getEntry(this.position).getRecNo();
         }

         BTreeIndexNode node = this.tree.rootNode;

         int id;
         // Descends by childFor to a leaf, keeping the id of the node last read.
         for(id = this.tree.rootId; !node.isLeaf(); node = this.tree.getNode(id)) {
            id = node.childFor(key);
         }

         return this.seek(id, node, key);
      } finally {
         this.tree.readLock.unlock();
         this.tree.cache.trim();
      }
   }

   /**
    * A hit moves the cursor to the entry; a miss returns null.
    */
   public KeyRecord getExact(KeyRecord key) {
      this.tree.readLock.lock();

      try {
         if(!assertionsOff && this.closed) {
            throw new AssertionError();
         }

         BTreeIndexNode n = this.cachedNode(key);
         if(n != null) {
            return n.getEntry(this.position);
         }

         BTreeIndexNode node = this.tree.rootNode;

         int id;
         for(id = this.tree.rootId; !node.isLeaf(); node = this.tree.getNode(id)) {
            id = node.childFor(key);
         }

         int c = node.search(key);
         if(c < 0) {
            return null;
         }

         this.setPosition(id, c);
         return node.getEntry(c);
      } finally {
         this.tree.readLock.unlock();
         this.tree.cache.trim();
      }
   }

   public KeyRecord findNeighbor(KeyRecord key, boolean inclusive) {
      this.tree.readLock.lock();

      try {
         return this.findNeighborInternal(key, inclusive);
      } finally {
         this.tree.readLock.unlock();
         this.tree.cache.trim();
      }
   }

   /**
    * Returns key's own entry if stored; otherwise, with inclusive set, the smallest entry above
    * key, and without it the largest entry below key.
    */
   private KeyRecord findNeighborInternal(KeyRecord key, boolean inclusive) {
      if(!assertionsOff && this.closed) {
         throw new AssertionError();
      } else {
         BTreeIndexNode n = this.cachedNode(key);
         if(n != null) {
            return n.getEntry(this.position);
         } else {
            BTreeIndexNode node = this.tree.rootNode;

            int id;
            for(id = this.tree.rootId; !node.isLeaf(); node = this.tree.getNode(id)) {
               id = node.childFor(key);
            }

            if(node.isEmpty()) {
               return null;
            } else {
               int size = node.size();
               int found = node.search(key);
               if(found >= 0) {
                  this.setPosition(id, found);
                  return node.getEntry(found);
               } else {
                  int insertPos = -1 - found;
                  // c is the first entry above key, or the leaf's last entry when key sorts after
                  // all of them. Example with leaf 10,20,30: key 25 gives c 30 and cmp < 0; key 35
                  // gives c 30 and cmp > 0.
                  KeyRecord c = insertPos < size?node.getEntry(insertPos):node.getEntry(size - 1);
                  int cmp = key.compareWith(c);
                  if(!assertionsOff && insertPos >= size && cmp <= 0) {
                     throw new AssertionError();
                  } else {
                     if(cmp < 0) {
                        if(!inclusive) {
                           c = this.previousFrom(c);
                        }
                     } else {
                        if(!assertionsOff && cmp <= 0) {
                           throw new AssertionError();
                        }

                        if(inclusive) {
                           c = this.nextFrom(c);
                        }
                     }

                     return c;
                  }
               }
            }
         }
      }
   }

   public KeyRecord first() {
      this.tree.readLock.lock();

      try {
         if(!assertionsOff && this.closed) {
            throw new AssertionError();
         }

         BTreeIndexNode node = this.tree.rootNode;

         int id;
         for(id = this.tree.rootId; !node.isLeaf(); node = this.tree.getNode(id)) {
            id = node.getChild(0);
         }

         if(node.isEmpty()) {
            return null;
         }

         this.setPosition(id, 0);
         return node.getEntry(0);
      } finally {
         this.tree.readLock.unlock();
         this.tree.cache.trim();
      }
   }

   public KeyRecord next(KeyRecord key) {
      this.tree.readLock.lock();

      try {
         return this.nextFrom(key);
      } finally {
         this.tree.readLock.unlock();
         this.tree.cache.trim();
      }
   }

   /**
    * Returns the entry after key, crossing to the next leaf through its next-page id, where 0 ends
    * the scan.
    */
   private KeyRecord nextFrom(KeyRecord key) {
      if(!assertionsOff && this.closed) {
         throw new AssertionError();
      } else {
         BTreeIndexNode n = this.cachedNode(key);
         if(n != null) {
            // The cached leaf holds key at position, so the successor is one step on.
            ++this.position;
            if(this.position < n.size()) {
               return n.getEntry(this.position);
            } else {
               int nextId = n.getNextPage();
               if(nextId != 0) {
                  this.setPosition(nextId, 0);
                  return this.tree.getNode(nextId).getEntry(0);
               } else {
                  return null;
               }
            }
         } else {
            BTreeIndexNode node = this.tree.rootNode;

            int id;
            for(id = this.tree.rootId; !node.isLeaf(); node = this.tree.getNode(id)) {
               id = node.childFor(key);
            }

            if(node.isEmpty()) {
               return null;
            } else {
               int size = node.size();
               int pos = node.search(key);
               if(pos < 0) {
                  pos = -1 - pos;
               }

               // Example with leaf 10,20,30: key 25 returns 30; key 20 matches at 1 and steps to
               // 30; key 30 or 35 runs off the end and moves to the next leaf's first entry.
               if(pos < size && key.compareWith(node.getEntry(pos)) < 0) {
                  this.setPosition(id, pos);
                  return node.getEntry(pos);
               } else if(pos + 1 < size) {
                  ++pos;
                  this.setPosition(id, pos);
                  return node.getEntry(pos);
               } else {
                  int nextId = node.getNextPage();
                  if(nextId != 0) {
                     this.setPosition(nextId, 0);
                     return this.tree.getNode(nextId).getEntry(0);
                  } else {
                     return null;
                  }
               }
            }
         }
      }
   }

   public KeyRecord last() {
      this.tree.readLock.lock();

      try {
         if(!assertionsOff && this.closed) {
            throw new AssertionError();
         }

         BTreeIndexNode node = this.tree.rootNode;

         int id;
         for(id = this.tree.rootId; !node.isLeaf(); node = this.tree.getNode(id)) {
            // Internal nodes hold size()+1 children, so getChild(size()) is the rightmost.
            id = node.getChild(node.size());
         }

         if(node.isEmpty()) {
            return null;
         }

         this.setPosition(id, node.size() - 1);
         return node.getEntry(this.position);
      } finally {
         this.tree.readLock.unlock();
         this.tree.cache.trim();
      }
   }

   public KeyRecord previous(KeyRecord key) {
      this.tree.readLock.lock();

      try {
         return this.previousFrom(key);
      } finally {
         this.tree.readLock.unlock();
         this.tree.cache.trim();
      }
   }

   private KeyRecord previousFrom(KeyRecord key) {
      if(!assertionsOff && this.closed) {
         throw new AssertionError();
      } else {
         BTreeIndexNode n = this.cachedNode(key);
         // At position 0 the cached leaf has no earlier entry, so that case takes the full
         // descent.
         if(n != null && this.position > 0) {
            --this.position;
            return n.getEntry(this.position);
         } else {
            n = this.tree.rootNode;

            int id;
            for(id = this.tree.rootId; !n.isLeaf(); n = this.tree.getNode(id)) {
               int found = n.search(key);
               // An exact separator match follows the left child at that index, reaching the leaf
               // with entries below key.
               id = n.getChild(found >= 0?found:-found - 1);
            }

            if(n.isEmpty()) {
               return null;
            } else {
               int pos = n.search(key);
               // Example with leaf 10,20,30: key 35 clamps to 30 and returns it; key 20 steps back
               // to 10; key 5 returns null.
               if(pos < 0) {
                  pos = -1 - pos;
                  if(pos == n.size()) {
                     --pos;
                  }
               }

               if(key.compareWith(n.getEntry(pos)) > 0) {
                  this.setPosition(id, pos);
                  return n.getEntry(pos);
               } else if(pos > 0) {
                  --pos;
                  this.setPosition(id, pos);
                  return n.getEntry(pos);
               } else {
                  return null;
               }
            }
         }
      }
   }

   /**
    * Unlike the other reads this does not trim the cache.
    */
   public int size() {
      this.tree.readLock.lock();

      try {
         return this.tree.freePage;
      } finally {
         this.tree.readLock.unlock();
      }
   }

   public KeyDefinition getDefinition() {
      return this.tree.layout;
   }

   /**
    * Releases the tree only on the first call; later calls do nothing.
    */
   public void close() throws IOException {
      if(!this.closed) {
         this.closed = true;
         this.tree.release();
      }

   }

   public boolean isClosed() {
      return this.closed;
   }

   static {
      assertionsOff = !BTreeIndex.class.desiredAssertionStatus();
   }
}
