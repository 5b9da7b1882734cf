package app.ui;

import java.io.IOException;

class CacheFlushListener implements EvictionListener {

	final PageCache cache;
	final BTreeIndex index;
	
	CacheFlushListener (BTreeIndex root, PageCache cache) {
		index = root;
		this.cache = cache;
	}
	
	
	@Override
	public void onEvicted(CacheItem entry) {
		try {
			index.writeLock.lock();
			try {
				if ( cache.evictOldest(entry) )
					index.writeNode(entry.getKey(), (BTreeNode2) entry.getValue());
			} finally {
				index.writeLock.unlock();
			}
		} catch (IOException e) {
			System.err.println(e);
			System.exit(0);
		}
	}


}
