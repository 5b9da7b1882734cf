package app.ui;

import java.lang.ref.WeakReference;

class TreeNode2
{
	PageTarget owner;
	/**
	 * The parent is held weakly, so getParent can return null once the parent is no longer
	 * reachable elsewhere.
	 */
	private WeakReference parentRef;
	private TreeNode2 sibling;
	String label;

	TreeNode2(PageTarget owner, TreeNode2 parent, String label)
	{
		this.owner = owner;
		this.parentRef = new WeakReference(parent);
		this.label = label;
	}

	final TreeNode2 getParent() {
		return (parentRef == null ? null : (TreeNode2)(parentRef.get()));
	}

	final void setSibling(TreeNode2 sibling) { this.sibling = sibling; }
	final TreeNode2 getSibling() { return this.sibling; }
}
