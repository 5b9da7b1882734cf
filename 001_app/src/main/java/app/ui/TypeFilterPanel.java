/*
 * Panel with a two-choice selector, TRUE for all types and FALSE for some of them, above a
 * CodeNameHeader grid of types. setValue changes the current key, resets the selector to TRUE and
 * refreshes the grid, and binds the grid's lookups when the new key is not null. getSelection and
 * getItems read back the choice and the grid's column-1 values.
 */
package app.ui;

import java.awt.BorderLayout;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import javax.swing.JPanel;

import lib.util.ValueEquality;
import lib.util.XArray;

public class TypeFilterPanel extends JPanel
{
    /**
     * A weak reference, so the panel does not keep the main frame reachable by itself.
     */
    WeakReference owner;
    private ChoiceGroup selector;
    private CodeNameHeader grid;
    String value = null;

      public TypeFilterPanel(Application mainframe) {
        this(mainframe, null);
    }
      public TypeFilterPanel(Application mainframe, String s) {
        this(mainframe, s, 10, 40, "Todos los Tipos ", "Alguno de los Tipos");
    }
      public TypeFilterPanel(Application mainframe, String s, int i, int j, String s1, String s2)
    {
        super(new BorderLayout());
        selector = new ChoiceGroup(false);
        owner = new WeakReference(mainframe);
        selector.finishInit();
        selector.addItem(s1, Boolean.TRUE);
        selector.addItem(s2, Boolean.FALSE);
        grid = new CodeNameHeader(this, mainframe, i, j);
        GridFormPanel form = new GridFormPanel();
        form.setBorder(new LabeledBorder());
        if(s != null)
        {
            // A label ending in a newline is shown without it on its own row above the selector;
            // otherwise a colon and two spaces are added and the selector follows on the same row.
            boolean labelAbove = s.endsWith("\n");
            String s3 = null;
            if(labelAbove)
                s3 = s.substring(0, s.length() - 1);
            else
                s3 = s + ":  ";
            form.addTextNext(s3);
            if(labelAbove)
                form.nextRow();
        }
        form.addNext(selector);
        add(form, "North");
        add(grid, "Center");
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String s)
    {
        // An equal value leaves the panel as it is, so setting the same key again keeps the
        // current selection and grid contents.
        if(!ValueEquality.equalValues(value, s))
        {
            clear();
            value = s;
            if(s != null)
                grid.binding.bindLookups();
        }
    }

    public void clear()
    {
        selector.set(Boolean.TRUE);
        grid.refresh();
    }

    /**
     * Sets how many rows the type grid shows at least (4 or more).
     */
    public void removeRow(int i)
    {
        grid.setMinVisibleRows(i);
    }

    public Boolean getSelection()
    {
        return (Boolean)selector.get();
    }

    public ArrayList getItems()
    {
        // Answers null rather than an empty list when the grid has no rows; otherwise it gives
        // column 1 of each row in row order.
        int i = grid.rowCount();
        if(i == 0)
        {
            return null;
        } else
        {
            XArray xarray = new XArray(i);
            for(int j = 0; j < i; j++)
                xarray.add(grid.valueAt(j, 1));

            return xarray;
        }
    }
}
