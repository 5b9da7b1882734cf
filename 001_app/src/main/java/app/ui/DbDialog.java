package app.ui;

import java.awt.BorderLayout;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.border.EmptyBorder;

import lib.util.DefaultFallbackHolder;
import lib.util.Holder;
import lib.util.TextUtil;

/**
 * Diálogo modal con conexión JDBC, con claves ajenas, procedimientos
 * almacenados y campos vinculados a directorios.
 * 
 * <p>Proporciona navegación con Enter, comprobación de obligatoriedad,
 * control de errores y confirmación o anulación de la transacción.</p>
 */
public class DbDialog extends BaseDialog implements MessageHandler
	{
	/**
	 * The owner is held weakly, so getApp() returns null once the application has been collected.
	 */
	private WeakReference propietario;

	Connection conexión;

	private Row valores;

	private int contadorProcedimientos;
	
	private ArrayList campos;
	
	private HashMap restaurarValores;

	boolean aceptado, cerrarAlAceptar = true;

	private boolean empaquetado;
	
	ArrayList referencias;

	LinkedHashMap enlaces;
	
	LinkedHashSet tareas;
	
	private ArrayList pendientes;

	/**
	 * La transacción se comparte con los campos vinculados.
	 */
	private SortedCursor transacción;

	/**
	 * Barra de botones de los diálogos.
	 */
	private NavigationToolBar barraBotones;

	public DbDialog(Application propietario, String título)
		{
		super(propietario, título, true);
		
		valores = new Row();
		
		// The button bar must exist before initLayout(), which binds the accept and clear actions
		// to its buttons.
		barraBotones = new NavigationToolBar(DbDialog.this);
		this.propietario = new WeakReference(propietario);
		this.conexión = propietario.getConnection();
		initLayout();
		}

	public DbDialog(Application propietario, Connection conexión, String título)
		{
		super(propietario, título, true);
		
		valores = new Row();
		
		barraBotones = new NavigationToolBar(DbDialog.this);
		this.propietario = new WeakReference(propietario);
		this.conexión = conexión;
		initLayout();
		}

	private void initLayout()
		{
		// The shared controller wraps the connection, so the connection must be assigned before
		// this runs.
		transacción = new SortedCursor(conexión);
		
		setBuscarAcción(true);
		setClearAction(true);
		
		JComponent contentPane = (JComponent)getContentPane();
		contentPane.setBorder(new EmptyBorder(4, 4, 4, 4));

		contentPane.add(barraBotones, BorderLayout.NORTH);

		setResizable(false);
		}
	
	// Aplica a los campos vinculados las claves ajenas equivalentes.
	private void aplicarReferencias()
		{
		// There is nothing to do unless both foreign keys and linked fields have been registered.
		if (referencias == null)
			return;
		if (campos == null)
			return;
		
		for (Iterator i=campos.iterator(); i.hasNext();)
			{
			LinkedField preferencia = (LinkedField)i.next();
			String columnasReferencia = preferencia.getValue();
			// The field's value is cut to its first name plus a comma. For example, "EMPRESAS,X"
			// becomes "EMPRESAS," and "EMPRESAS" becomes "EMPRESAS,". This way "EMP" cannot
			// prefix-match "EMPRESAS". A comma at index 0 counts as no comma.
			int i1 = columnasReferencia.indexOf(',');
			if (i1 > 0)
				columnasReferencia = columnasReferencia.substring(0,i1+1);
			else
				columnasReferencia += ',';

			for (Iterator i2=referencias.iterator(); i2.hasNext();)
				{
				ForeignKey lreferencia = (ForeignKey)i2.next();
				if (!matches(lreferencia, preferencia, columnasReferencia)) continue;

				// Every matching foreign key overwrites the field, so the last match in
				// registration order wins.
				preferencia.setValue(lreferencia.sqlText);
				preferencia.ensureRequiredKeys(lreferencia.row);
				preferencia.setSortKey(null);
				}
			}
		}
	
	// Relación entre una clave ajena y un campo vinculado.
	private boolean matches(ForeignKey lreferencia, LinkedField preferencia,
			String columnasReferencia)
		{
		// El texto de la referencia debe empezar por el del campo.
		if (!(lreferencia.sqlText+',').startsWith(columnasReferencia))
			return false;
		// Debe tener el mismo número de claves.
		if (lreferencia.keyColumns.length != preferencia.rule.getColumns().length)
			return false;

		// Las claves deben estar enlazadas a los mismos campos.
		Row p = preferencia.getData();
		// Holders are compared by identity: both rows must share the very same holder objects.
		for (int i=0; i<lreferencia.keyColumns.length; i++)
			{
			String cl = lreferencia.keyColumns[i];
			if (p.holderOf(preferencia.rule.getColumns()[i]) !=
					lreferencia.row.holderOf(cl))
				return false;
			}
		// Las columnas de la referencia que estén en el campo deben coincidir.
		for (int i=0; i<lreferencia.valueColumns.length; i++)
			{
			String lcl = lreferencia.valueColumns[i];
			// Column indexes start at 1, so an index of 0 or less means the field does not have
			// this column, and the column is ignored.
			int idx = p.getColumnIndex(lcl);
			if (idx > 0 && p.holderAt(idx) !=
					lreferencia.row.holderOf(lcl))
				return false;
			}

		return true;
		}

	public Connection getConnection()
		{
		return conexión;
		}

	public Application getApp()
		{ return (Application)propietario.get(); }

	public Row getValues()
		{
		return valores;
		}

	public NavigationKeys getPanel()
		{ return barraBotones.keyNavigator; }

	public void setBuscarAcción(boolean aceptarLibres)
		{
		AcceptAction acción = aceptarLibres ? new AcceptAction(DbDialog.this) : null;
		PreferencesDialog.bindButton(barraBotones.acceptButton, "Aceptar", acción);
		}

	public void setClearAction(boolean limpiarLibres)
		{
		ClearAction acción = limpiarLibres ? new ClearAction(this) : null;
		barraBotones.clearButton.setActionListener(acción);
		}
	
	/**
	 * Cerrar el diálogo al aceptar.
	 */
	public void setCerrarAlAceptar(boolean cerrarAlAceptar)
		{
		this.cerrarAlAceptar = cerrarAlAceptar;
		}

	// Métodos que puede anular.
	// ------------------------------------------------------------------------

	/**
	 * @see AcceptAction
	 */
	public boolean validarDiálogo()
		{
		return true;
		}

	public boolean confirmarLimpiar()
		{
		return Dialogs.confirm(DbDialog.this,
				getTitle(), "¿Desea limpiar el diálogo?",
				"Sí", "No", Dialogs.QUESTION);
		}

	// ------------------------------------------------------------------------

	public boolean isAccepted()
		{ return aceptado; }

	/**
	 * Returns a copy only after an accepted close. Otherwise it returns null.
	 */
	public Row snapshot()
		{ return (aceptado ? new Row(valores) : null); }

	public void clearAll() throws SQLException
		{
		new DbDialogClearTask(DbDialog.this, DbDialog.this).execute();
		focusFirst();
		}

	/**
	 * The pending values are read before anything is cleared, so they survive the clear. The order
	 * is: clear, restore the defaults, reapply the non-null pending values, then reload every
	 * foreign key.
	 */
	public void clearToDefaults() throws SQLException
		{
		Object valores2[] = null;
		if (pendientes != null)
			{
			valores2 = new Object[pendientes.size()];
			for (int i=0; i<valores2.length; i++)
				valores2[i] = ((Holder)pendientes.get(i)).get();
			}
		
		valores.clearValues();
		if (referencias != null)
			{
			for (int i=0; i<referencias.size(); i++)
				{
				ForeignKey p = (ForeignKey)referencias.get(i);

				p.row.clearValues();
				p.keyRow.clearValues();
				}
			}
		
		// Restaurar valores por defecto.
		if (restaurarValores != null)
			{
			for (Iterator i=restaurarValores.entrySet().iterator(); i.hasNext();)
				{
				Map.Entry e = (Map.Entry)i.next();
				Object valor = e.getValue();
				// A Holder default is copied from its current value at clear time, not from its
				// value at registration.
				if (valor instanceof Holder)
					valor = ((Holder)valor).get();
				((Holder)e.getKey()).set(valor);
				}
			}
		
		// Restaurar valores pendientes.
		if (pendientes != null)
			for (int i=0; i<valores2.length; i++)
				{
				// A null pending value leaves the restored default in place.
				if (valores2[i] == null)
					continue;
				((Holder)pendientes.get(i)).set(valores2[i]);
				}
		
		runForeignKeys();
		}
	
	public JComponent findEnabledField()
		{
		int e = valores.getColumnCount();
		// Columns start at 1. Returns the first enabled component in column order, or null if none
		// is enabled.
		for (int i=1; i<=e; i++)
			{
			JComponent c;
			Holder p = valores.holderAt(i);
			if (p instanceof JComponent && (c=(JComponent)p).isEnabled())
				return c;
			}
		
		return null;
		}

	public void focusFirst()
		{
		JComponent c = findEnabledField();
		if (c == null)
			return;
		UiHelper.requestFocusLater(c);
		}

	// Enlazar columnas y ejecutar procedimiento almacenado.
	// ------------------------------------------------------------------------

	@Override
	public void showErrorWithOption(String columnasClaves, Row r, String procedimiento,
			String sugerencia)
		{
		// This is thrown even with assertions disabled. Every foreign key must be registered
		// before the first addProcedure() call.
		if (contadorProcedimientos > 0)
			throw new AssertionError(
					"Las claves ajenas deben indicarse antes que las llamadas a procedimientos almacenados.");

		if (referencias == null)
			referencias = new ArrayList();
		referencias.add(new ForeignKey(DbDialog.this,
				columnasClaves, r, procedimiento, sugerencia));
		}

	@Override
	public void showError(String columnasClaves, Row r, String procedimiento)
		{ showErrorWithOption(columnasClaves, r, procedimiento, null); }

	public final void addProcedure(String columnasClaves, Row r, String procedimiento)
		{
		if (referencias == null)
			throw new AssertionError(
					"Las llamadas a procedimientos almacenados deben indicarse después de las claves ajenas.");

		// The counter numbers the procedures P1, P2, and so on. It is incremented even if no
		// foreign key matches below.
		contadorProcedimientos++;

		boolean asociado = false;
		// Al indicar las columnas se admite el alias.
		String cls[] = TextUtil.splitCsv(columnasClaves);
		String verdaderos[] = TextUtil.splitCsv(r.formatColumns(cls));
		for (Iterator i=referencias.iterator(); i.hasNext();)
			{
			ForeignKey referencia = (ForeignKey)i.next();

			StringBuilder sql2 = new StringBuilder(referencia.sqlText);
			// The map is keyed by identity, so two holders with equal values still stay distinct.
			IdentityHashMap mapa = new IdentityHashMap();
			LinkedHashMap buffer = new LinkedHashMap();
			for (int i1=1; i1<=referencia.row.getColumnCount(); i1++)
				{
				String cl = referencia.row.getColumnName(i1);
				Holder p = referencia.row.holderAt(i1);
				buffer.put(cl, p);
				mapa.put(p, cl);
				}

			boolean comprobar = true;
			// The procedure attaches only to a foreign key whose row holds every key holder of r.
			for (int i1=0; i1<cls.length; i1++)
				comprobar &= mapa.containsKey(r.holderOf(cls[i1]));
			if (!comprobar)
				continue;
			asociado = true;

			ArrayList lista = new ArrayList();
			lista.addAll(Arrays.asList(referencia.valueColumns));

			// Datos del procedimiento que serán devueltos.
			for (int i1=0; i1<verdaderos.length; i1++)
				{
				// Returned columns are renamed "P<n>.<column>" so that two procedures cannot
				// collide on a column name.
				String cl = "P" + contadorProcedimientos + '.' + verdaderos[i1];
				Holder p = r.holderOf(verdaderos[i1]);
				buffer.put(cl, p);
				// Si devuelve su valor debe aparecer como obligatorio.
				if (!(p instanceof DefaultFallbackHolder))
					lista.add(cl);
				}

			// For example, sqlText "EMPRESAS", procedure "CENTROS" and key column CODIGO give
			// "EMPRESAS,CENTROS (CODIGO) P1".
			sql2.append(',');
			sql2.append(procedimiento);
			sql2.append(" (");
			for (int i1=0; i1<cls.length; i1++)
				{ if (i1 > 0) sql2.append(','); sql2.append((String)mapa.get(r.holderOf(cls[i1]))); }
			sql2.append(") P");
			sql2.append(contadorProcedimientos);

			referencia.sqlText = sql2.toString();
			// Las referencias de los campos pueden cambiar.
			referencia.valueColumns = (String[])lista.toArray(new String[lista.size()]);

			// The row is rebuilt in buffer order: the original columns first, then the procedure
			// columns.
			referencia.row = new Row();
			for (Iterator i2=buffer.entrySet().iterator(); i2.hasNext();)
				{
				Map.Entry entrada = (Map.Entry)i2.next();
				String cl = (String)entrada.getKey();
				referencia.row.addColumn(cl, (Holder)entrada.getValue());
				}
			}

		// At least one foreign key must depend on the procedure.
		if (!asociado)
			throw new AssertionError(
					"No se ha encontrado ninguna clave ajena" +
					" de la que dependa el procedimiento almacenado.");
		}

	public void addLinkedField(String nombres, Row r, LookupDialog directorio,
			boolean permitirNuevos)
		{
		if (campos == null)
			campos = new ArrayList();

		String columnas[] = TextUtil.splitCsv(nombres);
		for (int i=0; i<columnas.length; i++)
			{
			String n = columnas[i];

			// Only columns whose holder is a JComponent get a linked field. Other columns are
			// skipped silently.
			if (!r.isInstanceOf(n, JComponent.class))
				continue;
			campos.add(
				new LinkedField(DbDialog.this,
					n, barraBotones.keyNavigator, transacción, r,
					directorio, permitirNuevos));
			}
		}

	public void addLinkedField(String nombres, Row r, LookupDialog directorio)
		{ addLinkedField(nombres, r, directorio, directorio.isAllowsCreate()); }

	public void addLinkedField(String nombres, Row r, String directorioId, boolean permitirNuevos)
		{ addLinkedField(nombres, r, getApp().getSearchDialog(directorioId), permitirNuevos); }

	@Override
	public void showWarning(String nombres, Row r, String directorioId)
		{ addLinkedField(nombres, r, getApp().getSearchDialog(directorioId)); }

	// Agrupación.
	// ------------------------------------------------------------------------

	/**
	 * Registra la clave ajena y vincula cada una de sus columnas al
	 * directorio indicado.
	 * 
	 * @param nombres
	 * @param r
	 * @param procedimientoSql
	 * @param sugerencia
	 */
	public void addLinkedForeignKey(String nombres, Row r, String procedimientoSql,
			String sugerencia)
		{
		// The same string serves as the procedure and as the search dialog id. Because this
		// registers a foreign key, it must come before any addProcedure().
		showErrorWithOption(nombres, r, procedimientoSql, sugerencia);
		
		String columnas[] = TextUtil.splitCsv(nombres);
		for (int i=0; i<columnas.length; i++)
			{
			String nombre = columnas[i];
			showWarning(nombre, r, procedimientoSql);
			}
		}
	
	public void addKeyPair(Holder p, Holder descripción, 
			String procedimientoSql, String sugerencia)
		{ addLinkedForeignKey("CODIGO", new Row(p, descripción), procedimientoSql, sugerencia); }
	
	public void addRequiredCheck(Holder p, String error)
		{ showResultFor(p, new RequiredCheckTask(DbDialog.this, DbDialog.this, p, error)); }
	
	public void addDefaultValue(Holder p, Object valor)
		{ 
		// The value is used three times: as a fill-in at accept time when the field is null, as
		// the restore value on clear, and as the current value right away.
		showResultFor(p, new DefaultValueTask(DbDialog.this, DbDialog.this, p, valor));
		setValue(p, valor);
		}
	
	@Override
	public void showResult(BackgroundTask tarea)
		{ showResultFor((Holder)null, tarea); }
	
	@Override
	public void showResultFor(Holder p, BackgroundTask tarea)
		{
		// Only the first holder registered for a task is kept. The insertion order of the map is
		// the order in which the actions run.
		FormHelper.bindAction(p, tarea);
		if (enlaces == null)
			enlaces = new LinkedHashMap();
		if (!enlaces.containsKey(tarea))
			enlaces.put(tarea, p);
		}
	
	/**
	 * Modificar el valor restaurado cuando se limpie el diálogo.
	 * 
	 * @param valores Campo a restaurar
	 * @param p Valor constante o campo del que se copia
	 */
	public void setValue(Holder valores, Object p)
		{
		// A field with a restore value is no longer pending, so a clear resets it instead of
		// keeping what was typed.
		if (pendientes != null)
			pendientes.remove(valores);
		if (restaurarValores == null)
			restaurarValores = new LinkedHashMap();
		// The entry is removed before put so that it moves to the end of the insertion order. A
		// put on an existing key would keep the old position.
		restaurarValores.remove(valores);
		restaurarValores.put(valores, p);

		if (p instanceof Holder)
			valores.set(((Holder)p).get());
		else
			valores.set(p);
		}
	
	public void addPending(Holder valores)
		{
		if (pendientes == null)
			pendientes = new ArrayList();
		// Duplicates are not checked. Non-null pending values survive clearToDefaults().
		pendientes.add(valores);
		}
	
	/**
	 * Ejecuta todas las claves ajenas.
	 * 
	 * @throws SQLException
	 */
	public void runForeignKeys() throws SQLException
		{
		if (referencias == null)
			return;
		for (Iterator i=referencias.iterator(); i.hasNext();)
			{
			ForeignKey p = (ForeignKey)i.next();
			p.run();
			}
		}
	
	/**
	 * Pulsa el botón Aceptar tras un Enter.
	 */
	void clickAccept()
		{
		barraBotones.acceptButton.doClick();
		}
	
	/**
	 * Hace que Enter en el componente pulse el botón Aceptar.
	 * 
	 * @param c
	 */
	public void addEnterKeyListener(JComponent c)
		{
		if (c instanceof ToggleListener)
			((ToggleListener)c).onToggle(false);
		c.addKeyListener(new EnterKeyListener(DbDialog.this));
		}
	
	// Eventos.
	// ------------------------------------------------------------------------
	
	/**
	 * Cálculos previos a confirmar la transacción.
	 * 
	 * @throws SQLException
	 */
	public void calculateTask() throws SQLException
		{}
	
	public void init() throws SQLException
		{ new CalculateTask(DbDialog.this, DbDialog.this).execute(); }
	
	// Tareas programadas.
	// ------------------------------------------------------------------------
	
	/**
	 * Ejecuta las claves ajenas en una tarea.
	 */
	void commitTask() throws SQLException
		{ new ForeignKeyTask(DbDialog.this, DbDialog.this).execute(); }

	@Override
	public void showCentered()
		{
		// Asked from a task on the worker (an onLoad), the modal dialog is shown later on the
		// event thread, so the task ends and the dialog's own tasks can use the worker.
		if (!java.awt.EventQueue.isDispatchThread())
			{
			java.awt.EventQueue.invokeLater(new ShowDialogTask(this));
			return;
			}
		try
			{
			// Permite capturar la SQLException de las tareas.
			if (false)
				throw (SQLException)null;
			// The references are applied and the dialog is packed only on the first show. The
			// foreign keys are rerun on every show.
			if (!empaquetado)
				{
				aplicarReferencias();
				empaquetado = true;
				pack();
				}
			
			commitTask();
			}
		catch (SQLException ex)
			{ logError(ex); }

		// Every show starts unaccepted, so a previous acceptance does not carry over.
		aceptado = false;
		focusFirst();
		super.showCentered();
		}

	/**
	 * Invocado desde la acción Aceptar.
	 */
	void rollbackPending() throws SQLException
		{
		// This runs the foreign key lookups, the linked actions and the extra tasks, but only if
		// any of them are registered.
		if (referencias == null && enlaces == null && tareas == null)
			return;
		new RefreshTask(DbDialog.this, DbDialog.this).execute();
		}
	
	final void commit() throws SQLException
		{ new CommitTask(DbDialog.this, DbDialog.this).execute(); }
	
	final void rollback()
		{
		// Every error is swallowed so this can run from finally blocks without masking the
		// original failure.
		try
			{ new RollbackTask(DbDialog.this, DbDialog.this).execute(); }
		catch (Throwable ex)
			{}
		}
	
	void cancelWith(Throwable ex)
		{
		System.out.println("Cancelando...");
		// The transaction is rolled back before the error is reported.
		rollback();
		logError(ex);
		}
	
	// Implementación de MessageHandler.
	// ------------------------------------------------------------------------
	
	@Override
	public PrintStream getOutput()
		{ return getApp().getOutStream(); }
	
	@Override
	public PrintStream getErrorOutput()
		{ return getApp().getErrStream(); }
		
	@Override
	public void log(String mensaje)
		{ getApp().printMessage(mensaje); }

	@Override
	public void logError(Throwable ex)
		{ getApp().printError(ex); }
	}
