/*
 * Base entry window whose subclasses register bindings before it is first shown: foreign key
 * lookups, lookup-bound fields, deferred checks, required fields and defaults, each kept in a
 * collection created on first use. On the first restoreFrame, bound fields are linked to matching
 * foreign keys and the frame is packed. The toolbar buttons call back through the listener fields:
 * accept checks keys, runs the load hook and commits, while clear resets fields to their defaults
 * and reruns the lookups. Database work goes through the application's connection.
 */
package app.ui;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.border.EmptyBorder;

import lib.util.Holder;
import lib.util.TextUtil;

/** Ventana de entrada. */
public class RecordFrame extends BaseInternalFrame implements MessageHandler {

	/**
	 * The application is held weakly, so getApp() returns null once nothing else keeps it
	 * reachable.
	 */
	private java.lang.ref.WeakReference appRef;
	private Row bindings;
	private SortedCursor dataModel;
	/**
	 * Any positive value makes showErrorWithOption fail, so foreign keys must be registered while
	 * it is zero.
	 */
	private int procCalls;
	/**
	 * Holders whose current values survive clearToDefaults; setValue takes a holder out of this
	 * list.
	 */
	private ArrayList savedValues;
	/**
	 * Null until the first foreign key is registered; CheckTask, runChecks and clearToDefaults
	 * skip it while it is null.
	 */
	ArrayList foreignKeys;
	private ArrayList boundFields;
	/**
	 * Maps each deferred task to its field (null for none), in registration order; CheckTask runs
	 * them after the foreign keys.
	 */
	LinkedHashMap deferredChecks;
	LinkedHashSet checkTasks;
	/**
	 * Maps a holder to its default value; a default that is itself a Holder is read each time the
	 * default is applied.
	 */
	private HashMap values;
	/**
	 * built makes linking and packing run once, checking blocks nested runChecks calls,
	 * queryPending makes restoreFrame calculate, and refreshOnLoad makes load() close the frame.
	 */
	private boolean built = false, checking = false, queryPending = false,
		refreshOnLoad = true;
	/**
	 * A null listener leaves the matching toolbar button without an action from this frame.
	 */
	ActionListener acceptAction, clearAction, refreshAction, queryAction, 
		confirmAction, cancelAction;
	ActionListener commandAction;

	public RecordFrame(Application app, String title) {
		super(title);
		appRef = new java.lang.ref.WeakReference(app);
		bindings = new Row();
		// appRef must already be set here, because getConnection() reaches the connection through
		// getApp().
		dataModel = new SortedCursor(getConnection());
		setAcceptEnabled(true);
		setClearEnabled(true);
		((JComponent)getContentPane()).setBorder(new EmptyBorder(4, 4, 4, 4));
		addInternalFrameListener(new RecordFrameActivationListener(this));
		getApp().getDesktop().add(this);
	}

	/**
	 * A lone GridFormPanel with no border of its own takes the content pane's border, so the inset is
	 * not lost.
	 */
	private void syncBorder() {
		Component[] components = getContentPane().getComponents();
		if (components.length == 1 && components[0] instanceof GridFormPanel &&
			((GridFormPanel)components[0]).getBorder() == null) {
			((GridFormPanel)components[0]).setBorder(((JComponent)getContentPane()).getBorder());
		}
	}

	private void applyLinks() {
		syncBorder();
		if (foreignKeys == null || boundFields == null) return;
		for (BoundField field : (ArrayList<BoundField>) boundFields) {
			String value = field.getValue();
			// The part of the value up to and including the first comma is compared with procName
			// plus a comma. For example, NOMBRE,CODIGO gives NOMBRE, which matches procName NOMBRE
			// but not NOMBREX. A value with no comma, or one that starts with a comma, gets a
			// comma appended.
			int index = value.indexOf(',');
			String name;
			if (index > 0)
				name = value.substring(0, index + 1);
			else
				name = value + ',';
			for (RecordFrameForeignKey fk : (ArrayList<RecordFrameForeignKey>) foreignKeys) {
				if (!matches(fk, field, name)) continue;
				// Each match puts its procName into the field's value, passes the key's Row to
				// ensureRequiredKeys and clears the sort key; later matches overwrite earlier
				// ones.
				field.setValue(fk.procName);
				field.ensureRequiredKeys(fk.values);
				field.setSortKey(null);
			}
		}
	}

