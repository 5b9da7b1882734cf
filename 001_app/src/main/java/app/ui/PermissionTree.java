/*
 * Keeps the set of checked menu codes behind a JTree built over the menu model. The tree's
 * renderer and its mouse and key listeners each receive this object together with the owning
 * window. Only nodes with a name are stored in checkedItems; unnamed nodes take their state from
 * their children. loadPermissions fills the set from the database, reloadChecked checks every menu
 * code, and refreshSelection toggles the selected subtree.
 */
package app.ui;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTree;

/***************************************************************************
** Clase que mantiene el árbol de permisos y las acciones relativas al mismo.
***************************************************************************/

class PermissionTree {

  JTree tree;
  HashSet checkedItems;
  ReportTreeNode selectedNode;
  BoundCheckBox expandButton;

  private ReportSettings menuModel;

  final PermissionsWindow owner;

  PermissionTree(PermissionsWindow owner, ReportSettings menuModel) {

    this.owner = owner;
    checkedItems = new HashSet();
    this.menuModel = menuModel;
    tree = new JTree(menuModel, true);
    tree.setShowsRootHandles(true);
    tree.setRootVisible(false);
    tree.setRowHeight(0);
    tree.setCellRenderer(new ContactTreeCellRenderer(this, owner));
    tree.addMouseListener(new TreeClickHandler(this, owner));
    tree.addKeyListener(new TypingAdapter(this, owner));

  }//PermissionTree

  /**
   * Toggle rule: a subtree with nothing checked becomes fully checked, and a partly or fully
   * checked one becomes fully unchecked.
   */
  final void refreshSelection() {
    if (selectedNode != null) {
      setSubtreeChecked(selectedNode,
                        countChecked(selectedNode) == 0);
      tree.repaint();
    }
  }//refreshSelection

  private void setSubtreeChecked(ReportTreeNode node, boolean checked) {
    if (node.getName() == null) {
      Enumeration e = node.children();
      while (e.hasMoreElements())
        setSubtreeChecked((ReportTreeNode)e.nextElement(), checked);
    }else{
      if (checked)
        checkedItems.add(node.getName());
      else
        checkedItems.remove(node.getName());
    }
  }//setSubtreeChecked

  /**
   * Returns 0 for none, 1 for partial and 2 for all. A group counts 2 per child against the sum of
   * its children's states. Example: children in states 2, 0 and 1 give 3 of 6, so partial. A group
   * without children returns 0.
   */
  int countChecked(ReportTreeNode node) {
    if (node.getName() == null) {
      int total = 0, count = 0;
      Enumeration e = node.children();
      while (e.hasMoreElements()) {
        total += 2;
        count += countChecked((ReportTreeNode)e.nextElement());
      }
      return count == 0 ? 0 : (count < total ? 1 : 2);
    }else
      return checkedItems.contains(node.getName()) ? 2 : 0;
  }//countChecked

  /**
   * Replaces the set with the MENU values stored in MENLINEAS for loadCode. The statement is
   * closed even when the query throws.
   */
  void loadPermissions(Integer loadCode) throws SQLException {

    checkedItems.clear();
    PreparedStatement query =
      owner.getConnection().prepareStatement(
         "SELECT MENU FROM MENLINEAS ORDER BY MENPERMISO,MENU " +
         "INDEX MENPERMISO=?");
    try {
      query.setFetchSize(1000);
      query.setObject(1, loadCode);
      ResultSet results = query.executeQuery();

      while (results.next()) {
        checkedItems.add(results.getString(1));
      }
    } finally {
      query.close();
    }
  }//loadPermissions

  /**
   * Replaces checkedItems with every entry of the menu model, the whole menu granted.
   */
  final void reloadChecked() {
    checkedItems.clear();
    Set<String> items = menuModel.getMenuCodes();
    for (String item : items) {
      checkedItems.add(item);
    }
    tree.repaint();
  }

  final JComponent createScrollPane() {
    return new JScrollPane(tree);
  }

}//class PermissionTree
