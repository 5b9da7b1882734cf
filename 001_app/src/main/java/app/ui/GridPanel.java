package app.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.lang.ref.WeakReference;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

import lib.util.Converter;
import lib.util.Holder;
import lib.util.TextUtil;

/**
 * Grilla de múltiples registros con botones de navegación por páginas.
 */
public class GridPanel extends JPanel
{
	/**
	 * Headers occupy grid row 0 and row cells start at row 1; column i sits at grid x 1+i.
	 */
	JPanel gridPanel = new JPanel(new GridBagLayout());
	PagerButton
		firstButton = new PagerButton(this, Icons.firstVerticalIcon),
		prevButton = new PagerButton(this, Icons.previousVerticalIcon),
		nextButton = new PagerButton(this, Icons.nextVerticalIcon),
		lastButton = new PagerButton(this, Icons.lastVerticalIcon);

	/**
	 * Held weakly, so getOwner returns null once the Application is collected, and getConnection,
	 * getContext and the lookup bindings would then throw.
	 */
	private WeakReference ownerRef;

	/**
	 * Template record: every visible row, every control record handed to the consumer, and
	 * createRow are empty copies of it, so all share its columns.
	 */
	Row rowPool = new Row();
	ArrayList visibleRows;
	ArrayList dataRows = new ArrayList();
	ArrayList columnDefs = new ArrayList();
	/**
	 * Starts at 4 so that bind builds four rows; fitRows keeps it equal to visibleRows.size().
	 */
	int
		visibleRowCount = 4,
		currentRow = 0, focusRow = 0; // Fila corriente entre las visibles; columna que recibe el foco al paginar.
	private int minVisibleRows = 4; // cantidad mínima de filas mostradas.
	/**
	 * updateRows keeps this between 0 and dataRows.size() - visibleRows.size().
	 */
	int rowOffset = 0; // índice del primer registro visible.

	private Converter consumer;
	private ArrayList reloadTasks;

	ArrayList rowFilters;

	boolean pendingRefresh = false;

	Timer resizeTimer;

	/**
	 * Color de fondo de selección conforme al look&feel por omisión.
	 */
	static final Color selectionColor = new JTextField().getSelectionColor();

	/**
	 * Construye un objeto con una grilla de controles y un panel de botones (primero, anterior, siguiente, último) a la derecha.
	 */
	public GridPanel(Application app)
	{
		this(app, null);
	}

	/**
	 * Construye un objeto con una grilla de controles y un panel de botones (primero, anterior, siguiente, último) a la derecha.
	 */
	public GridPanel(Application app, String title)
	{
		super(new BorderLayout());
		ownerRef = new WeakReference(app);

		setBorder(new EmptyBorder(2, 2, 2, 2));

		gridPanel.setBorder(new MatteBorder(0, 0, 1, 1, UiHelper.borderGrey));

		JPanel grid = new JPanel(new BorderLayout());
		if (title != null) {
			JLabel label = new JLabel(title);
			label.setBorder(new CompoundBorder(
				new MatteBorder(1, 1, 0, 1, UiHelper.borderGrey),
				new EmptyBorder(0, 6, 0, 0)
			));
			grid.add(label, BorderLayout.NORTH);
		}
		grid.add(gridPanel, BorderLayout.CENTER);
		grid.add(buildNavPanel(), BorderLayout.EAST);

		add(grid, BorderLayout.NORTH);

		// Rows are refit on every resize event, while the timer fires adjustDivider only once, 333
		// ms after the last resize.
		addComponentListener(new GridResizeListener(this));

		DividerFitListener fitListener = new DividerFitListener(this);
		resizeTimer = new Timer(333, fitListener);
		resizeTimer.setInitialDelay(333);
		resizeTimer.setRepeats(false);
	}