	private boolean matches(RecordFrameForeignKey fk, BoundField field, String name) {
		if (!(fk.procName + ',').startsWith(name)) return false;
		// Keys match only when the counts agree and, at each position, the field's table column
		// and the key name resolve to the very same Holder object; equal values are not enough.
		if (fk.keyNames.length != field.table.getColumns().length)
			return false;
		for (int i = 0; i < fk.keyNames.length; i++) {
			String keyName1 = fk.keyNames[i];
			String keyName2 = field.table.getColumns()[i];
			Holder holder1 = field.getData().holderOf(keyName2);
			Holder holder2 = fk.values.holderOf(keyName1);
			if (holder1 != holder2) return false;
		}
		return true;
	}

	public Connection getConnection() {
		return getApp().getConnection();
	}

	public Application getApp() {
		return (Application)appRef.get();
	}

	public MaintenanceToolBar getButtons() {
		return getApp().getToolBar();
	}

	public void setAcceptEnabled(boolean enabled) {
		acceptAction = !enabled ? null : new AcceptListener(this);
	}

	public void setClearEnabled(boolean enabled) {
		clearAction = !enabled ? null : new ClearListener(this);
	}

	public void setQueryEnabled(boolean enabled) {
		if (enabled) {
			queryAction = new CalculateListener(this);
		} else {
			// Disabling also drops a pending query, so restoreFrame will not calculate.
			queryAction = null;
			queryPending = false;
		}
	}

	public void setConfirmEnabled(boolean enabled) {
		confirmAction = !enabled ? null : new ConfirmListener(this);
	}

	public void setQueryPending(boolean pending) {
		if (pending && queryAction == null) setQueryEnabled(true);
		queryPending = pending;
	}

	public void setRefreshOnLoad(boolean refresh) {
		refreshOnLoad = refresh;
	}

	public boolean canAccept() {
		// Always allows accept here; subclasses can override it to stop AcceptListener before any
		// check, load or commit.
		return true;
	}

	public boolean confirmClear() {
		return Dialogs.confirm(this, getTitle(), "\u00BFDesea limpiar el di\u00E1logo?",
			"S\u00ED", "No", Dialogs.QUESTION);
	}

	// Runs onLoad() as a task.

	public void load() throws SQLException {
		new LoadTask(this, this).execute();
		// The frame asks to close after loading unless setRefreshOnLoad(false) was called.
		if (refreshOnLoad) requestClose();
	}

	// Runs the foreign key and pending checks.

	void checkForeignKeys() throws SQLException {
		if (foreignKeys != null || deferredChecks != null ||
			checkTasks != null) {
			new CheckTask(this, this).execute();
		}
	}

	// Subclass hook run on accept.

	public void onLoad() throws SQLException {
	}

	// Clears the dialog and focuses the first field.

	public void clearForm() throws SQLException {
		new RecordFrameClearTask(this, this).execute();
		focusFirst();
	}

	// Return first enabled field.

	public JComponent getFirstField() {
		// Columns are numbered from 1; holders that are not enabled Swing components are skipped,
		// and null means none qualifies.
		for (int i = 1; i <= bindings.getColumnCount(); i++) {
			Holder holder = bindings.holderAt(i);
			if (holder instanceof JComponent) {
				JComponent component = (JComponent)holder;
				if (component.isEnabled()) return component;
			}
		}
		return null;
	}

	// Focus first field.

	public void focusFirst() {
		JComponent component = getFirstField();
		if (component != null) UiHelper.requestFocusAfter(2, component);
	}

	private LookupDialog findTable(String name) {
		return getApp().getSearchDialog(name);
	}

	@Override
	public void showErrorWithOption(String keys, Row values, String procName,
		String tableName) {
		if (procCalls > 0) throw new AssertionError("Las claves ajenas " +
			"deben indicarse antes que las llamadas a procedimientos almacenados.");
		// The tableName argument becomes the foreign key's not-found message.
		if (foreignKeys == null) foreignKeys = new ArrayList();
		foreignKeys.add(new RecordFrameForeignKey(this, keys, values, procName,
			tableName));
	}

