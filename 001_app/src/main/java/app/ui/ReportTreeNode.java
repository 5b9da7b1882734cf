/*
 * Tree node for a report menu. Root and group nodes hold a child list, while report leaves created
 * with an id and icon have none. Each child adds itself to its parent's list on construction. It
 * keeps its parent only through a weak reference, so getParent can return null once nothing else
 * holds the parent.
 */
package app.ui;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.swing.Icon;
import javax.swing.tree.TreeNode;

public class ReportTreeNode implements TreeNode {

	private WeakReference parentRef;
	private String name;
	private String label;
	private Icon icon;
	private ArrayList children;

	ReportTreeNode(String rootName) {
		label = rootName;
		children = new ArrayList();
	}

	ReportTreeNode(ReportTreeNode parent, String treeName) {
		parentRef = new WeakReference(parent);
		parent.children.add(this);
		label = treeName;
		children = new ArrayList();
	}

	/**
	 * This node has no child list, so getChildCount returns 0 and getAllowsChildren returns false.
	 */
	ReportTreeNode(ReportTreeNode parent, String reportId, String treeName, Icon treeIcon) {
		parentRef = new WeakReference(parent);
		parent.children.add(this);
		name = reportId;
		label = treeName;
		icon = treeIcon;
	}

	public String getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}

	public Icon getIcon() {
		return icon;
	}

	@Override
	public TreeNode getChildAt(int index) {
		return (TreeNode) children.get(index);
	}

	@Override
	public int getChildCount() {
		return children == null ? 0 : children.size();
	}

	@Override
	public TreeNode getParent() {
		return parentRef == null ? null : (TreeNode) parentRef.get();
	}

	@Override
	public int getIndex(TreeNode node) {
		// Returns -1 for a node not in the list; the cast throws for a TreeNode of another class.
		return children.indexOf((ReportTreeNode) node);
	}

	@Override
	public boolean getAllowsChildren() {
		return (children != null);
	}

	@Override
	public boolean isLeaf() {
		return (children == null || children.isEmpty());
	}

	@Override
	public Enumeration children() {
		return new ChildEnumeration(this, children.iterator());
	}

	@Override
	public String toString() {
		return label;
	}

}
