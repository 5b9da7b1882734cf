package app.ui;

import javax.swing.JComponent;

import lib.util.Holder;

/**
 * Base para formularios de tablas de base de datos.
 */
public abstract class BaseTableForm extends DataForm {

	/**
	 * Crea un formulario vinculado con una instancia de {@code FormWindow}.
	 *
	 * @param frame
	 * 		Ventana interna que usará el formulario.
	 * @param tableName
	 * 		Tabla del formulario.
	 * @param caption
	 * 		Título del formulario.
	 */
	public BaseTableForm(FormWindow frame, String tableName, String caption) {
		// These forms only query and update existing rows; inserting and deleting are disabled.
		super(frame, tableName, caption);
		setAllowInsert(false);
		setAllowDelete(false);
	}

	@Override
	public void open(String selectedColumns) {
		super.open(selectedColumns);
		// Setup runs after the base open, so the data record and table name are available.
		setupForm(selectedColumns, getDataRecord(), getTableName(), getTitle());
	}

	/**
	 * Registra el último campo del registro de la clave en la ventana del formulario.
	 */
	@Override
	protected void setupView() {
		super.setupView();
		Row keyRecord = getKeyEditRecord();
		// The last key column is the one that receives the window's key listeners; it is skipped
		// when it is not a component.
		Holder codeHolder = keyRecord.holderAt(keyRecord.getColumnCount());
		if (codeHolder instanceof JComponent)
			getFormWindow().bindKeyListeners(new JComponent[] { (JComponent)codeHolder });
	}

}
