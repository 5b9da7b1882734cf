/*
 * Inserts, replaces, deletes and reads byte records under positive int keys in the tree held by
 * BTree, and walks the keys in order. Records sit in leaves linked by next pointers; internal
 * nodes hold separator keys and child pages. Each change descends from the root and repairs nodes
 * while the recursion unwinds, passing a split's separator and new page upward through pageId and
 * pendingSize. Mutations hold pager.writeLock, lookups hold pager.readLock, and both trim the node
 * cache when done.
 */
package app.ui;

import java.io.IOException;

public final class TreeCursor {
    /**
     * Shared tree state, such as root, freeTail, rowCount, locks and cache, is read and changed
     * directly through this reference.
     */
    final BTree pager;
    private boolean closed;

    /**
     * parentPage and slot remember the leaf and index of the last key found, which lets cachedNode
     * skip the descent. After a miss, slot holds the insertion point instead.
     */
    private int parentPage;
    private int slot;
    /**
     * The key being inserted, replaced or deleted; after a split it holds the separator to insert
     * one level up.
     */
    private int pageId;
    private byte[] pendingData;
    /**
     * Either 0 or the page of a new right sibling whose pointer writePending must still place in
     * the parent.
     */
    private int pendingSize;
    private int overflowDiff;
    /**
     * lastPage and lastIndex locate where findSlot met the deleted key as a separator. cachedValue
     * is its replacement, with 0 meaning none.
     */
    private int lastPage;
    private int cachedValue;
    private int lastIndex;

    public TreeCursor(BTree pager) {
        this.pager = pager;
    }

    /**
     * Stores the writer's bytes under a new key and returns that key. The key is one past freeTail
     * when the free list is empty; otherwise it comes from the list, with freeTail raised to cover
     * it. So freeTail stays at or above every key handed out: freeTail 41 and an empty list give
     * 42.
     */
    public int allocatePage(ByteArrayWriter tempWriter) throws IOException {
        pager.ensureWritable();
        pager.writeLock.lock();
        try {
            assert !closed;
            
            if (pager.isFreeListEmpty()) {
                ++pager.freeTail;
                pageId = pager.freeTail;
            } else {
                this.pageId = pager.allocatePage();
                if (pager.freeTail < this.pageId) {
                    pager.freeTail = this.pageId;
                }
            }
            
            // Saved now because a split overwrites pageId with a separator.
            final int allocatedPageId = this.pageId;
            assert this.pageId > 0;
            
            pendingData = tempWriter.toByteArray();
            pendingSize = 0;
            
            placeEntry(pager.rootPage, pager.rootNode);
            tempWriter.reset();
            ++pager.rowCount;
            
            return allocatedPageId;
        } finally {
            pager.writeLock.unlock();
            pager.cache.trim();
        }
    }

    /**
     * Descends by childFor to the leaf, where storeInline inserts. On the way back, each internal
     * node takes the separator and pointer of any split below it.
     */
    private void placeEntry(int nodePageNumber, BTreeNode node) {
        if (this.storeInline(nodePageNumber, node)) {
            return;
        }
        int childPageNo = node.childFor(this.pageId);
        BTreeNode child = pager.loadNode(childPageNo);
        
        this.placeEntry(childPageNo, child);
        this.writePending(nodePageNumber, node);
    }

    /**
     * Places the separator in pageId and the page in pendingSize into this internal node;
     * pendingSize 0 means nothing below split. A full node splits in turn and leaves its own
     * separator and sibling in those fields for the next level. A split root's keys go to a fresh
     * page, written by the final storeNode, and createOverflowRoot builds the new root.
     */
    private void writePending(int currentPageNo, BTreeNode current) {
        if (pendingSize == 0) {
            return;
        }

        if (current.isFull()) {
            BTreeNode rightSibling = null;
            boolean isRoot = pager.rootPage == currentPageNo;
            
            if (isRoot) {
                currentPageNo = pager.pageFile.allocate();
            }
            
            int rightSiblingBuffer = pager.pageFile.allocate();
            rightSibling = new BTreeNode(pager.pageSize, false, 0);
            int promotedKey = current.splitInternal(rightSibling, pageId, pendingSize);
            
            pageId = promotedKey;
            pendingSize = rightSiblingBuffer;
            
            pager.storeNode(rightSiblingBuffer, rightSibling);
            
            if (isRoot) {
                this.createOverflowRoot(currentPageNo);
            }
        } else {
            current.insertPointer(this.pageId, this.pendingSize);
            pendingSize = 0;
        }
        pager.storeNode(currentPageNo, current);
    }

