package app.ui;

import java.sql.SQLException;

class DataFormRefreshTask extends BackgroundTask {
	DataFormRefreshTask(DataForm form, MessageHandler context) {
		super(context);
		this.form = form;
	}

	@Override
	public void perform() throws SQLException {
		form.saveChildLinks();
		// Generated-key or view-mode forms refresh in place. Others reload records only when not
		// inserting, so an inserting form with neither flag only flushes. In place, the cursor stays
		// for the next key field.
		if (form.keyGenerated || form.isViewMode()) {
			form.refreshView(false);
			form.saveChildLinks();
			form.setEditMode(!form.isViewMode());
		} else if (!form.newRecord)
			form.loadRecord();
	}

	final DataForm form;
}
