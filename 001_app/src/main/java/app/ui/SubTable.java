/*
 * Detail table linked to a form through the trailing columns of the form's key. Construction
 * checks that link, and checkChanges always reports no changes.
 */
package app.ui;

import lib.util.Holder;

/**
 * Tabla adicional.
 */
class SubTable extends ChildLink {

	SubTable(DataForm owner, String keyColumnNames, Row linkedRecord, String tableName) {
		super(owner, keyColumnNames, linkedRecord, tableName, null, false);
		this.owner = owner;
		this.detailTable = tableName;
		initPending();
	}

	private void initPending() {
		// Comprobar la clave de la tabla adicional
		int offset = owner.keyColumns.length - super.keyColumns.length;
		if (offset < 0)
			throw new AssertionError("La clave de una tabla adicional" +
					" debe estar formada por las últimas columnas de la clave de la tabla principal.");
		for (int i = 0, count = keyColumns.length; i < count; i++) {
			Holder subHolder = super.values.holderOf(keyColumns[i]);
			Holder superHolder = owner.keyRecord.holderOf(owner.keyColumns[i + offset]);
			// Holders are compared by identity, so the detail row must share the main key row's
			// holder objects; equal but separate holders fail the check.
			if (subHolder != superHolder)
				throw new AssertionError("La clave de una tabla adicional" +
						" debe estar formada por las últimas columnas de la clave de la tabla principal.");
		}
	}

	@Override
	protected boolean checkChanges() {
		return false;
	}

	private DataForm owner;
	/** Nombre de la tabla adicional. */
	final String detailTable;

}