    /**
     * Deletes the record and returns the key for reuse. pager.freePage takes the key unless it
     * equals freeTail; in that case updateLastPage lowers freeTail instead. lastPage is reset so
     * that only a separator met in this descent is rewritten.
     */
    public void freePage(int pageId) throws IOException {
        int pid = pageId;
        
        assert pid > 0;
        pager.ensureWritable();
        pager.writeLock.lock();
        
        try {
            assert !closed;
            if (pid != pager.freeTail) {
                pager.freePage(pid);
            }
            this.pageId = pid;
            lastPage = 0;
            balanceNodes(0, null, 0, pager.rootPage, pager.rootNode, 0, null);
            pager.rowCount--;
        } finally {
            pager.writeLock.unlock();
            pager.cache.trim();
        }
    }

    /**
     * Descends toward the key, passing each child together with one neighbour: the next child, or
     * the previous one when the child is the last. leftSiblingPageNo carries the child's index in
     * its parent, not a page number. At the leaf the record is removed, and on the way back every
     * level is rebalanced.
     */
    private void balanceNodes(int parentPageNo, BTreeNode parent, int leftSiblingPageNo, int currentPageNo, BTreeNode current, int rightSiblingPageNo, BTreeNode rightSibling) {
        boolean nodeUpdated = false;
        
        if (current.isLeaf()) {
            current.removeRecord(this.pageId);
            nodeUpdated = true;
            updateLastPage(current, rightSibling);
            // Remember the new first key so the separator in the parent can be replaced
            if (!current.isEmpty()) {
                cachedValue = current.getKey(0);
            } else if (rightSibling != null) {
                cachedValue = rightSibling.getKey(0);
            }
        } else {
            int insertionPoint = this.findSlot(currentPageNo, current);
            int targetIndex = (insertionPoint < current.size()) ? insertionPoint + 1 : insertionPoint - 1;
            
            int leftChildPageNo = current.getPointer(insertionPoint);
            int rightChildPageNo = current.getPointer(targetIndex);
            
            BTreeNode leftChild = pager.loadNode(leftChildPageNo);
            BTreeNode rightChild = pager.loadNode(rightChildPageNo);
            
            this.balanceNodes(currentPageNo, current, insertionPoint, leftChildPageNo, leftChild, rightChildPageNo, rightChild);
        }
        
        _balanceBranchNodes(parentPageNo, parent, leftSiblingPageNo, currentPageNo, current, rightSiblingPageNo, rightSibling, nodeUpdated);
    }

    /**
     * Rewrites the separator noted by findSlot if this parent holds it, then lets parent.rebalance
     * adjust the node and its sibling. If the parent keeps keys, all three are stored. If the root
     * loses its last key, the non-empty child's node becomes pager.rootNode and both child pages
     * are deleted, and neither node nor parent is stored here.
     */
    private void _balanceBranchNodes(int parentPageNo, BTreeNode parent, int leftSiblingPageNo, int currentPageNo, BTreeNode current, int rightSiblingPageNo, BTreeNode rightSibling, boolean nodeUpdated) {
        boolean hasParent = parent != null;
        boolean parentUpdated = false;
        
        if (hasParent) {
            parentUpdated = this.applyCachedValue(parentPageNo, parent);
            if (parent.rebalance(pager.pageSize, leftSiblingPageNo, current, rightSibling)) {
                boolean parentHasKeys = !parent.isEmpty();
                if (parentHasKeys) {
                    parentUpdated = true;
                    nodeUpdated = true;
                    pager.storeNode(rightSiblingPageNo, rightSibling);
                } else {
                    // The root lost its last key: the remaining child becomes the root
                    assert (parentPageNo == pager.rootPage);
                    parentUpdated = false;
                    nodeUpdated = false;
                    
                    if (current.isEmpty()) {
                        assert !rightSibling.isEmpty();
                        pager.rootNode = rightSibling;
                    } else {
                        assert rightSibling.isEmpty();
                        pager.rootNode = current;
                    }
                    
                    pager.deleteNode(currentPageNo);
                    pager.deleteNode(rightSiblingPageNo);
                }
            }
        }
        
        if (nodeUpdated) {
            pager.storeNode(currentPageNo, current);
        }
        if (parentUpdated) {
            pager.storeNode(parentPageNo, parent);
        }
    }