	/**
	 * Especifica el objeto que recibirá el registro de controles de cada fila creada.
	 *
	 * @param consumer Receptor de los registros de controles.
	 */
	public void bind(Converter consumer)
	{
		// Only one bind is allowed. Headers and cells are built from the columns registered at
		// this moment.
		if (visibleRows != null) throw new AssertionError();

		this.consumer = consumer;
		initLayout();
		visibleRows = new ArrayList();
		for (int i = 0; i < visibleRowCount; i++) addRow();
	}

	/**
	 * Limpia las filas visibles y, si hay datos cargados, los descarta y ejecuta las tareas de recarga.
	 */
	public void refresh()
	{
		// Needs bind to have run first; visibleRows is null until then.
		for (Iterator it = visibleRows.iterator(); it.hasNext();)
		{
			Row row = (Row) it.next();
			row.clearValues();
		}

		// With no loaded data only the shown rows are cleared and no reload runs.
		if (dataRows.size() > 0)
		{
			dataRows.clear();
			try
			{
				if (false) throw (SQLException) null; // Mantiene la captura aunque notifyReload no declare SQLException.
				notifyReload();
			}
			catch (SQLException ex)
			{
				// Only the message and stack trace are carried over; the SQLException is not set
				// as the cause.
				RuntimeException wrapped = new RuntimeException(ex.getMessage());
				wrapped.setStackTrace(ex.getStackTrace());
				throw wrapped;
			}
		}
	}

	/**
	 * Number of stored rows (the visible blank rows are not counted).
	 */
	public int rowCount()
	{
		return dataRows.size();
	}

	/**
	 * Value of column col (1-based) of stored row index.
	 */
	public Object valueAt(int index, int col)
	{
		return ((Row) dataRows.get(index)).getValue(col);
	}

	public void addReloadTask(BackgroundTask task)
	{
		if (reloadTasks == null){reloadTasks = new ArrayList();}
		reloadTasks.add(task);
	}

	/**
	 * Closes each registered task in registration order; the first SQLException stops the
	 * remaining ones.
	 */
	public void runReloadTasks() throws SQLException
	{
		if (reloadTasks != null)
		{
			for (Iterator it = reloadTasks.iterator(); it.hasNext();)
			{
				((BackgroundTask) it.next()).perform();
			}
		}
	}

	/**
	 * Wraps the registered tasks in a GridReloadTask, whose perform runs runReloadTasks. Does nothing
	 * when no task was added.
	 */
	public void notifyReload()
	{
		if (reloadTasks != null)
		{
			// Errors of the tasks are printed; the grid keeps its rows.
			try
			{
				new GridReloadTask(this, BaseFrame.getOut(this)).execute();
			}
			catch (SQLException ex)
			{
				BaseFrame.printError(this, ex);
			}
		}
	}

	/**
	 * Reads the laid-out position of the first cell, so it stays 0 until the panel has been laid
	 * out.
	 */
	final int headerHeight()
	{
		EditableGridCell c = getVisibleCell(0, 0);

		return c == null? 0: c.getComponent().getY(); // En la primera fila, la coordenada Y de los controles es la altura de las cabeceras.
	}

	/**
	 * Needs at least two visible rows. Example: headers 20 px high and second row at y = 42 give a
	 * row height of 22.
	 */
	private int rowHeight()
	{
		EditableGridCell c = getVisibleCell(0, 1);

		return c == null? 0: c.getComponent().getY() - headerHeight(); // La diferencia entre las coordenadas Y de las dos primeras filas es la altura de la fila.
	}

	public void setMinVisibleRows(int minVisibleRows)
	{
		// Matches fitRows, which never removes rows below four.
		if (minVisibleRows < 4) throw new AssertionError();

		this.minVisibleRows = minVisibleRows;
	}

	/**
	 * Exige como mínimo la altura de las cabeceras y de las filas mínimas, más los bordes del contenedor.
	 */
	@Override
	public Dimension getMinimumSize()
	{
		Dimension d = super.getMinimumSize();
		if (visibleRows != null)
		{
			Insets i = getInsets();

			// Example: insets 2 + 2, headers 20, 4 rows of 22 give 4 + 1 + 20 + 88 = 113. The
			// extra 1 matches the one counted in fitRows.
			d.height = i.top + i.bottom + 1 + headerHeight() + minVisibleRows * rowHeight();
		}
		return d;
	}