	@Override
	public void showError(String keys, Row values, String procName) {
		showErrorWithOption(keys, values, procName, null);
	}

	public void addField(String fields, Row data, String name,
		boolean allowNulls) {
		addField(fields, data, findTable(name), allowNulls);
	}

	public void addField(String fields, Row data, LookupDialog table,
		boolean allowNulls) {
		addBoundField(fields, data, table, allowNulls, null);
	}

	public final void addBoundField(String fields, Row data,
		LookupDialog table, boolean allowNulls, String filter) {
		if (boundFields == null) boundFields = new ArrayList();
		// Each CSV name whose holder in data is a JComponent gets its own BoundField; other names
		// are skipped without error.
		for (String s : TextUtil.splitCsv(fields)) {
			if (!data.isInstanceOf(s, JComponent.class)) continue;
			boundFields.add(new BoundField(this, s, getButtons().actions,
				dataModel, data, table, allowNulls, filter));
		}
	}

	@Override
	public void showWarning(String keys, Row values, String tableName) {
		addField(keys, values, findTable(tableName));
	}

	public void addField(String keys, Row values, LookupDialog table) {
		addField(keys, values, table, table.isAllowsCreate());
	}

	public void addForeignKeyWithCheck(String keys, Row values, String tableName,
		String notFoundMessage) {
		showErrorWithOption(keys, values, findTable(tableName).getKey(), notFoundMessage);
		showWarning(keys, values, tableName);
	}

	public void addUniqueKey(Holder data, Holder entity, String procName,
		String columnValue) {
		// The key column is always CODIGO; procName is looked up as a search dialog name, and
		// columnValue becomes the not-found message.
		addForeignKeyWithCheck("CODIGO", new Row(data, entity), procName,
			columnValue);
	}

	public void addUniqueKey(Holder data, Holder entity, String procName) {
		addUniqueKey(data, entity, procName, null);
	}

	// Fails with the given message when the field is empty.

	public void addRequired(Holder field, String tableName) {
		// tableName is the message of the MissingFieldException raised when the field is null at
		// check time.
		showResultFor(field, new RequiredCheck(this, this, field,
			tableName));
	}

	public void addRequiredByName(String fieldName, String tableName) {
		addRequired(bindings.holderOf(fieldName), tableName);
	}

	public void addDefault(Holder field, Object value, String tableName) {
		addRequired(field, tableName);
		setValue(field, value);
	}

	// Sets the default value when the field is empty.

	public void addDefault(Holder field, Object value) {
		// The task fills the field only if it is null when the checks run, and setValue records
		// the default for clearToDefaults.
		showResultFor(field, new RecordFrameDefaultValueTask(this, this, field, value));
		setValue(field, value);
	}

	@Override
	public void showResult(BackgroundTask task) {
		showResultFor(null, task);
	}

	@Override
	public void showResultFor(Holder field, BackgroundTask task) {
		FormHelper.bindAction(field, task);
		if (deferredChecks == null) deferredChecks = new LinkedHashMap();
		// Registering the same task twice keeps its first field and position.
		if (!deferredChecks.containsKey(task))
			deferredChecks.put(task, field);
	}

	// Percolate refresh via foreign keys.

	public void runChecks() throws SQLException {
		// RecordFrameForeignKey.execute() calls back into runChecks(). The flag makes nested calls return
		// at once, and it is reset even on error.
		if (foreignKeys != null && !checking) {
			try {
				checking = true;
				for (RecordFrameForeignKey fk : (ArrayList<RecordFrameForeignKey>) foreignKeys)
					fk.execute();
			} finally {
				checking = false;
			}
		}
	}

	public Row getBindings() {
		return bindings;
	}

	// Invoked from keyboard.

	void clickAcceptButton() {
		getButtons().save.doClick();
	}

	public void addEnterKeyListeners(JComponent... components) {
		for (int i = 0; i < components.length; i++) {
			JComponent component = components[i];
			// ToggleListener components get onToggle(false) before their Enter listener is
			// attached.
			if (component instanceof ToggleListener)
				((ToggleListener)component).onToggle(false);
			component.addKeyListener(new RecordFrameEnterKeyListener(this, components, 
				component));
		}
	}