    /**
     * Applies only when the deleted key is freeTail, which makes it the largest key, sitting in
     * the last leaf. freeTail then falls to that leaf's last key, else to its sibling's last key
     * (the left neighbour), else to 0.
     */
    private void updateLastPage(BTreeNode node, BTreeNode sibling) {
        if (pager.freeTail == this.pageId) {
            if (!node.isEmpty()) {
                pager.freeTail = node.getKey(node.size() - 1);
            } else if (sibling != null) {
                pager.freeTail = sibling.getKey(sibling.size() - 1);
            } else {
                pager.freeTail = 0;
            }
        }
    }

    /**
     * Returns whether the node changed and needs storing.
     */
    private boolean applyCachedValue(int expectedPageNo, BTreeNode node) {
        boolean writeNeeded = expectedPageNo == lastPage && cachedValue != 0;
        if (writeNeeded) {
            assert node.getKey(lastIndex) == this.pageId;
            node.setKey(lastIndex, cachedValue);
        }
        return writeNeeded;
    }

    /**
     * Replaces the record of an existing key, so rowCount is unchanged. cachedValue is cleared
     * because the key stays the same and no separator is rewritten.
     */
    public void assignPage(int pageId, ByteArrayWriter tempWriter) throws IOException {
        assert pageId > 0;
        pager.ensureWritable();
        pager.writeLock.lock();
        try {
            assert !closed;
            this.pageId = pageId;
            pendingData = tempWriter.toByteArray();
            cachedValue = 0;
            lastPage = 0;
            pendingSize = 0;
            writePending(0, null, 0, pager.rootPage, pager.rootNode, 0, null);
            overflowDiff = 0;
            tempWriter.reset();
        } finally {
            pager.writeLock.unlock();
            pager.cache.trim();
        }
    }

    /**
     * Descends like balanceNodes. At the leaf, a record that shrinks, keeps its size or still fits
     * is overwritten in place: 100 bytes becoming 140 stay put unless 40 more bytes would overflow
     * the page. Otherwise the record is removed and reinserted through storeInline, which splits
     * the leaf. While unwinding, equal size stores only the leaf, growth stores the leaf and
     * places any split above, and shrinkage rebalances with the sibling.
     */
    private void writePending(int parentPageNo, BTreeNode parent, int leftSiblingPageNo, int currentPageNo, BTreeNode current, int rightSiblingPageNo, BTreeNode rightSibling) {
        boolean isLeaf = current.isLeaf();
        
        if (isLeaf) {
            int insertionPoint = current.indexOf(this.pageId);
            overflowDiff = pendingData.length - current.getRecord(insertionPoint).length;
            
            if (overflowDiff <= 0 || !current.wouldOverflow(this.pager.pageSize, overflowDiff)) {
                current.setRecord(insertionPoint, this.pendingData);
                this.pendingData = null;
            } else {
                current.removeRecord(this.pageId);
                if (!this.storeInline(currentPageNo, current)) {
                    // storeInline returns false only for internal nodes, so this cannot happen at
                    // a leaf.
                    throw new AssertionError();
                }
            }
        } else {
            int insertionPoint = this.findSlot(currentPageNo, current);
            int targetIndex = insertionPoint < current.size() ? insertionPoint + 1 : insertionPoint - 1;
            
            int leftChildPageNo = current.getPointer(insertionPoint);
            int rightChildPageNo = current.getPointer(targetIndex);
            
            BTreeNode leftChild = pager.loadNode(leftChildPageNo);
            BTreeNode rightChild = this.pager.loadNode(rightChildPageNo);
            
            this.writePending(currentPageNo, current, insertionPoint, leftChildPageNo, leftChild, rightChildPageNo, rightChild);
        }
        
        if (overflowDiff == 0) {
            if (isLeaf) {
                this.pager.storeNode(currentPageNo, current);
            }
        } else if (overflowDiff > 0) {
            if (isLeaf) {
                this.pager.storeNode(currentPageNo, current);
            } else {
                this.writePending(currentPageNo, current);
            }
        } else {
            assert overflowDiff < 0;
            _balanceBranchNodes(parentPageNo, parent, leftSiblingPageNo, currentPageNo, current, rightSiblingPageNo, rightSibling, isLeaf);
        }
    }

