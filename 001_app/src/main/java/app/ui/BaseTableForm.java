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
		setInsertAction(false);
		setDeleteAction(false);
	}

	@Override
	public void setKeyColumns(String selectedColumns) {
		super.setKeyColumns(selectedColumns);
		// Once the key is set, its fields get the lookup of the form's own table.
		addTableLookup(selectedColumns);
	}

	/**
	 * Registra el último campo del registro de la clave en la ventana del formulario.
	 */
	@Override
	protected void onPrepare() {
		super.onPrepare();
		Row keyRecord = getKeyRecord();
		// The last key column is the one that receives the window's key listeners; it is skipped
		// when it is not a component.
		Holder codeHolder = keyRecord.holderAt(keyRecord.getColumnCount());
		if (codeHolder instanceof JComponent)
			window().bindKeyListeners(new JComponent[] { (JComponent)codeHolder });
	}
}
