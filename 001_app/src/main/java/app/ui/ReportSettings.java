package app.ui;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.tree.TreeNode;

/**
 * The menu tree of the program: groups holding forms, listings and processes. It is the root of
 * the tree shown by the menu permissions window, and it gives the menu builders the label and
 * icon of each entry. Entries are named like the keys FrameKeyRegistry checks: "FRM_", "INF_" or
 * "PRO_" followed by the upper-cased menu code, which are also the codes kept in table MENUS.
 */
public class ReportSettings implements TreeNode
{
    private ArrayList groups = new ArrayList();
    private HashMap forms = new HashMap(); // String code --> ReportTreeNode
    private HashMap reports = new HashMap(); // String code --> ReportTreeNode
    private HashMap processes = new HashMap(); // String code --> ReportTreeNode
    private LinkedHashSet names = new LinkedHashSet(); // entry names in menu order

    /** Adds a top-level group. */
    protected ReportTreeNode addGroup(String label)
    {
        ReportTreeNode group = new ReportTreeNode(label);
        groups.add(group);
        return group;
    }

    protected ReportTreeNode addGroup(ReportTreeNode parent, String label)
    {
        return new ReportTreeNode(parent, label);
    }

    protected ReportTreeNode addForm(ReportTreeNode parent, String code, String label)
    {
        return addForm(parent, code, label, Icons.formIcon);
    }

    protected ReportTreeNode addForm(ReportTreeNode parent, String code, String label, ImageIcon icon)
    {
        return addEntry(forms, "FRM_", parent, code, label, icon);
    }

    protected ReportTreeNode addListing(ReportTreeNode parent, String code, String label)
    {
        return addEntry(reports, "INF_", parent, code, label, Icons.reportIcon);
    }

    protected ReportTreeNode addProcess(ReportTreeNode parent, String code, String label)
    {
        return addProcess(parent, code, label, Icons.processIcon);
    }

    protected ReportTreeNode addProcess(ReportTreeNode parent, String code, String label, ImageIcon icon)
    {
        return addEntry(processes, "PRO_", parent, code, label, icon);
    }

    private ReportTreeNode addEntry(HashMap kind, String prefix, ReportTreeNode parent,
            String code, String label, Icon icon)
    {
        String name = prefix + code.toUpperCase();
        ReportTreeNode node = new ReportTreeNode(parent, name, label, icon);
        kind.put(code, node);
        names.add(name);
        return node;
    }

    /** The form entry of a menu code; AssertionError when the tree has none. */
    public ReportTreeNode getFormNode(String code)
    {
        return getNode(forms, code);
    }

    public ReportTreeNode getReportNode(String code)
    {
        return getNode(reports, code);
    }

    public ReportTreeNode getProcessNode(String code)
    {
        return getNode(processes, code);
    }

    private ReportTreeNode getNode(HashMap kind, String code)
    {
        ReportTreeNode node = (ReportTreeNode) kind.get(code);
        if (node == null) throw new AssertionError("Menú no definido: " + code);
        return node;
    }

    /** Names of all entries of the tree: the codes of table MENUS. */
    public Set<String> getMenuCodes()
    {
        return new LinkedHashSet<String>(names);
    }

    @Override
    public TreeNode getChildAt(int index)
    {
        return (TreeNode) groups.get(index);
    }

    @Override
    public int getChildCount()
    {
        return groups.size();
    }

    @Override
    public TreeNode getParent()
    {
        return null;
    }

    @Override
    public int getIndex(TreeNode node)
    {
        return groups.indexOf(node);
    }

    @Override
    public boolean getAllowsChildren()
    {
        return true;
    }

    @Override
    public boolean isLeaf()
    {
        return groups.isEmpty();
    }

    @Override
    public Enumeration children()
    {
        return new NodeEnumeration(this, groups.iterator());
    }

    @Override
    public String toString()
    {
        return "Menús";
    }
}