    // Inserts the pending record into a leaf, splitting it when full; internal nodes are left untouched
    private boolean storeInline(int nodePageNumber, BTreeNode node) {
        if (!node.isLeaf()) {
            return false;
        }
        
        // The fit test asks for room for the record plus 8 bytes. On a split, pageId takes the
        // separator from splitLeaf and pendingSize takes the new leaf's page, for the caller to
        // place. A split root leaf moves to a fresh page under a new root.
        if (node.wouldOverflow(pager.pageSize, 8 + pendingData.length)) {
            boolean isRoot = pager.rootPage == nodePageNumber;
            
            if (isRoot) {
                nodePageNumber = pager.pageFile.allocate();
            }
            
            pendingSize = pager.pageFile.allocate();
            BTreeNode newLeaf = new BTreeNode(pager.pageSize, true, 0);
            pageId = node.splitLeaf(pendingSize, newLeaf, pageId, pendingData);
            pager.storeNode(pendingSize, newLeaf);
            
            if (isRoot) {
                createOverflowRoot(nodePageNumber);
            }
        } else {
            node.insertRecord(this.pageId, pendingData);
            pendingSize = 0;
        }
        
        pendingData = null;
        pager.storeNode(nodePageNumber, node);
        return true;
    }

    /**
     * Gives the child index for pageId: the insertion point when the key is absent, or one past a
     * matching separator, so an equal key is sought in the right child. A match also records this
     * page and index for applyCachedValue. With keys 10 and 20, key 15 gives 1 and key 20 gives 2;
     * key 20 is then paired with child 1, since 2 is the last child.
     */
    private int findSlot(int currentPageNo, BTreeNode current) {
        int searchResult = current.indexOf(this.pageId);
        if (searchResult < 0) {
            return -searchResult - 1;
        }
        lastPage = currentPageNo;
        lastIndex = searchResult;
        return searchResult + 1;
    }

    /**
     * Returns the remembered leaf if it is still cached, is still a leaf and holds the key, trying
     * the remembered slot before searching. A miss there sets slot to the insertion point. A null
     * result means the caller must descend from the root.
     */
    private BTreeNode cachedNode(int pageId) {
        BTreeNode current = (BTreeNode) this.pager.cache.get(parentPage);
        
        if (current == null || !current.isLeaf()) {
            return null;
        }

        final int cachedSlot = slot;
        if (cachedSlot >= 0 && cachedSlot < current.size() && current.getKey(cachedSlot) == pageId) {
            return current;
        }
        
        final int searchResult = current.indexOf(pageId);
        if (searchResult < 0) {
            slot = -1 - searchResult;
            return null;
        }
        
        slot = searchResult;
        return current;
    }

    private boolean seekSlot(int leafPageNo, BTreeNode leaf, int pageId, ByteArrayReader reader) {
        assert leaf.isLeaf();
        
        int slotIndex = leaf.indexOf(pageId);
        if (slotIndex < 0) {
            slot = -1 - slotIndex;
            return false;
        }
        
        parentPage = leafPageNo;
        slot = slotIndex;
        byte[] record = leaf.getRecord(slotIndex);
        reader.setBuffer(record);
        return true;
    }

    private void setPosition(int nodePageNo, int slotIndex) {
        parentPage = nodePageNo;
        slot = slotIndex;
    }

