/*
 * Adapts an iterator of report tree nodes to the Enumeration interface, handing out each element
 * as a ReportTreeNode.
 */
package app.ui;

import java.util.Enumeration;
import java.util.Iterator;

class NodeEnumeration implements Enumeration {

	final Iterator iterator;
	final ReportSettings owner;

	NodeEnumeration(ReportSettings owner, Iterator iterator) {
		this.owner = owner;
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
