package app.ui;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * A background task that flushes the child links of each child form, in the order of the form's
 * childForms list.
 */
class RefreshChildrenTask extends BackgroundTask {
	RefreshChildrenTask(DataForm form, MessageHandler context) {
		super(context);
		this.form = form;
	}

	@Override
	public void perform() throws SQLException {
		ArrayList children = form.childForms;
		for (Iterator i = children.iterator(); i.hasNext();) {
			DataForm child = (DataForm) i.next();
			child.saveChildLinks();
		}
	}

	final DataForm form;
}
