package app.ui;

import javax.swing.JComponent;

import lib.util.Holder;
import lib.util.TextUtil;

/**
 * Clave de un formulario de mantenimiento.
 */
class RowKey {

	/**
	 * The key column list is comma separated; with fixedKeyValue the key fields get a null default
	 * (unless one is already set) and are made non-editable.
	 */
	RowKey(DataForm owner, String keyColumnNames, Row linkedRecord,
			String menuTitle, boolean fixedKeyValue) {
		this.owner = owner;
		this.data = linkedRecord;
		this.label = menuTitle;
		// Obtener las columnas clave de la cadena de denominación y compilar las denominaciones de columna
		this.keyColumns = TextUtil.splitCsv(keyColumnNames);
		this.columnNames = TextUtil.splitCsv(linkedRecord.formatColumns(this.keyColumns));
		if (fixedKeyValue) {
			for (String columnName : columnNames) {
				Holder holder = linkedRecord.holderOf(columnName);
				// An existing default value is kept; only unmapped holders get null.
				if (!owner.pendingValues.containsKey(holder))
					// Fijar el valor por defecto a null
					owner.setDefaultValue(holder, (Object)null);
				if (holder instanceof JComponent)
					// Desactivar la edición del campo
					owner.setComponentEnabled((JComponent)holder, false);
			}
		}
	}

	final DataForm owner;
	String label;
	String[] keyColumns, columnNames;
	Row data;

}
