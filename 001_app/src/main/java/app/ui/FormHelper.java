package app.ui;

import java.awt.Window;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import lib.util.Holder;
import lib.util.TextUtil;

public class FormHelper {

    public static boolean loadRecord(Connection connection,String tableName,String[] keys,
                                     Row record,String condition,List list) throws SQLException {
        // The statement is prepared outside the try, so the finally block only runs once a
        // statement exists to close.
        PreparedStatement preparedstatement = prepareSelect(connection, tableName, keys, record, condition);
        try
        {
            // Closing the statement in the finally block also closes the result set read here.
            return bindAndFetch(preparedstatement, keys, record, list);
        }
        finally
        {
            preparedstatement.close();
        }
    }

    public static boolean loadRecord(Connection connection,String tableName,String[] keys,
                                     Row record,String condition) throws SQLException {
        return loadRecord(connection, tableName, keys, record, condition, null);
    }

    public static boolean loadRecord(Connection connection, String tableName, String[] keys,
            Row record) throws SQLException
    {
        return loadRecord(connection, tableName, keys, record, (String)null, (List)null);
    }

    public static boolean loadRecord(Connection connection, String tableName, String keys,
            Row record) throws SQLException
    {
        return loadRecord(connection, tableName, TextUtil.splitCsv(keys), record);
    }

    /**
     * SQL statement: SELECT &lt;record column names&gt;
     * FROM &lt;table name&gt; WHERE &lt;key1&gt;=? [AND &lt;key2&gt;=?[...]]
     * [AND &lt;additional condition&gt;]
     */
    private static PreparedStatement prepareSelect(Connection connection, String tableName, String[] keys,
            Row record, String condition) throws SQLException {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ");
        String columns = record.formatColumns(keys);
        // If the record yields no column list, the key columns themselves are selected.
        if(columns.length() == 0)
	        columns = TextUtil.joinCsv(keys);
        sql.append(columns);
        // Keys must hold at least one name, since keys[0] is read unconditionally. Key
        // placeholders come first, in key order, and bindAndFetch binds them in that same order.
        sql.append(" FROM ").append(tableName).append(" WHERE ").append(keys[0]).append("=?");
        for(int i = 1; i < keys.length; i++)
	        sql.append(" AND ").append(keys[i]).append("=?");
        // The condition is appended verbatim. Any '?' in it is bound from the holder list, after
        // all key parameters.
        if(condition != null)
            sql.append(" AND ").append(condition);

        return connection.prepareStatement(sql.toString());
    }
    /**
     *
     * Bind parameters and return false if a parameter is null.
     * It returns the result of {@code ResultSet.next()}
     */
    private static boolean bindAndFetch(PreparedStatement preparedstatement, String keys[], Row record, List list) throws SQLException
    {
        // Returns false before binding or executing anything if any key value is null, so no query
        // runs.
        for(int k = 0; k < keys.length; k++)
	        if(record.getValueByName(keys[k]) == null)
	            return false;
  
        int i = 1;
        for(String s : keys)
	        preparedstatement.setObject(i++, record.getValueByName(s));
  
        // Holder values are bound in list order from the next free index. Their count must match
        // the '?' marks in the condition.
        if (list != null) {
	        for (Holder v : (List<Holder>) list)
	            preparedstatement.setObject(i++, v.get());
        }

	    ResultSet set = preparedstatement.executeQuery();

	    // Only the first row is loaded into the record; any further rows are ignored.
	    if(!set.next())
	        return false;
        record.loadFrom(set);
        return true;
    }

    /**
     * Add a listener to this component that runs this action
     * whenever the value of that component changes.
     * If the action fails, the error is reported on the component.
     *
     * @param component Component which causes this action
     */
    public static void bindAction(Holder component, BackgroundTask action) {
        // Only CodeTextField and BoundCheckBox get the action; any other component is left unbound
        // without error.
        if(component instanceof CodeTextField)
	        ((CodeTextField)component).addValidator(new ErrorReportingOperation(action, component));
        else
        if(component instanceof BoundCheckBox)
	        ((BoundCheckBox)component).addActionListener(new ErrorReportingListener(action, component));
    }

    /**
     * Runs each action in turn. If an action fails, its component gets
     * the focus and the exception is thrown.
     *
     * @param actions List of {@code BackgroundTask -> Holder} pairs.
     */
    public static void runActions(LinkedHashMap actions) throws SQLException {
        // Entries run in insertion order. The first failure stops the loop, so later actions never
        // run.
        for(Map.Entry entry : (Set<Map.Entry>) actions.entrySet()) {
            try {
            	BackgroundTask action = (BackgroundTask)entry.getKey();
                action.perform();
            } catch(SQLException saveFocus) {
                Holder component = (Holder)entry.getValue();
                if(component instanceof JComponent) {
                    JComponent c = (JComponent)component;
                    // A frame's component gets the focus now, a dialog only stores it as saved
                    // focus, and other windows get nothing.
                    Window w  = SwingUtilities.windowForComponent(c);
                    if(w instanceof BaseFrame)
                       UiHelper.requestFocus(c);
                    else
                    if(w instanceof BaseDialog)
                        ((BaseDialog)w).setSavedFocus(c);
                }
                throw saveFocus;
            }
        }
    }
}
