/*
 * Keeps a set of used keys and answers whether a frame, report or process name is free by
 * prefixing FRM_, INF_ or PRO_ to its upper-cased form.
 */
package app.ui;

import java.util.HashSet;

public class FrameKeyRegistry {

	private HashSet usedKeys = new HashSet();

	public void clearKeys() {
		usedKeys.clear();
	}

	public void addKey(String key) {
		usedKeys.add(key);
	}

	/**
	 * For example, "clientes" checks FRM_CLIENTES, so addKey must receive the prefixed upper-case
	 * key to match.
	 */
	public boolean isFrameFree(String usedName) {
		return isKeyFree("FRM_" + usedName.toUpperCase());
	}

	public boolean isReportFree(String usedName) {
		return isKeyFree("INF_" + usedName.toUpperCase());
	}

	public boolean isProcessFree(String usedName) {
		return isKeyFree("PRO_" + usedName.toUpperCase());
	}

	private boolean isKeyFree(String key) {
		return !usedKeys.contains(key);
	}

}
