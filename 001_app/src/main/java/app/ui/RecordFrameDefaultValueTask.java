/*
 * Deferred check that fills a field with its default only while the field is null; a Holder
 * default is read when the check runs.
 */
package app.ui;

import lib.util.Holder;

class RecordFrameDefaultValueTask extends BackgroundTask {

	final Holder field;
	final Object value;
	final RecordFrame form;

	RecordFrameDefaultValueTask(RecordFrame form, MessageHandler context, Holder field,
		Object value) {
		super(context);
		this.form = form;
		this.field = field;
		this.value = value;
	}

	@Override
	public void perform() {
		if (field.get() != null) return;
		Object object = value;
		if (object instanceof Holder) object = ((Holder)object).get();
		field.set(object);
	}

}
