package app.ui;

import lib.util.Holder;

class RequiredFieldTask extends ActionBase2 {
	final DataForm form;

	RequiredFieldTask(DataForm form, AppContext context, Holder value, String message) {
		super(context);
		this.value = value;
		this.message = message;
		this.form = form;
	}

	@Override
	public void close3() throws ValidationException {
		// Only a null value fails, with the configured message; any non-null value passes.
		if (value.get() == null)
			throw new ValidationException(message);
		else
			return;
	}

	final Holder value;
	final String message;
}
