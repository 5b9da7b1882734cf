/*
 * Adds a focus listener to the record's CODIGO field. loadCode opens the application's lookup
 * dialog for that field and copies the chosen row into the record.
 */
package app.ui;

class CodeFieldBinder 
{
	private Row record;
	final CodeNameHeader controller;

	CodeFieldBinder(CodeNameHeader controller, Row record) 
	{
		this.controller = controller;
		this.record = record;
		final SafeActionListener2 listener = new SafeActionListener2(this, controller);
		// The holder for CODIGO must be a CodeTextField, or this cast fails.
		CodeTextField code = (CodeTextField) record.holderOf("CODIGO");
		code.addFocusListener(new FocusActionBinding(this, controller, listener));
	}

	final void loadCode() 
	{
		if (controller.owner.code == null) return;

		// Mostrar diálogo de búsqueda
		LookupDialog search = ((Application) controller.owner.applicationHolder.get())
				              .getSearchDialog(controller.owner.code);
		search.search("CODIGO", record, false);
		// A cancelled lookup, or one with no row, leaves the record unchanged.
		if (!search.isAccepted()) return;
		Row res = search.getCriteria();
		if (res == null) return;

		record.copyFrom(res);
		((CodeTextField) record.holderOf("CODIGO")).runValidators(true);
	}
}
