/*
 * Deferred check that throws MissingFieldException with the stored message when the field holds
 * null; an empty string passes.
 */
package app.ui;

import lib.util.Holder;

class RequiredCheck extends BackgroundTask {

	final Holder field;
	final String message;
	final RecordFrame form;

	RequiredCheck(RecordFrame form, MessageHandler context, Holder field,
		String message) {
		super(context);
		this.form = form;
		this.field = field;
		this.message = message;
	}

	@Override
	public void perform() throws MissingFieldException {
		if (field.get() == null) throw new MissingFieldException(message);
	}

}