    // Builds a new root holding one key that points to the moved old root and its new sibling
    private void createOverflowRoot(int newLeftChildPageNo) {
        pager.rootNode = new BTreeNode(pager.pageSize, false, 1);
        pager.rootNode.setKey(0, this.pageId);
        pager.rootNode.setPointer(0, newLeftChildPageNo);
        pager.rootNode.setPointer(1, pendingSize);
        // Clearing these tells callers that nothing is left to place above the root.
        pendingSize = 0;
        pendingData = null;
    }

    /**
     * Returns false when the key is absent; reads from the remembered leaf skip the descent.
     */
    public boolean readValue(int pageId, ByteArrayReader reader) {
        assert pageId > 0;
        pager.readLock.lock();
        
        try {
            assert !closed;
            BTreeNode node = cachedNode(pageId);
            if (node != null) {
                byte[] record = node.getRecord(slot);
                reader.setBuffer(record);
                return true;
            }
            
            node = pager.rootNode;
            int nodePageNo = pager.rootPage;
            
            while (!node.isLeaf()) {
                nodePageNo = node.childFor(pageId);
                node = pager.loadNode(nodePageNo);
            }
            
            return seekSlot(nodePageNo, node, pageId, reader);
        } finally {
            pager.readLock.unlock();
            pager.cache.trim();
        }
    }

    /**
     * Returns the smallest key, or 0 when the tree is empty, and remembers its position for
     * nextKey.
     */
    public int firstKey() {
        pager.readLock.lock();
        
        try {
            assert !closed;
            
            BTreeNode node = pager.rootNode;
            int nodePageNo = pager.rootPage;
            
            while (!node.isLeaf()) {
                nodePageNo = node.getPointer(0);
                node = pager.loadNode(nodePageNo);
            }
            
            if (node.isEmpty()) {
                return 0;
            }
            
            setPosition(nodePageNo, 0);
            return node.getKey(0);
        } finally {
            pager.readLock.unlock();
            pager.cache.trim();
        }
    }

    /**
     * Returns the smallest key above currentKey, or 0 past the last key. From a remembered
     * position it steps one slot, or to the next leaf's first key. Otherwise it searches for
     * currentKey + 1, which works even if currentKey was deleted. With keys 3, 5 and 9 and
     * currentKey 5 not remembered, it searches 6, gets insertion point 2 and returns 9.
     */
    public int nextKey(int currentKey) {
        pager.readLock.lock();
        try {
            assert !closed;
            BTreeNode node = cachedNode(currentKey);
            
            if (node != null) {
                ++slot;
                if (slot < node.size()) {
                    return node.getKey(slot);
                }
                
                int nextPageNo = node.getNext();
                if (nextPageNo == 0) {
                    return 0;
                }
                
                setPosition(nextPageNo, 0);
                BTreeNode nextNode = pager.loadNode(nextPageNo);
                return nextNode.getKey(0);
            }
            
            int nextKey = currentKey + 1;
            node = pager.rootNode;
            int nodePageNo = pager.rootPage;
            
            while (!node.isLeaf()) {
                nodePageNo = node.childFor(nextKey);
                node = pager.loadNode(nodePageNo);
            }
            
            if (node.isEmpty()) {
                return 0;
            }
            
            final int searchResult = node.indexOf(nextKey);
            int slotIndex = searchResult;
            
            if (slotIndex < 0) {
                slotIndex = -1 - slotIndex;
                if (slotIndex >= node.size()) {
                    int nextPageNo = node.getNext();
                    if (nextPageNo == 0) {
                        return 0;
                    }
                    setPosition(nextPageNo, 0);
                    return pager.loadNode(nextPageNo).getKey(0);
                }
            }
            
            setPosition(nodePageNo, slotIndex);
            return node.getKey(slotIndex);
        } finally {
            pager.readLock.unlock();
            pager.cache.trim();
        }
    }

    public int size() {
        final int result;
        pager.readLock.lock();
        try {
            result = this.pager.rowCount;
        } finally {
            pager.readLock.unlock();
        }
        return result;
    }

    public boolean isAtEnd() {
        return pager.pageFile.isWritable();
    }
    
    /**
     * Only the first call releases access; later operations fail the !closed assertions when
     * assertions are enabled.
     */
    public void close() throws IOException {
        if (!closed) {
            closed = true;
            pager.releaseAccess();
        }
    }
    
}
