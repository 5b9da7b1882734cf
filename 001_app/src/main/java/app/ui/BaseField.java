/*
 * Binds one form field to a data row and a cursor. The constructor finds the field's Swing
 * component in the row, adds a focus handler and creates up to seven action listeners; the last
 * three are created only when their flags are set. Each listener passes through a shared busy
 * counter before it calls the matching run method. loadValue copies the cursor's key into the row
 * and reads the field's current value. ensureRequiredKeys widens the row with any filter columns
 * it lacks.
 */
package app.ui;

import java.awt.EventQueue;
import java.awt.event.ActionListener;
import java.io.PrintStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.swing.JComponent;
import javax.swing.JTextField;

public class BaseField 
{
    int index;
    JComponent component;
    String name;
    String value;
    String filter;
    String sortKey;
    String groupKey;
    ArrayList items;
    SortedCursor controller;
    Row data;
    /**
     * Last value read for this field by loadValue, looked up by name in data.
     */
    Object current;
    NavigationKeys bindings;
    ActionListener firstListener;
    ActionListener secondListener;
    ActionListener thirdListener;
    ActionListener fourthListener;
    ActionListener fifthListener;
    ActionListener sixthListener;
    ActionListener seventhListener;
    /**
     * Stream the action listeners report caught exceptions to; filled from the context's error
     * output.
     */
    PrintStream printStream;
    /**
     * Stream passed to every task the run methods create; filled from the context's getOutput.
     */
    private PrintStream errorStream;
    /** Clave de la tabla hija que ya fija la búsqueda; sin ella el formulario le asigna un vínculo. */
    Row childKey;
    /**
     * Number of listener actions in progress, changed only under this object's lock by tryEnter
     * and leave.
     */
    private int busyCount;

    public BaseField(MessageHandler context,
                     String fieldName,
                     NavigationKeys panel,
                     boolean hasF6,
                     boolean hasF7,
                     boolean hasF8,
                     SortedCursor formController,
                     String displayPattern,
                     Row dataRow,
                     int columnIndex,
                     String filterClause,
                     String sortClause,
                     String groupClause)
      {
        this.errorStream = context.getOutput();
        this.printStream = context.getErrorOutput();
        this.name = fieldName;
        this.bindings = panel;
        this.controller = formController;
        this.value = displayPattern;
        this.data = dataRow;
        this.index = columnIndex;
        this.filter = filterClause;
        this.sortKey = sortClause;
        this.groupKey = groupClause;
        // A non-empty filter is required because ensureRequiredKeys parses it; a null or empty
        // filter raises IllegalArgumentException carrying the field name.
        if (this.filter != null && this.filter.length() != 0)
        {
            // The row must already hold a JComponent under the field's name; any other holder type
            // makes this cast throw ClassCastException.
            this.component = (JComponent)this.data.holderOf(fieldName);
            this.component.addFocusListener(new BaseFieldFocusHandler(this));
            this.firstListener = (new FirstActionListener(this));
            this.secondListener = (new SecondActionListener(this));
            this.thirdListener = (new ThirdActionListener(this));
            this.fourthListener = (new FourthActionListener(this));
            // The fifth to seventh listeners exist only when their flags are set; otherwise those
            // fields stay null.
            if (hasF6) 
            { 
                this.fifthListener = (new FifthActionListener(this)); 
            }
            if (hasF7) 
            { 
                this.sixthListener = (new SixthActionListener(this)); 
            }
            if (hasF8) 
            { 
                this.seventhListener = (new SeventhActionListener(this)); 
            }
        }
        else
        {
            throw new IllegalArgumentException(fieldName);
        }
      }
    
    // Marca el campo como ocupado; devuelve true si ya lo estaba.
    synchronized boolean tryEnter()
    {
        // Every call increments, even one that returns true, so each caller must call leave
        // exactly once; the listeners do this in finally. Example: an idle count of 0 becomes 1
        // and returns false; a second action meanwhile makes it 2, returns true, and its finally
        // brings it back to 1.
        ++busyCount;
        return (busyCount > 1);
    }
  
    final synchronized void leave() 
      {
        --busyCount;
      }
    
    /**
     * Each run method wraps this field and errorStream in a new task object and calls execute; a
     * checked SQLException passes up to the calling listener.
     */
    public void runFirst() throws SQLException 
      {
        (new FirstRecordTask(this, this.errorStream)).execute();
      }    
    public void runSecond() throws SQLException 
      {
        (new PreviousRecordTask(this, this.errorStream)).execute();
      }
    public void runThird() throws SQLException 
      { 
        (new NextRecordTask(this, this.errorStream)).execute();
      }    
    public void runFourth() throws SQLException 
      {
        (new LastRecordTask(this, this.errorStream)).execute();
      }
    public void runFifth() throws SQLException {}    
    public void runSixth() throws SQLException {}    
    public void runSeventh() {}

    public void loadValue() throws SQLException 
      {
        // Copies the cursor's key into the row first, then reads this field's value from that same
        // row.
        this.controller.copyKeyTo(this.data);
        this.current = this.data.getValueByName(name);
        // Selection is queued with invokeLater so it runs on the event dispatch thread after
        // pending events; only text fields qualify, because SelectAllRunnable casts to JTextField.
        if (this.component instanceof JTextField)
          EventQueue.invokeLater(new SelectAllRunnable(this));
      }

    public String getValue() 
      {
        return value;
      }

    public void setValue(String valor) 
      {
        value = valor;
      }
    
    public String getName() 
      {
        return name;
      }
    
    public void setSortKey(String campo) 
      {
        sortKey = campo;
      }
    
    public Row getData() 
      {
        return data;
      }
    
    public String getGroupKey() 
      {
        return groupKey;
      }
    
    public void setGroupKey(String campo) 
      {
        groupKey = campo;
      }
    
    public void setChildKey(Row clave)
      {
        childKey = clave;
      }

    public void setItems(ArrayList lista)
      {
        items = lista;
      }
    
    public void ensureRequiredKeys(Row data) 
      {
        // out stays the caller's row until the first missing column, so a row that already has
        // every filter column is kept as it is.
        Row out = data;
        final StringTokenizer st = new StringTokenizer(filter, ",");
        while (st.hasMoreTokens())
        {
            String campo = st.nextToken().trim();
            // Each token is cut at its first space, so "codigo DESC" yields "codigo".
            int i = campo.indexOf(' ');
            if (i > 0) campo = campo.substring(0, i);
            // Index 0 marks a column the row lacks; the copy loop below treats columns as numbered
            // from 1.
            if (data.getColumnIndex(campo) == 0)
            {
                if (out == data)
                {
                    out = new Row();
                    for (int j = 1; j <= data.getColumnCount(); ++j) out.addColumn(data.getColumnName(j), data.holderAt(j));
                }
                // The missing column's holder comes from this field's previous row, not from the
                // argument. Example: filter "empresa, codigo" and an argument holding only codigo
                // gives a copy with codigo plus empresa.
                out.addColumn(campo, this.data.holderOf(campo));
            }
        }
        // The field's row is replaced either way, by the argument itself or by its widened copy.
        this.data = out;
    }
}
