/*
 * Holds the SITUACION code and writes its description into the editor's situationField on every
 * set. Status "2" is handed to StatusLabelUpdater through EventQueue.invokeLater, so that text is
 * chosen later on the event thread.
 */
package app.ui;

import java.awt.EventQueue;

import lib.util.SimpleHolder;

class StatusField extends SimpleHolder {

	final CollectionEditor parent;

	StatusField(CollectionEditor parent) {
		super();
		this.parent = parent;
	}

	@Override
	public void set(Object object) {
		super.set(object);
		if (object == null)
			parent.situationField.setText("");
		else if (object.equals("0")) {
			Row cob = parent.getRecord();
			// Status "0" splits as in SituationFormatter: a null IMPAGADO gives Pendiente,
			// otherwise IMPAGASTO picks Impagado (gastos) or Impagado.
			if (cob.getValueByName("IMPAGADO") == null)
				parent.situationField.setText("Pendiente");
			else if (cob.getBooleanByName("IMPAGASTO"))
				parent.situationField.setText("Impagado (gastos)");
			else
				parent.situationField.setText("Impagado");
		}
		else if (object.equals("1"))
			parent.situationField.setText("Remesado");
		else if (object.equals("2"))
			EventQueue.invokeLater(new StatusLabelUpdater(this));
		else if (object.equals("3"))
			parent.situationField.setText("Impagado Origen");
		else
			parent.situationField.setText("?????????????????");	// Código inválido.
	}
}
