/*
 * Each construction makes sure one shared Server exists, created lazily under a static lock.
 */
package db.jdbc;

import app.ui.Server;

public class LDriver extends XDriver {

	private static final Object LOCK = new Object();
	private static Server helper;

	public LDriver() {
		super();
		synchronized(LOCK) {
			if (helper == null) {
				helper = new Server();
			}
		}
	}

}
