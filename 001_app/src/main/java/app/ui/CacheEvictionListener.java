package app.ui;

class CacheEvictionListener implements EvictionListener {
  final ItemCache cache;
  final BTree tree;

  CacheEvictionListener(BTree tree, ItemCache cache) {
    this.tree = tree;
    this.cache = cache;
  }

  public void onEvicted(CacheItem item) {
    // The tree's write lock keeps this write from overlapping releaseAccess flushing the same
    // file.
    tree.writeLock.lock();
    try {
      // Escribir el nodo solo si la caché confirma el desalojo.
      if (cache.evictOldest(item)) {
        tree.writeNode(item.getKey(), (BTreeNode) item.getValue());
      }
    } finally {
      tree.writeLock.unlock();
    }
  }
}
