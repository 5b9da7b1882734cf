/*
 * Dialog that collects an origin and a destination movement account, checks them, and after a
 * confirmation starts the task that replaces every reference to the origin with the destination.
 * Both fields are bound in the dialog's row as ORIGEN and DESTINO. Each is paired with a detail
 * field that AccountSupport wires up. Validation covers presence of both, the destination's length
 * and that the two differ.
 */
package app.ui;

import javax.swing.border.EmptyBorder;

class AccountChangeDialog extends DbActionDialog
{
	CodeTextField origin;
	private CodeTextField originDetail = new CodeTextField(40);
	CodeTextField destination;
	private CodeTextField destinationDetail = new CodeTextField(40);

	final AccountMovChange parent;

	AccountChangeDialog(AccountMovChange program, int level)
	{
		super(program);
		parent = program;

		/* Campos Editables */
		origin = new TextFieldEnhancer(level);
		destination = new TextFieldEnhancer(level);

		/* Cuentas */
		Row values = getBindings();
		values.addColumn("ORIGEN", origin);
		values.addColumn("DESTINO", destination);
		AccountSupport.replaceAccountRemote(this, origin, originDetail, "Origen");
		AccountSupport.replaceAccountRemote(this, destination, destinationDetail, null);

		/* Validación */
		addRequired(origin, "Origen");
		addRequired(destination, "Destino");

		// Both checks hang on the destination field. The first requires the destination text to
		// have exactly as many characters as the level passed in.
		showResultFor
			(destination, new DestinationAccountCheck(this, this, program, level));
		showResultFor
			(destination, new OriginDestinationCheck(this, this, program));

		/* Disposición de los componentes */
		FormPanel panel = new FormPanel();
		panel.setBorder(new EmptyBorder(5,5,5,5));
		panel.addLabeledPair("Origen:", origin, originDetail);
		panel.addLabeledPair("Destino:", destination, destinationDetail);
		panel.addVerticalSpace(2);

		panel.addEmpty();
		panel.addTextNext("Pulse");
		panel.addIcon(Icons.acceptIcon);
		panel.addText("para continuar . . .");
		getContentPane().add(panel);
	}

	@Override
	public void load()

	{
		String question = "Se va a proceder a cambiar todas las referencias a"
			+ " la cuenta origen por la cuenta destino.\n\nEs conveniente "
			+ "tener guardada una copia de seguridad del ejercicio actual "
			+ "para que el proceso de cambio de cuenta de movimiento sea "
			+ "reversible.\n\n¿ Desea continuar con el proceso ?";
		String yes = "Sí";
		String no = "No";
		if (Dialogs.confirm(getApp(), "Atención", question, yes, no, Dialogs.DEFAULT_OPTION))
		{
			// The task gets the dialog so it can read both account fields. The dialog then asks to
			// close.
			new AccountChangeTask(this);
			requestClose();
		}
	}
}
