/*
 * A tree node with an owner and a label, holding a weak link to its parent and a strong link to
 * its next sibling.
 */
package app.ui;

import java.lang.ref.WeakReference;

class PageTreeNode
{
	PageTarget owner;
	private WeakReference parentRef;
	private PageTreeNode sibling;
	String label;

	PageTreeNode(PageTarget owner, PageTreeNode parent, String label)
	{
		this.owner = owner;
		this.parentRef = new WeakReference(parent);
		this.label = label;
	}

	final PageTreeNode getParent() {
		// Gives null when the node was built with a null parent or its parent has since been
		// garbage collected.
		return (parentRef == null ? null : (PageTreeNode)(parentRef.get()));
	}

	final void setSibling(PageTreeNode sibling) { this.sibling = sibling; }
	final PageTreeNode getSibling() { return this.sibling; }
}
