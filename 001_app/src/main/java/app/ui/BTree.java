/*
 * Maintains a B-tree stored in pages of a PageFile, with a header page recording the allocated
 * page count, root page, rowCount, freeTail and free-list position. The root node lives in
 * rootNode, while other nodes go through the ItemCache, and pages freed by the tree are kept in a
 * chain of free-list pages. The pageFile session is open between the first acquire and the last
 * releaseAccess, or briefly inside the constructor, destroy, clear and reset. The last
 * releaseAccess writes cached nodes one per lock hold, then the header and root, before closing.
 * accessCount changes only under writeLock.
 */
package app.ui;

import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class BTree {
  /**
   * Source of page sessions; openSession reopens the structure at headerPage from it, and destroy
   * sets it to null.
   */
  private PageFile storage;

  /**
   * Open session on the tree's pages, non-null only while a session is open; every page read and
   * write goes through it.
   */
  PageData pageFile;

  /**
   * Page holding the six header ints, taken from the structure id when the tree is opened.
   */
  private final int headerPage;

  /**
   * Page of the root node; the root is never cached, so the page-based node lookups assert they
   * are not given it.
   */
  final int rootPage;

  // Tamaño de la unidad de bloque, determina el número máximo de
  // claves que puede contener un nodo antes de dividirse.
  final int pageSize;

  /**
   * rowCount and freeTail are only stored in the header, read back and zeroed by this class.
   */
  int rowCount;

  int freeTail;

  /**
   * Number of cursors handed out by acquire and not yet released.
   */
  private int accessCount;

  /**
   * In-memory root, written to rootPage by flushDirty when dirty is set.
   */
  BTreeNode rootNode;

  /**
   * Holds loaded non-root nodes; null when no queue was given.
   */
  final ItemCache cache;

  final Lock readLock;
  final Lock writeLock;

  /**
   * Set by ensureWritable and cleared once the header and root have been written.
   */
  private boolean dirty;

  private final boolean readOnly;

  /**
   * freeListPage is the list page being filled; freeList mirrors it, with slot 0 linking to the
   * previous list page (0 for none) and slots 1 to freeListCount holding free pages; freeListMax
   * is the last usable slot.
   */
  private int freeListPage;
  private int freeListCount;
  private final int freeListMax;
  private final int[] freeList;

  private String label;
  private int clearCount;
  private long lastReportTime;

  public BTree(PageFile pageFile, int rootPage, NodeQueue localQueue, boolean readOnly)
  throws IOException {
    ReadWriteLock userLock = new ReentrantReadWriteLock();
    this.readLock = userLock.readLock();
    this.writeLock = userLock.writeLock();
    this.readOnly = readOnly;
    this.storage = pageFile;
    // The rootPage argument is passed to openStructure and the structure's id becomes headerPage;
    // zero asks for a new tree, otherwise the stored root page is read from the header.
    this.pageFile = pageFile.openStructure(rootPage, readOnly);
    this.cache = attachCache(localQueue);
    try {
      this.headerPage = this.pageFile.getStructureId();
      this.pageSize = this.pageFile.getDataSize();
      // One page of ints: a 4096-byte page gives 1024 slots, slot 0 for the link and 1023 for free
      // pages.
      this.freeList = new int[pageSize / 4];
      this.freeListMax = freeList.length - 1;
      if (rootPage == 0) {
        this.rootPage = createRoot();
      } else {
        this.rootPage = readHeader();
      }
    } finally {
      // The session is flushed and dropped even when setup fails, so the tree starts closed and
      // acquire reopens it.
      this.pageFile.flush();
      this.pageFile = null;
    }
  }

  public int getHeaderPage() {
    return headerPage;
  }

  public ItemCache getCache() {
    return cache;
  }

  private ItemCache attachCache(NodeQueue localQueue) {
    if (localQueue == null) {
      return null;
    }
    ItemCache cursor = localQueue.newCursor();
    cursor.setListener(new CacheEvictionListener(this, cursor));
    return cursor;
  }

  private int createRoot() {
    // The page is allocated before writeHeader runs, so the allocated page count it records
    // already includes the root.
    int rootPage = pageFile.allocate();
    writeHeader(rootPage);
    this.rootNode = new BTreeNode(pageSize, true, 0);
    writeNode(rootPage, rootNode);
    return rootPage;
  }

  private void writeHeader(int rootPage) {
    // A pending free-list page is written together with the header that refers to it.
    if (this.freeListPage > 0) {
      writeFreeList();
    }
    PageDataOutputStream out = pageFile.openWriter(headerPage);
    out.writeInt(pageFile.getAllocatedPages());
    out.writeInt(rootPage);
    out.writeInt(rowCount);
    out.writeInt(freeTail);
    out.writeInt(freeListPage);
    out.writeInt(freeListCount);
    out.close();
  }

  private void flushDirty() {
    if (this.dirty) {
      writeHeader(rootPage);
      writeNode(rootPage, rootNode);
      this.dirty = false;
    }
  }

  private int readHeader() {
    PageDataInputStream in = pageFile.openReader(headerPage);
    // Fields are read in the same order writeHeader writes them.
    pageFile.setAllocatedPages(in.readInt());
    int page = in.readInt();
    this.rowCount = in.readInt();
    this.freeTail = in.readInt();
    this.freeListPage = in.readInt();
    this.freeListCount = in.readInt();
    in.close();
    // The root is read directly and kept out of the cache.
    rootNode = readNode(page);
    if (freeListPage > 0) {
      readFreeList();
    }
    return page;
  }

  final void ensureWritable() throws IOException {
    // Writability is checked only on the first change after a flush; later calls do nothing until
    // dirty is cleared.
    if (!dirty) {
      if (!pageFile.isWritable()) {
        throw new IOException("Read Only Database");
      }
      this.dirty = true;
    }
  }

  final void releaseAccess() throws IOException {
    writeLock.lock();
    try {
      assert accessCount > 0;
      --accessCount;
      // Si no es el último solicitante de acceso, continuar de inmediato
      if (accessCount > 0) {
        return;
      }
    } finally {
      writeLock.unlock();
    }
    // The last releaser flushes one cached entry per lock hold, so acquire can get in between; if
    // a new access arrives, the loop stops and leaves the session open for it.
    while (true) {
      writeLock.lock();
      try {
        if (accessCount > 0) {
          return;
        }
        assert accessCount == 0;
        // Escribir los nodos de la caché uno a uno; al terminar, vaciarla y cerrar el archivo.
        if (flushNextEntry()) {
          cache.clear();
          pageFile.flush();
          pageFile = null;
          return;
        }
      } finally {
        writeLock.unlock();
      }
    }
  }

  private boolean flushNextEntry() {
    // Returns true once nextItem yields null, after writing the header and root if dirty.
    CacheItem entry = cache.nextItem();
    if (entry == null) {
      flushDirty();
      return true;
    }
    writeNode(entry.getKey(), (BTreeNode) entry.getValue());
    return false;
  }

  public boolean flushNext() {
    writeLock.lock();
    try {
      return flushNextEntry();
    } finally {
      writeLock.unlock();
    }
  }

  /**
   * Reads without inserting into the cache, so a full traversal such as deleteSubtree does not
   * fill it.
   */
  private BTreeNode peekNode(int page) {
    assert page != rootPage;
    BTreeNode cached = (BTreeNode) cache.peek(page);
    return cached == null ? readNode(page) : cached;
  }

  /**
   * Synchronized on this object rather than on readLock or writeLock; a node read from disk is put
   * into the cache before it is returned.
   */
  synchronized BTreeNode loadNode(int page) {
    assert page != rootPage;
    BTreeNode cached = (BTreeNode) cache.get(page);
    if (cached == null) {
      cached = readNode(page);
      cache.put(page, cached);
    }
    return cached;
  }

  private BTreeNode readNode(int page) {
    PageDataInputStream in = pageFile.openReader(page);
    BTreeNode node = new BTreeNode(pageSize, in);
    in.close();
    return node;
  }

  final void storeNode(int page, BTreeNode node) {
    // The root is skipped because it is held in rootNode and written by flushDirty; an emptied
    // node has its page released instead of being cached.
    if (page != rootPage) {
      if (node.isEmpty()) {
        deleteNode(page);
      } else {
        cache.putFlagged(page, node);
      }
    }
  }

  final void writeNode(int page, BTreeNode node) {
    PageDataOutputStream out = pageFile.openWriter(page);
    node.writeTo(out);
    out.close();
  }

  final void deleteNode(int page) {
    cache.remove(page);
    pageFile.freeChain(page);
  }

  final boolean isFreeListEmpty() {
    // Empty only when the current list page holds nothing and links to no earlier page.
    return freeListCount == 0 && freeList[0] == 0;
  }

  final void freePage(int page) {
    // A full list page (count equal to freeListMax, 1023 for a 4096-byte page) is written out, and
    // a fresh list page is started whose slot 0 links back to it.
    if (freeListCount == freeListMax) {
      assert freeListPage > 0;
      // Escribir la página actual de la lista.
      writeFreeList();
      // Vincular a la nueva cadena superior.
      freeList[0] = freeListPage;
      freeList[1] = page;
      freeListPage = pageFile.allocate();
      freeListCount = 1;
    } else if (freeListPage == 0) {
      // Crear la lista de páginas libres.
      assert freeListCount == 0;
      freeList[0] = 0;
      freeList[1] = page;
      freeListPage = pageFile.allocate();
      freeListCount = 1;
    } else {
      // Agregar la página a la lista actual.
      freeList[++freeListCount] = page;
    }
  }

  final int allocatePage() {
    // Precondition: the free list is not empty, as isFreeListEmpty reports.
    assert freeListPage > 0;
    if (freeListCount == 0) {
      // Página de la lista agotada: liberarla y volver a la anterior.
      pageFile.freeChain(freeListPage);
      // The earlier list page was full when it was left, so it is read back with all freeListMax
      // entries.
      this.freeListCount = freeListMax;
      this.freeListPage = freeList[0];
      assert freeListPage > 0;
      readFreeList();
    }
    // Pages come back last in, first out: with freeListCount 3 this returns freeList[3] and leaves
    // the count at 2.
    return freeList[freeListCount--];
  }

  private void writeFreeList() {
    PageDataOutputStream out = pageFile.openWriter(freeListPage);
    // Writes the link in slot 0 plus freeListCount entries.
    out.writeInts(freeList, freeListCount + 1);
    out.close();
  }

  private void readFreeList() {
    PageDataInputStream in = pageFile.openReader(freeListPage);
    in.readInts(freeList, freeListCount + 1);
    in.close();
  }

  public int getAccessCount() {
    readLock.lock();
    try {
      return accessCount;
    } finally {
      readLock.unlock();
    }
  }

  private void deleteSubtree(BTreeNode node) {
    if (node.isLeaf()) {
      return;
    }
    // A branch with p keys has p+1 children; each child's subtree is removed before the child's
    // own page, and leaves return at once because their pages are freed by the parent's loop; the
    // root page is left to the caller.
    int p = node.size();
    for (int child = 0; child <= p; ++child) {
      int page = node.getPointer(child);
      deleteSubtree(peekNode(page));
      deleteNode(page);
      reportProgress();
    }
  }

  private void reportProgress() {
    ++clearCount;
    // Prints at most about once per second, so large trees show progress without flooding the
    // output.
    if (System.currentTimeMillis() - lastReportTime > 1000) {
      this.lastReportTime = System.currentTimeMillis();
      System.out.println("Clear " + label + "... " + clearCount);
    }
  }

  private void clearTree(String label) {
    this.label = label;
    this.clearCount = 0;
    this.lastReportTime = System.currentTimeMillis();
    deleteSubtree(rootNode);
    // With the count at zero, readFreeList reads only slot 0, the link to the previous list page,
    // which is all this walk needs.
    this.freeListCount = 0;
    while (freeListPage != 0) {
      readFreeList();
      pageFile.freeChain(freeListPage);
      this.freeListPage = freeList[0];
    }
  }

  public void destroy(String label) throws IOException {
    writeLock.lock();
    try {
      // Refused while any acquired cursor is still unreleased.
      if (accessCount != 0) {
        throw new IOException("No se puede destruir el árbol porque tiene accesos.");
      }
      // opened records whether this call opened the session, so only then is the session closed
      // again.
      boolean opened = pageFile == null;
      if (opened) {
        openSession();
      }
      ensureWritable();
      clearTree(label);
      pageFile.freeChain(rootPage);
      pageFile.freeChain(headerPage);
      pageFile.flush();
      this.dirty = false;
      if (opened) {
        this.pageFile = null;
      }
      this.storage = null;
    } finally {
      writeLock.unlock();
    }
  }

  public void clear(String label) throws IOException {
    writeLock.lock();
    try {
      boolean opened = pageFile == null;
      if (opened) {
        openSession();
      }
      ensureWritable();
      clearTree(label);
      // The tree becomes one empty leaf root; if this call opened the session it writes the header
      // and root now, otherwise dirty stays set and the last releaseAccess writes them.
      this.freeTail = rowCount = 0;
      this.rootNode = new BTreeNode(pageSize, true, 0);
      if (opened) {
        flushDirty();
        pageFile.flush();
        pageFile = null;
      }
    } finally {
      writeLock.unlock();
    }
  }

  public void reset() throws IOException {
    writeLock.lock();
    try {
      // A session is opened only when no cursor holds one, and it is closed again under the same
      // test.
      if (accessCount == 0) {
        openSession();
      }
      ensureWritable();
      // Counters and the free list are zeroed without walking the tree or the free-list chain as
      // clear does.
      this.freeListPage = freeListCount = 0;
      this.freeTail = rowCount = 0;
      this.rootNode = new BTreeNode(pageSize, true, 0);
      cache.clear();
      pageFile.reset();
      if (accessCount == 0) {
        pageFile.flush();
        pageFile = null;
      }
    } finally {
      writeLock.unlock();
    }
  }

  private void openSession() {
    assert pageFile == null;
    assert headerPage > 0;
    pageFile = storage.openStructure(headerPage, readOnly);
  }

  public TreeCursor acquire() {
    writeLock.lock();
    try {
      // El primer acceso abre el archivo de páginas; releaseAccess lo cierra con el último.
      if (accessCount == 0) {
        if (pageFile == null) {
          openSession();
        }
      }
      // Each TreeCursor counts as one access until releaseAccess.
      ++accessCount;
      return new TreeCursor(this);
    } finally {
      writeLock.unlock();
    }
  }
}
