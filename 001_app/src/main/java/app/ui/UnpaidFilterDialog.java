/*
 * Builds the filter dialog for UnpaidHistoryListing. It binds a client code as CLIENTE and a
 * due-date range as FECHAINI and FECHAFIN into the dialog's bindings row. It then hooks client
 * lookup onto the code and name fields and stacks the client panel above the dates.
 */
package app.ui;

import java.awt.BorderLayout;

import javax.swing.JPanel;

class UnpaidFilterDialog extends ReportFrame
{
    final UnpaidHistoryListing owner;

    //--------------------------------------------------

    CodeTextField clienteCode;
    CodeTextField clienteName;
    DateField fechaInicio;
    DateField fechaFin;

    //--------------------------------------------------

    UnpaidFilterDialog(UnpaidHistoryListing main)
    {
	super(main);
	owner = main;

	clienteCode = new IntegerField(owner.context.getSummaryLevel());
	clienteName = new CodeTextField(40);
	fechaInicio = new DateField();
	fechaFin = new DateField();

	Row borde = getBindings();
	// Only the code is bound, so the name field is not among the options.
	borde.addColumn("CLIENTE", clienteCode);
	borde.addColumn("FECHAINI", fechaInicio);
	borde.addColumn("FECHAFIN", fechaFin);

	// Looks up contacts of type CLIENTES, labelled "Cliente", for the code and name pair.
	ContactFormWindow.addContactsByType
	    (this, clienteCode, clienteName,
	     "CLIENTES", "Cliente");

	GridFormPanel datos = new GridFormPanel();
	datos.setBorder(new LabeledBorder());
	datos.addLabeledPair("Cliente:", clienteCode, clienteName);

	GridFormPanel fechas = new GridFormPanel();
	fechas.setBorder(new LabeledBorder());
	fechas.addLabeledRow("Vencimiento Inicio:", fechaInicio);
	fechas.addLabeledRow("Fin:", fechaFin);

	JPanel page = new JPanel(new BorderLayout());
	page.add(datos, BorderLayout.NORTH);
	page.add(fechas, BorderLayout.CENTER);

	getContentPane().add(page);
    }
}
