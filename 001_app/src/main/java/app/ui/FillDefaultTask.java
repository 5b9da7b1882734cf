package app.ui;

import lib.util.Holder;

/**
 * A background task that applies the form's pending value to a holder, but only while that
 * holder's value is still null.
 */
class FillDefaultTask extends BackgroundTask {
	FillDefaultTask(DataForm form, MessageHandler context, Holder value) {
		super(context);
		this.value = value;
		this.form = form;
	}

	@Override
	public void perform() {
		if (value.get() == null)
			form.applyPendingValue(value);
	}

	final Holder value;
	final DataForm form;
}
