/*
 * A background task that throws a MissingFieldException with the given message when the holder's
 * value is null, and does nothing otherwise.
 */
package app.ui;

import lib.util.Holder;

class RequiredFieldTask extends BackgroundTask {
	final DataForm form;

	RequiredFieldTask(DataForm form, MessageHandler context, Holder value, String message) {
		super(context);
		this.value = value;
		this.message = message;
		this.form = form;
	}

	@Override
	public void perform() throws MissingFieldException {
		if (value.get() == null)
			throw new MissingFieldException(message);
		else
			return;
	}

	final Holder value;
	final String message;
}
