/*
 * Dialog for changing a form's primary key values. On construction it takes the form's current
 * record as the original when none is kept, and builds the editable key row only once, with
 * holders matching each key column's field type; disabled columns get plain holders so they keep
 * their copied value. Each showing copies the current key into that row. init resets the owner's
 * values, and calculateTask hands the edited row to the owner's cascadeUpdate.
 */
package app.ui;

import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

import lib.util.Holder;
import lib.util.SimpleHolder;

class ChangeKeyDialog extends DbDialog {

	ChangeKeyDialog(DataForm owner) {
		super(owner.getApplication(), owner.getFullTitle() + " - Cambiar Clave");
		this.owner = owner;
		if (owner.originalRecord == null)
			// Inicializar el registro original con el actual
			owner.originalRecord = owner.record;
		if (owner.keyEditRecord == null) {
			assert owner.keyEditRecord == null;
			// Crear el registro editable de la clave a partir del actual por clase
			Row record = owner.keyEditRecord = new Row();
			for (int i = 1, count = owner.keyRecord.getColumnCount(); i <= count; i++) {
				Holder srcHolder = owner.keyRecord.holderAt(i);
				Holder holder;
				if (srcHolder instanceof JComponent && !((JComponent)srcHolder).isEnabled()) {
					// Accept unmodifiable constants keeping their previous value
					holder = new SimpleHolder();
				} else if (srcHolder instanceof IntegerField) {
					int columns = ((IntegerField)srcHolder).getColumns();
					holder = new IntegerField(columns, false);
				} else if (srcHolder instanceof DateField) {
					holder = new DateField();
				} else if (srcHolder instanceof TimeField) {
					holder = new TimeField();
				} else if (srcHolder instanceof CodeTextField) {
					CodeTextField srcField = (CodeTextField)srcHolder;
					// Keeps the source field's width and uppercase setting, so the new key value
					// is entered the same way as the old one.
					holder = new CodeTextField(srcField.getColumns(), srcField.isUppercase());
				} else
					holder = new SimpleHolder();
				record.addColumn(owner.keyRecord.getColumnName(i), holder);
			}
		}
		GridFormPanel form = new GridFormPanel();
		form.setBorder(new CompoundBorder(new LabeledBorder(), new EmptyBorder(4, 4, 4, 4)));
		form.addTextNext("Cambiar Clave Primaria:");
		// Only holders that are components get an editor; the rest keep the value copied from the
		// current key without being shown.
		for (int i = 1, count = owner.keyEditRecord.getColumnCount(); i <= count; i++) {
			Holder holder = owner.keyEditRecord.holderAt(i);
			if (holder instanceof JComponent) 	// Avoid not modifiable but readonly fields as keyid
				form.addComponent((JComponent)holder);
		}
		form.nextRow();
		form.addTextNext("Sustituya los valores que desee modificar y pulse");
		form.addIcon(Icons.acceptIcon);
		getContentPane().add(form);
	}

	@Override
	public void showCentered() {
		// The editable row is refreshed from the current key on every showing, so values typed in
		// an earlier showing are discarded.
		owner.keyEditRecord.copyFrom(owner.keyRecord);
		super.showCentered();
	}

	@Override
	public void init() throws SQLException {
		super.init();
		owner.resetValues();
	}

	@Override
	public void calculateTask() throws SQLException {
		owner.cascadeUpdate(owner.keyEditRecord);
	}

	private DataForm owner;

}