	public int getDataCount()
	{
		return dataRows.size();
	}

	/**
	 * @return Registro de datos correspondiente a la fila indicada.
	 */
	public Row getDataRow(int row)
	{
		return (Row) dataRows.get(row);
	}

	/**
	 * @return Valor de la columna indicada por índice, en la fila indicada.
	 */
	public Object getCell(int row, int col)
	{
		return getDataRow(row).getValue(col);
	}

	/**
	 * @return Valor de la columna indicada por nombre, en la fila indicada.
	 */
	public Object getCellByName(int row, String name)
	{
		return getDataRow(row).getValueByName(name);
	}

	/**
	 * Instancia un registro vacío con las columnas de la grilla.
	 *
	 * @return Registro congruente con las columnas de la grilla.
	 */
	public Row createRow()
	{
		return rowPool.emptyCopy();
	}

	/**
	 * Prepara las filas a mostrar.
	 * La lista recibida queda vinculada con la instancia, por lo que no conviene modificarla después.
	 *
	 * @param data Datos a mostrar.
	 */
	public void setDataRows(ArrayList data)
	{
		// rowOffset and currentRow are not reset; refreshRows clamps them to the new size.
		dataRows = data;
		refreshRows();
		try
		{
			if (false) throw (SQLException) null; // Mantiene la captura aunque notifyReload no declare SQLException.
			notifyReload();
		}
		catch (SQLException ex)
		{
			RuntimeException wrapped = new RuntimeException(ex.getMessage());
			wrapped.setStackTrace(ex.getStackTrace());
			throw wrapped;
		}
	}

	/**
	 * The column comes first; callers pass focusRow as the column.
	 */
	final EditableGridCell getVisibleCell(int col, int row)
	{
		Row row2 = (Row) visibleRows.get(row);
		return (EditableGridCell) row2.holderAt(1 + col);
	}

	final void goFirst()
	{
		rowOffset = 0;
		refreshRows();
		getVisibleCell(focusRow, 0).focusCell();
	}

	final void goPrevPage()
	{
		// With 5 visible rows the offset moves by 4, so the top row of the old page becomes the
		// bottom row of the new one.
		rowOffset -= visibleRows.size() - 1; // Menos uno por la sobreposición.
		refreshRows();
		getVisibleCell(focusRow, currentRow).focusCell();
	}

	final void scrollUp()
	{
		if (rowOffset > 0)
		{
			rowOffset--;
			refreshRows();
		}
	}

	final void scrollDown()
	{
		// Stops once the last record is on the last visible row. With fewer records than rows
		// there is no scrolling.
		if (rowOffset < dataRows.size() - visibleRows.size())
		{
			rowOffset++;
			refreshRows();
		}
	}

	final void goNextPage()
	{
		rowOffset += visibleRows.size() - 1; // Menos uno por la sobreposición.
		refreshRows();
		getVisibleCell(focusRow, currentRow).focusCell();
	}

	final void goLast()
	{
		// Deliberately past the end; updateRows clamps it to the last full page and makes the last
		// visible row current.
		rowOffset = dataRows.size();
		refreshRows();
		getVisibleCell(focusRow, currentRow).focusCell();
	}

	final void refreshRows()
	{
		updateRows(false);
	}

