/*
 * Adapts a node's child iterator to the Enumeration interface, handing out each child as a
 * ReportTreeNode.
 */
package app.ui;

import java.util.Enumeration;
import java.util.Iterator;

class ChildEnumeration implements Enumeration {

	final Iterator iterator;
	final ReportTreeNode node;

	ChildEnumeration(ReportTreeNode node, Iterator iterator) {
		this.node = node;
		this.iterator = iterator;
	}

	@Override
	public boolean hasMoreElements() {
		return iterator.hasNext();
	}

	/**
	 * Throws ClassCastException if the iterator yields anything other than a ReportTreeNode.
	 */
	public ReportTreeNode nextNode() {
		return (ReportTreeNode) iterator.next();
	}

	@Override
	public Object nextElement() {
		return nextNode();
	}

}
