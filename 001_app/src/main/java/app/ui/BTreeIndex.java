/*
 * Keeps a B-tree on the pages of a PageFile. A header page stores the allocated page count, the
 * root page and a free page number. The root node stays in memory in rootNode, while other nodes
 * are loaded on demand into an ItemCache and written back on eviction, on tryFlush, or when the
 * last cursor is released. The page session is open only while cursors exist or a maintenance call
 * runs: openCursor opens it for the first cursor and release closes it after writing back the
 * cache and the root. One read/write lock pair guards these transitions.
 */
package app.ui;

import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import lib.util.BitArray;


public final class BTreeIndex {
	
	final KeyDefinition layout;

	final int leafCapacity;
	final int internalCapacity;

	/**
	 * Reusable null-column mask with one bit per key column, shared by every node read and write
	 * and overwritten by each of them.
	 */
	private final BitArray scratch;

	private PageFile storage;
	/**
	 * Open page session, or null while the structure is closed; loadNode, writeNode, deleteNode
	 * and the header methods dereference it, so they need it open.
	 */
	PageData session;
	private final int pageId;
	final int rootId;
	/**
	 * Third int of the header; clear and truncate reset it to 0.
	 */
	int freePage;
	/**
	 * Cursors handed out by openCursor and not yet passed to release; the session stays open while
	 * this is above zero.
	 */
	private int openCount;
	
	BTreeIndexNode rootNode;
	final ItemCache cache;
 
	final Lock readLock;
	final Lock writeLock;
	/**
	 * Set by ensureWritable; while true, flushRoot rewrites the header and the root page.
	 */
	private boolean dirty; 			
	private final boolean readOnly;
	private String operation;
	private int clearCount;
	private long lastReport;


	
	public BTreeIndex (final PageFile storage, NodeQueue queue, final KeyDefinition kpAuto, final int rootId, final boolean readOnly) throws IOException {
		ReadWriteLock lock = new ReentrantReadWriteLock();
		readLock = lock.readLock();
		writeLock = lock.writeLock();
		layout = kpAuto;
		this.storage = storage;
		this.readOnly = readOnly;

		session = storage.openStructure(rootId, readOnly);
		cache = createCache( queue );
		scratch = new BitArray(layout.columnCount());
			
		// Node capacities depend on the usable page size, so they can only be computed once the
		// session reports it.
		final int pageSize = session.getDataSize();
		leafCapacity = BTreeIndexNode.computeCapacity(kpAuto, pageSize, true);
		internalCapacity = BTreeIndexNode.computeCapacity(kpAuto, pageSize, false);

		try {
			// A rootId of 0 builds a new structure whose header page is the structure id; any
			// other value names an existing header page, from which the actual root page is read.
			if (rootId == 0) {
				pageId = session.getStructureId();
				this.rootId = createRoot();
			} else { 
				this.pageId = rootId;
				this.rootId = loadRoot();
			}
		} finally {
			// The session is closed right after setup, even on failure; openCursor or a
			// maintenance call reopens it.
			session.flush();
			session = null;
		}
	}

	public int getPageId () {
		return pageId;
	}

	public ItemCache getCache () {
		return cache;
	}

	private ItemCache createCache ( NodeQueue owner ) {
		if ( owner == null )
			return null;
		ItemCache cache = owner.newCursor();
		// Evicted nodes are written back through this listener, which takes this index's write
		// lock.
		cache.setListener( new CacheFlushListener(this, cache) );
		return cache;
	}
	

	private int createRoot () {
		int rootId = session.allocate();
		writeHeader(rootId);
		rootNode = new BTreeIndexNode(layout, leafCapacity, true, 0);
		writeNode(rootId, rootNode);
		return rootId;
	}

	/**
	 * Header layout is three ints in this order: allocated page count, root page, free page;
	 * loadRoot reads them back in the same order.
	 */
	private void writeHeader (int rootId) {
		assert pageId > 0;
		PageDataOutputStream out = session.openWriter(pageId);
		out.writeInt(session.getAllocatedPages());
		out.writeInt(rootId); 
		out.writeInt(freePage);
		out.close();
	}
	
	private void flushRoot () {
		if (dirty) {
			writeHeader(rootId);
			writeNode(rootId, rootNode);
			dirty = false;
		}
	}

	private int loadRoot () { 
		assert pageId > 0;
		PageDataInputStream in = session.openReader(pageId);
		session.setAllocatedPages(in.readInt());
		int rootId = in.readInt();
		freePage = in.readInt();
		in.close();
		rootNode = loadNode(rootId);	
		return rootId;
	}

	/**
	 * Sets dirty once, after checking that the session can write; a read-only session raises
	 * IOException and leaves dirty false.
	 */
	final void ensureWritable () throws IOException {
		if ( ! dirty ) 
			if ( session.isWritable() )
				dirty = true;
			else
				throw new IOException("Read Only Database");
	}

	final void release() throws IOException {
		writeLock.lock();
		try {
			assert openCount > 0;
			// Only the release that brings the count to zero goes on to write back nodes.
			if(-- openCount > 0)
				return;
		} finally {
			writeLock.unlock();
		}
		// last user gone: write back cached nodes one at a time, letting other threads in between
		for (;;) {
			writeLock.lock();
			try {
				// A cursor opened while the lock was free cancels the write-back; that cursor's
				// own release resumes it.
				if ( openCount > 0 )
					return;
				assert openCount == 0;
				if ( flushOne() ) {
					cache.clear();
					session.flush();
					session = null;
					return;
				}
			} finally {
				writeLock.unlock();
			}
		}
	}