	/**
	 * Example: 10 records, 4 visible rows, offset 8. The offset becomes 6 and the current row
	 * becomes 3.
	 */
	void updateRows(boolean append)
	{
		int visCount = visibleRows.size();
		int datCount = dataRows.size();

		// Acota el desplazamiento.
		if (rowOffset < 0)
		{
			rowOffset = 0;
			currentRow = 0;
		}
		else
		if (rowOffset >= datCount - 1 || datCount > visCount && rowOffset > datCount - visCount)
		{
			currentRow = visCount - 1;
		}

		// With fewer records than rows the offset is 0, and rows with no record are cleared below.
		if (datCount < visCount) rowOffset = 0;
		else
		if (rowOffset > datCount - visCount) rowOffset = datCount - visCount;

		if (append && currentRow == visCount) ++rowOffset;

		for (int i = 0; i < visCount; i++)
		{
			int j = rowOffset + i;
			Row r2 = (Row) visibleRows.get(i);
			if (j < datCount) { r2.copyFrom((Row) dataRows.get(j)); }
			else { r2.clearValues(); }
		}

		// Acota el registro corriente.
		if (currentRow > datCount - 1)
		{
			currentRow = datCount - 1;
			if (append) { ++currentRow; }
		}

		if (currentRow > visCount - 1) currentRow = visCount - 1;
		if (currentRow < 0) currentRow = 0;

		// Only the icon changes to show whether more records lie that way; the buttons stay
		// clickable.
		firstButton.setShownIcon(rowOffset > 0);
		prevButton.setShownIcon(rowOffset > 0);
		nextButton.setShownIcon(rowOffset + visCount < datCount);
		lastButton.setShownIcon(rowOffset + visCount < datCount);
	}

	private JPanel buildNavPanel()
	{
		firstButton.setToolTipText("Primero    Ctrl+Inicio");
		firstButton.addActionListener(new GridFirstPageListener(this));
		prevButton.setToolTipText("P\u00e1gina Anterior    ReP\u00e1g");
		prevButton.addActionListener(new PrevPageListener(this));
		nextButton.setToolTipText("P\u00e1gina Siguiente    AvP\u00e1g");
		nextButton.addActionListener(new GridNextPageListener(this));
		lastButton.setToolTipText("\u00daltimo    Ctrl+Fin");
		lastButton.addActionListener(new GridLastPageListener(this));

		JLabel enterLbl = new HeaderLabel(this, Icons.enterIcon);
		// One pixel of padding on the right makes the label width even.
		if (Icons.enterIcon.getIconWidth() % 2 > 0)
		{
			enterLbl.setBorder(new EmptyBorder(0, 0, 0, 1));
		}

		JToolBar p1 = new JToolBar(JToolBar.VERTICAL);
		p1.setFloatable(false);
		p1.setBackground(null);
		p1.setBorderPainted(true);
		p1.setBorder(null);
		p1.add(firstButton);
		p1.add(prevButton);

		JPanel leftPanel = new JPanel(new BorderLayout());
		leftPanel.add(enterLbl, BorderLayout.NORTH);
		leftPanel.add(p1, BorderLayout.CENTER);

		JToolBar p2 = new JToolBar(JToolBar.VERTICAL);
		p2.setFloatable(false);
		p2.setBackground(null);
		p2.setBorderPainted(true);
		p2.setBorder(null);
		p2.add(nextButton);
		p2.add(lastButton);

		JPanel rightPanel = new JPanel(new BorderLayout());
		rightPanel.add(leftPanel, BorderLayout.NORTH);
		rightPanel.add(p2, BorderLayout.SOUTH);

		if (UiHelper.isCrossPlatformLookAndFeel())
		{
			rightPanel.setBorder(new CompoundBorder
			(
				new MatteBorder(1, 0, 1, 1, UiHelper.borderGrey),
				new EmptyBorder(0, 1, 0, 0)
			));
		}
		else
		{
			rightPanel.setBorder(new MatteBorder(1, 0, 1, 1, UiHelper.borderGrey));
		}

		return rightPanel;
	}