	public Object getValue(Holder holder) {
		// Returns null when there are no defaults or the holder has none; a Holder default yields
		// that holder's current value.
		if (values == null) return null;
		Object value = values.get(holder);
		if (value instanceof Holder)
			value = ((Holder)value).get();
		return value;
	}

	public void restoreValue(Holder holder) {
		holder.set(getValue(holder));
	}

	public void setValue(Holder holder, Object value) {
		// Setting a default cancels keepValue. Removing before put moves the entry to the end,
		// because put on an existing key keeps its old place in a LinkedHashMap.
		if (savedValues != null) savedValues.remove(holder);
		if (values == null) values = new LinkedHashMap();
		values.remove(holder);
		values.put(holder, value);
		if (value instanceof Holder) {
			value = ((Holder)value).get();
			holder.set(value);
		} else
			holder.set(value);
	}

	public void keepValue(Holder holder) {
		if (savedValues == null) savedValues = new ArrayList();
		savedValues.add(holder);
	}

	@Override
	public void restoreFrame() {
		// Linking and pack() happen only on the first restore, so bindings must be registered
		// before then.
		if (!built) {
			applyLinks();
			built = true;
			pack();
		}
		// Errors while calculating or refreshing are printed; the frame is shown anyway.
		try {
			if (queryPending) calculate();
			refreshAll();
		} catch (SQLException ex) {
			printError(ex);
		}
		super.restoreFrame();
		focusFirst();
	}

	public void setCommandName(String name) {
		if (name == null) {
			commandAction = null;
		} else {
			commandAction = new CommandListener(this, name);
		}
	}

	void refreshAll() throws SQLException {
		new ForeignKeyRefreshTask(this, this).execute();
	}

	void commitTransaction() throws SQLException {
		if (getConnection() != null)
			new RecordFrameCommitTask(this, this).execute();
	}

	void rollbackTransaction() {
		try {
			// Any failure is discarded, so this can run in finally blocks without hiding the
			// original error.
			new RecordFrameRollbackTask(this, this).execute();
		} catch (Throwable ignored) { }
	}

	void cancelWith(Throwable cause) {
		System.out.println("Cancelando...");
		// The rollback comes first, so the error is reported after the transaction is undone.
		rollbackTransaction();
		printError(cause);
	}

	@Override
	public PrintStream getOutput() {
		return getApp().getOutStream();
	}

	@Override
	public PrintStream getErrorOutput() {
		return getApp().getErrStream();
	}

	@Override
	public void printMessage(String message) {
		getApp().printMessage(message);
	}

	@Override
	public void printError(Throwable e) {
		getApp().printError(e);
	}

	public void calculate() throws SQLException {
		new RecordFrameCalculateTask(this, this).execute();
	}

	public void onCalculate() throws SQLException {
	}

	public void showMenu() throws SQLException {
	}

	public void clearToDefaults() throws SQLException {
		// Kept values are read before bindings.clearValues wipes them.
		Object[] array = null;
		if (savedValues != null) {
			array = new Object[savedValues.size()];
			for (int i = 0; i < array.length; i++)
				array[i] = ((Holder)savedValues.get(i)).get();
		}
		bindings.clearValues();
		if (foreignKeys != null) {
			for (RecordFrameForeignKey fk : (ArrayList<RecordFrameForeignKey>) foreignKeys) {
				fk.values.clearValues();
				fk.changes.clearValues();
			}
		}
		if (values != null) {
			for (Map.Entry entry : (Set<Map.Entry>) values.entrySet()) {
				Object value = entry.getValue();
				if (value instanceof Holder)
					value = ((Holder)value).get();
				((Holder)entry.getKey()).set(value);
			}
		}
		if (savedValues != null) {
			// Kept values override defaults unless they are null. If A was kept as X with default
			// Y, A ends at X; if A was kept as null, it keeps Y.
			for (int i = 0; i < array.length; i++) {
				if (array[i] != null)
					((Holder)savedValues.get(i)).set(array[i]);
			}
		}
		runChecks();
	}

}
