/*
 * Renders each permission tree node as a fresh left-aligned panel: report nodes get a check box
 * plus an icon label, and any other value gets a plain label. Rendering the selected row also
 * records its node and check box in the owner tree, so those fields track the selection as a side
 * effect of painting.
 */
package app.ui;

import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.border.EmptyBorder;
import javax.swing.tree.TreeCellRenderer;

class ContactTreeCellRenderer implements TreeCellRenderer {
	final PermissionTree owner;
	final PermissionsWindow palette;
	
	ContactTreeCellRenderer(PermissionTree owner,
			PermissionsWindow palette) {
		this.owner = owner;
		this.palette = palette;
	}
	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
			boolean expanded, boolean leaf, int row, boolean hasFocus) {
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		panel.setBorder(new EmptyBorder(0, 1, 0, 0));
		if (value instanceof ReportTreeNode) {
			ReportTreeNode node = (ReportTreeNode) value;
			BoundCheckBox box = new BoundCheckBox(" ");
			if (selected) {
				owner.selectedNode = node;
				owner.expandButton = box;
			}
			box.setBorder(null);
			int flags = owner.countChecked(node);
			box.setBackground(null);
			// countChecked drives the box: 0 gives an enabled empty box, 1 a disabled checked box,
			// and any other count an enabled checked box.
			box.setEnabled(flags != 1);
			box.setSelected(flags != 0);
			panel.add(box);
			JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
			p.setBorder(new EmptyBorder(1, 1, 1, 1));
			p.setBackground(hasFocus ? PermissionsWindow.selectionColor : null);
			p.add(new JLabel(node.getLabel(), node.getIcon(), JLabel.LEFT));
			panel.add(p);
			panel.setBackground(null);
		} else {
			// A selected row that is not a report node clears the owner's fields, so they do not
			// keep pointing at an earlier node.
			if (selected) {
				owner.selectedNode = null;
				owner.expandButton = null;
			}
			panel.add(new JLabel(value.toString()));
			panel.setBackground(hasFocus ? PermissionsWindow.selectionColor : null);
		}
		return panel;
	}
}