	/**
	 * Prepara las etiquetas en el área de cabeceras de la grilla.
	 */
	private void initLayout()
	{
		GridBagLayout layout = (GridBagLayout) gridPanel.getLayout();
		GridBagConstraints c = new GridBagConstraints();

		// Genera las etiquetas de las cabeceras de la grilla.
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.weighty = 0.0;
		c.anchor = GridBagConstraints.CENTER;
		c.fill = GridBagConstraints.BOTH;
		for (int i = 0; i < columnDefs.size(); i++)
		{
			GridColumn def = (GridColumn) columnDefs.get(i);
			c.gridx = 1+i;
			// def.row is the control kind used in addRow, with 2 meaning the wide column. A weight
			// of 1000 against 1.0 gives it almost all extra width.
			c.weightx = def.row == 2? 1000.0: 1.0; // Pondera con un valor muy alto la columna que recibirá el ancho sobrante.

			JComponent label;
			StringTokenizer tokens = new StringTokenizer(def.title, "\n");
			int tokenCount = tokens.countTokens();

			// A title that is empty or only newlines gets an empty label. "A\nB" gives two centred
			// labels stacked in a two-row GridLayout.
			if (tokenCount == 0) label = new JLabel();
			else
			{
				JPanel label2 = new JPanel(new GridLayout(tokenCount, 0));
				label = label2;
				while (tokens.hasMoreElements())
				{
					label2.add(new JLabel(tokens.nextToken(), SwingConstants.CENTER)); // Una etiqueta por cada línea del título.
				}
			}
			label.setBorder(new CompoundBorder
			(
				new MatteBorder(1, 1, 0, 0, UiHelper.borderGrey),
				new EmptyBorder(0, 1, 0, 1)
			));
			layout.setConstraints(label, c);
			gridPanel.add(label);
		}
	}

	/**
	 * Agrega una fila completa de controles.
	 */
	private void addRow()
	{
		// The new row goes right after the existing ones, at grid row 1+rowIndex below the
		// headers.
		int rowIndex = visibleRows.size();

		GridBagLayout layout = (GridBagLayout) gridPanel.getLayout();
		GridBagConstraints c = new GridBagConstraints();

		c.gridx = 0;
		c.gridy = 1+rowIndex; // +1 por la fila de cabeceras.
		c.gridwidth = 1;
		c.gridheight = 1;
		c.weighty = 0.0;
		c.anchor = GridBagConstraints.CENTER;
		c.fill = GridBagConstraints.BOTH;

		Row row = rowPool.emptyCopy(); // Celdas de la nueva fila.
		Row flyRow = rowPool.emptyCopy(); // Controles de la nueva fila, para el consumer.
		visibleRows.add(row);

		for (int cellIndex = 0, i = 0; i < columnDefs.size(); i++, cellIndex++)
		{
			GridColumn def = (GridColumn) columnDefs.get(i);
			c.weightx = 1.0;

			CodeTextField field;
			// Kinds 0 to 5 only; any other kind throws.
			switch (def.row)
			{
				case 0:
					field = new RowLabelField(this, def.column);
					break;

				case 1:
					field = new RowTextField(this, def.column);
					break;

				case 2:
					c.weightx = 1000.0;
					field = new RowSearchField(this, def.column);
					field.setLimitLength(false);
					break;

				case 3:
					field = new RowCheckBox(this);
					break;

				case 4:
					field = new RowComboBox(this);
					break;

				case 5:
					field = new RowLookupField(this, def.column, def.width);
					break;

				default: throw new AssertionError();
			}

			field.onToggle(false);
			field.onState(false);
			field.setEnabled(def.active);

			// Tab and Shift+Tab reach the field as key events instead of moving focus.
			field.setFocusTraversalKeysEnabled(false);

			c.gridx = 1+i;
			layout.setConstraints(field, c);
			gridPanel.add(field);
			// The row keeps the cells, while flyRow keeps the bare controls. The consumer gets
			// flyRow once per created row, including rows fitRows adds later.
			row.setHolderOf(def.name, new EditableGridCell(this, cellIndex, rowIndex, field));
			flyRow.setHolderOf(def.name, field);
		}
		if (consumer != null) consumer.convert(flyRow);
	}

