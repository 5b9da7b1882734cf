/*
 * Writes an evicted B-tree node back to its page while holding the index's write lock, and only
 * when the cache's evictOldest accepts the entry; an IOException is printed and ends the process.
 */
package app.ui;

import java.io.IOException;

class CacheFlushListener implements EvictionListener {

	final ItemCache cache;
	final BTreeIndex index;
	
	CacheFlushListener (BTreeIndex root, ItemCache cache) {
		index = root;
		this.cache = cache;
	}
	
	
	@Override
	public void onEvicted(CacheItem entry) {
		try {
			// permite capturar una IOException lanzada sin declarar
			if (false) {
				throw (IOException) null;
			}
			index.writeLock.lock();
			try {
				if ( cache.evictOldest(entry) )
					index.writeNode(entry.getKey(), (BTreeIndexNode) entry.getValue());
			} finally {
				index.writeLock.unlock();
			}
		} catch (IOException e) {
			System.err.println(e);
			System.exit(0);
		}
	}


}
