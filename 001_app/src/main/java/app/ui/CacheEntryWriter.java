/*
 * Writes evicted cache items to the journal: when the LruCache's evictOldest accepts the item, its
 * key and SortedIntNode value go to writeNode. An IOException is printed and the process exits
 * with status 0.
 */
package app.ui;

import java.io.IOException;

class CacheEntryWriter implements EvictionListener {
    final LruCache filter;
    final JournalFile cache;

    CacheEntryWriter(JournalFile cache, LruCache filter) {
        this.cache = cache;
        this.filter = filter;
    }

    @Override
    public void onEvicted(CacheItem item) {
        try {
            if (this.filter.evictOldest(item)) {
                this.cache.writeNode(item.getKey(), (SortedIntNode) item.getValue());
            }
        } catch (IOException ex) {
            System.err.println(ex);
            System.exit(0);
        }

    }
}