	/**
	 * Agrega una columna de texto a la grilla.
	 *
	 * @param name Nombre de la columna.
	 * @param title Título de la cabecera; puede tener varias líneas separadas por "\n".
	 * @param width Ancho en columnas del campo.
	 */
	public void addTextColumn(String name, String title, int width)
	{
		new GridColumn(this, name, title, 1, width, 0);
	}

	/**
	 * Agrega una columna de texto que recibe el ancho sobrante de la grilla.
	 *
	 * @param name Nombre de la columna.
	 * @param title Título de la cabecera; puede tener varias líneas separadas por "\n".
	 * @param width Ancho en columnas del campo.
	 */
	public void addWideColumn(String name, String title, int width)
	{
		new GridColumn(this, name, title, 2, width, 0);
	}

	/**
	 * Agrega una columna de búsqueda a la grilla.
	 *
	 * @param name Nombre de la columna.
	 * @param title Título de la cabecera; puede tener varias líneas separadas por "\n".
	 * @param width Ancho en columnas del campo.
	 * @param length Longitud del campo.
	 */
	public void addLookupColumn(String name, String title, int width, int length)
	{
		new GridColumn(this, name, title, 5, width, length);
	}

	public Connection getConnection()
	{
		return getOwner().getConnection();
	}

	public Application getOwner()
	{
		return (Application) ownerRef.get();
	}

	public NavigationKeys getContext()
	{
		Component c = UiHelper.findWindowAncestor(this);
		// Inside a DbDialog the dialog's panel is used; otherwise the owner's tool bar panel.
		return c instanceof DbDialog? ((DbDialog) c).getPanel(): getOwner().getToolBar().actions;
	}

	LookupDialog findTable(String tableName)
	{
		return getOwner().getSearchDialog(tableName);
	}

	public void addFilter(String tableColumn, Row gridColumn, String tableColumn2, String gridColumn2)
	{
		if (rowFilters == null) rowFilters = new ArrayList();
		DependentLookup lookup = new DependentLookup(this, TextUtil.splitCsv(tableColumn), gridColumn, tableColumn2, gridColumn2);
		rowFilters.add(lookup);
	}

	public void addSelectorGroup(String tableColumn, Row gridColumn, String dictionary, boolean forUpdate)
	{
		String[] names = TextUtil.splitCsv(tableColumn);
		for (int i = 0; i < names.length; i++)
		{
			new LookupField(this, names[i], gridColumn, dictionary, forUpdate);
		}
	}

	public void addLookupBinding(String filteredColumn, Row mainColumn, String dictionary, String filterColumn, boolean forUpdate)
	{
		// The filter is registered before the selector fields for the same columns.
		addFilter(filteredColumn, mainColumn, findTable(dictionary).getKey(), filterColumn);
		addSelectorGroup(filteredColumn, mainColumn, dictionary, forUpdate);
	}

	public void addCodeNameBinding(Holder codeHolder, Holder nameHolder, String mainColumn, String filterColumn, boolean forUpdate)
	{
		Row gridColumn = new Row();
		gridColumn.addColumn("CODIGO", codeHolder);
		gridColumn.addColumn("NOMBRE", nameHolder);
		// mainColumn is passed as the dictionary name, with the holders under the fixed names
		// CODIGO and NOMBRE.
		addLookupBinding("CODIGO", gridColumn, mainColumn, filterColumn, forUpdate);
	}