	/**
	 * Writes back one node the cache yields and returns false so the caller repeats; once the
	 * cache yields none, writes the root if dirty and returns true.
	 */
	private boolean flushOne () {
		CacheItem item;
		if ( (item = cache.nextItem()) != null ) {
			writeNode(item.getKey(), (BTreeIndexNode) item.getValue() );
			return false;
		} else {
			flushRoot();
			return true;
		}
	}

	public boolean tryFlush () {
		writeLock.lock();
		try {
			return flushOne();
		} finally {
			writeLock.unlock();
		}
	}

    /**
     * Reads a node without adding it to the cache, so freeNodes does not fill the cache with pages
     * it is about to free.
     */
    private BTreeIndexNode getNodeCached (int pageId) {
		BTreeIndexNode node;
		assert pageId != rootId;
		if ( (node = (BTreeIndexNode) cache.peek(pageId)) == null ) {
			node = loadNode(pageId);
	    }
		return node;
	}

	/**
	 * Returns the cached node or loads and caches it; the root is never fetched here because it
	 * lives in rootNode.
	 */
	synchronized BTreeIndexNode getNode (int pageId) {
		BTreeIndexNode node;
		assert pageId != rootId;
		if ( (node = (BTreeIndexNode) cache.get(pageId)) == null ) {
			node = loadNode(pageId);
			cache.put(pageId, node);	
		}
		return node;
	}

	private BTreeIndexNode loadNode (int pageId) {
		StreamValueReader in = session.openTypedReader(pageId);
		BTreeIndexNode node = new BTreeIndexNode(layout, leafCapacity, internalCapacity, in, scratch);
		in.close();
		return node;
	}
	
	/**
	 * The root page is skipped since rootNode holds it; an emptied node loses its page, and any
	 * other node is cached flagged for later write-back.
	 */
	final void putNode (int pageId, BTreeIndexNode node) {
		if ( pageId != rootId ) {
			if ( node.isEmpty() ) 
				deleteNode(pageId);
			else
				cache.putFlagged(pageId, node);
		}
	}

	final void writeNode (int pageId, BTreeIndexNode node) {
		BinaryDataWriter wro = session.openTypedWriter(pageId);
		node.write(wro, scratch);
		wro.close();
	}

	final void deleteNode (int pageId) {
		cache.remove(pageId);
		session.freeChain(pageId);
	}

	/**
	 * Walks children 0 through size, freeing each subtree depth first and then the child page
	 * itself; the page of the node passed in is not freed.
	 */
	private void freeNodes(BTreeIndexNode nodo) {
		if ( nodo.isLeaf() )
			return;
		int nChilds = nodo.size();
		for (int i = 0; i <= nChilds; ++ i ) {
			int pageId = nodo.getChild(i);
			freeNodes( getNodeCached(pageId) );
			deleteNode(pageId);
			reportClearProgress();
		}
	}

	private void reportClearProgress () {
		++ clearCount;
		// Prints only when more than a second has passed since the last print or since
		// startOperation.
		if ( System.currentTimeMillis() - lastReport > 1000L) {
			lastReport = System.currentTimeMillis();
			System.out.println("  Clear " + operation + "... " + clearCount );
		}
	}
	
	private void startOperation (String operation) {
		this.operation = operation;
		clearCount = 0;
		lastReport = System.currentTimeMillis();
		freeNodes( rootNode );
	}

	public void clear(String operation) throws IOException {
		writeLock.lock();
		try {
			// Without open cursors or a live session, one is opened just for this call and closed at the end.
			boolean opened = openCount == 0 && session == null;
			if ( opened )
				renewStorage();
			ensureWritable( );
			startOperation (operation);
			rootNode = new BTreeIndexNode(layout, leafCapacity, true, 0);
			freePage = 0;
			if ( opened ) {
				// When the session was opened here, no release follows, so the new empty root is
				// written now.
				flushRoot();
				session.flush();
				session = null;
			}
		} finally {
			writeLock.unlock();
		}
	}

	/**
	 * Drops every page through session.reset and clears the cache, without walking the tree as
	 * clear does.
	 */
	public void truncate() throws IOException {
		writeLock.lock();
		try {
			if ( openCount == 0)
				renewStorage();
			ensureWritable( );
			freePage = 0;
			rootNode = new BTreeIndexNode(layout, leafCapacity, true, 0);
			cache.clear();
			session.reset();
			if ( openCount == 0) {
				session.flush();
				session = null;
			}
		} finally {
			writeLock.unlock();
		}
	}
 
	public void destroy (String operation) throws IOException {
		writeLock.lock();
		try {
			if ( openCount != 0 )
				throw new IOException("No se puede destruir el índice porque tiene accesos.");
			boolean opened = session == null;
			if ( opened )
				renewStorage();
			ensureWritable( );
			startOperation (operation);
			// All nodes below the root are freed first, then the root and header chains; storage
			// is dropped so this object cannot reopen a session.
			session.freeChain(rootId);
			session.freeChain(pageId);
			session.flush();
			dirty = false;
			if ( opened )
				session = null;
			storage = null;
		} finally {
			writeLock.unlock();
		}
	}
	
	private void renewStorage () {
		assert session == null;
		assert pageId > 0;
		session = storage.openStructure(pageId, readOnly);
	}

	/**
	 * The first cursor reopens the session unless a maintenance call already holds it.
	 */
	public BTreeCursor openCursor () {
		writeLock.lock();
		try {
			if ( openCount == 0 && session == null)
				renewStorage();
			++ openCount;
			return new BTreeCursor(this);
		} finally {
			writeLock.unlock();
		}
	}
}
