/*
 * Enables the retention account and percent only while a retention type is set. When the type is
 * empty it also clears the account and its name and resets the percent to CERO.
 */
package app.ui;

class RetentionStateUpdater extends BackgroundTask
{
	final SupplierForm form;

	RetentionStateUpdater(SupplierForm supplierForm,
		MessageHandler messageHandler) {
		super(messageHandler);

		form = supplierForm;
	}

	@Override
	public void perform() {
		boolean enabled = form.retentionType.get() != null;
		form.setComponentEnabled(form.retentionAccount, enabled);
		form.setComponentEnabled(form.retentionPercent, enabled);
		if (!enabled) {
			form.retentionAccount.set(null);
			form.retentionAccountName.set(null);
			form.retentionPercent.set(AppConstants.CERO);
		}
	}
}