	/**
	 * Grows the window to the minimum size if needed, then adds or removes rows to fill the
	 * height. Errors are shown in a dialog, not thrown.
	 */
	public void fitRows()
	{
		try
		{
			// Before layout rowHeight is 0, and the add loop below would then never end.
			if (rowHeight() <= 0) return;

			Insets i = getInsets();
			Dimension d = getSize();
			Dimension d1 = getMinimumSize();

			// Si el tamaño actual es menor que el mínimo, agranda la ventana contenedora.
			int dw = d1.width > d.width? d1.width - d.width: 0;
			int dh = d1.height > d.height? d1.height - d.height: 0;

			if (dw > 0 || dh > 0)
			{
				Component frame = UiHelper.findWindowAncestor(this);
				Dimension frameSize = frame.getSize();
				frameSize.width += dw;
				frameSize.height += dh;
				frame.setSize(frameSize);

				// Mantiene las dimensiones locales de manera coherente.
				d.width += dw;
				d.height += dh;
			}

			d.height -= i.top + i.bottom; // Excluye los bordes.

			// Adiciona filas.
			int hp = 1 + headerHeight() + visibleRows.size() * rowHeight();
			// Adds rows only while a whole row fits. Example: height 200, hp 109, row 22 gives
			// 131, 153, 175, 197, so four rows are added.
			while (d.height >= hp + rowHeight())
			{
				addRow();
				hp += rowHeight();
			}

			// Elimina filas.
			for (int r = visibleRows.size() - 1; r >= 4 && d.height < hp; r--, hp -= rowHeight())
			{
				for (int c = 0; c < columnDefs.size(); c++)
				{
					gridPanel.remove(getVisibleCell(c, r).getComponent());
				}
				visibleRows.remove(r);
			}

			visibleRowCount = visibleRows.size();

			// Acomoda el desplazamiento, los valores y los botones.
			refreshRows();

			revalidate();
		}
		catch (Throwable ex) { BaseFrame.printError(this, ex); }
	}

	/**
	 * Walks up the ancestors. The first vertical split pane, fixed-size container, dialog or
	 * internal frame found decides how the height difference is absorbed.
	 */
	final void adjustDivider()
	{
		// Positive when the panel is taller than it prefers, negative when it is shorter.
		int diff = getSize().height - getPreferredSize().height;
		if (diff == 0) return;

		Component current = this;
		while ((current = current.getParent()) != null)
		{
			// En un split pane vertical, intenta absorber la diferencia moviendo el divisor.
			if (current instanceof JSplitPane && ((JSplitPane) current).getOrientation() == JSplitPane.VERTICAL_SPLIT)
			{
				JSplitPane sp = (JSplitPane) current;
				Component top = sp.getTopComponent();
				Component bottom = sp.getBottomComponent();
				Component cyclops = SwingUtilities.isDescendingFrom(this, top)? top: bottom; // Cyclops es el componente que contiene a la grilla.
				int delta = diff;

				if (cyclops.getSize().height <= cyclops.getPreferredSize().height) return; // El alto actual ya es el mínimo.

				// Keeps the grid's container from shrinking below its preferred height.
				if (cyclops.getSize().height - delta < cyclops.getPreferredSize().height) delta = cyclops.getSize().height - cyclops.getPreferredSize().height;

				// When the grid is in the top half, the divider must move the other way to shrink
				// it.
				if (cyclops == top) delta = -delta;
				int loc = sp.getDividerLocation() + delta;
				// The divider moves only when it lands exactly on the top component's preferred
				// height; otherwise the walk continues upward.
				if (loc == top.getPreferredSize().height)
				{
					sp.setDividerLocation(loc);
					return;
				}
			}

			// These containers do not resize to their content, so the rows are refit instead.
			if ((current instanceof JInternalFrame && ((JInternalFrame) current).isMaximum()) || current instanceof JFrame || current instanceof JTabbedPane)
			{
				fitRows();
				return;
			}

			// Modifica el alto del dialog o del internal frame si corresponde.
			if (current instanceof JDialog || current instanceof JInternalFrame)
			{
				Dimension drop = current.getSize();
				int w = drop.width;
				int h = drop.height;

				if (h > current.getPreferredSize().height)
				{
					if (h - diff < current.getPreferredSize().height) diff = h - current.getPreferredSize().height;

					// An excess of exactly one row is taken by refitting rows rather than resizing
					// the window.
					if (diff == rowHeight()) fitRows();
					else current.setSize(w, h - diff);
				}
				return;
			}
		}
	}
}
