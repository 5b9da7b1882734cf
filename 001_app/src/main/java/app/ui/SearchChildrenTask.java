/*
 * A background task that loads the form's record. When the form then holds a new record, each
 * child form starts a new record and refreshes its view.
 */
package app.ui;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

class SearchChildrenTask extends BackgroundTask {
	SearchChildrenTask(DataForm form, MessageHandler context) {
		super(context);
		this.form = form;
	}

	@Override
	public void perform() throws SQLException {
		System.out.println("Buscando...");
		form.loadRecord();
		// childForms may be null, so it is checked before iterating.
		if (form.newRecord && form.childForms != null) {
			ArrayList children = form.childForms;
			for (Iterator i = children.iterator(); i.hasNext();) {
				DataForm child = (DataForm) i.next();
				child.insertRecord();
				child.refreshView();
			}

		}
	}

	final DataForm form;
}
