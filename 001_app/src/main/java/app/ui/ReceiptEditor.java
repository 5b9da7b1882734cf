/*
 * Builds the receipt form: it creates the input fields, binds them to RECIBOS columns and to
 * lookups in CLIENTES, CONTACTOS, CLICUBAN and MONEDAS, then lays them out on the owner window's
 * content pane. Holder objects are shared between lookup rows, so one row's column and the next
 * row's key are the same object: the client row's CUEBAN and MONEDA holders are the CODIGO keys of
 * the bank and currency rows. The constructor needs owner and every field set before addColumns
 * and layoutForm run, because both read them.
 */
package app.ui;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/** Encapsula el formulario donde se
 * rellenan los datos de los recibos
 */
class ReceiptEditor extends DataForm
{
	//--------------------------------------------------------------------
	//ReceiptEditor()
	//--------------------------------------------------------------------
	ReceiptEditor(ReceiptsWindow receiptsWindow)
	{
		super(receiptsWindow, "RECIBOS", "Recibos");
		owner = receiptsWindow;
		
		// The client code width comes from owner.config, which is why owner is assigned on the
		// line above; documentField needs no assignment here because its declaration already
		// builds it.
		clientField = new IntegerField(owner.config.getSummaryLevel());
		contactNameField = new CodeTextField(40);
		bankField = new CodeTextField(4);
		branchField = new CodeTextField(4);
		controlDigitsField = new CodeTextField(2);
		accountField = new CodeTextField(10);
		documentDateField = new DateField();
		dueDateField = new DateField();
		amountField = new DecimalField(9, 2, false);
		currencySymbolField = new CodeTextField(3);
		clausesField = new CodeTextField(40);
		yearField = new IntegerField(4);
		seriesField = new CodeTextField(2);
		numberField = new IntegerField(6);
		


		// Columns and lookups are registered before the layout places the same field objects on
		// the window.
		addColumns();
		layoutForm();
	}
//--------------------------------------------------------------------
//layoutForm
//--------------------------------------------------------------------
	private void layoutForm()
	{
		GridFormPanel mainPanel = new GridFormPanel();
		mainPanel.setBorder(new LabeledBorder());
		mainPanel.addLabeledRow("Documento:", documentField);
		mainPanel.addLabeledPair("Cliente:", clientField, contactNameField);
		mainPanel.addLabeledPair("Banco:", bankField, branchField);
		mainPanel.addComponent(controlDigitsField);
		mainPanel.addComponent(accountField);
		mainPanel.addLabeledRow("Cláusulas:", clausesField);

		GridFormPanel datesPanel = new GridFormPanel();
		datesPanel.setBorder(new LabeledBorder());
		datesPanel.addLabeledRow("Fecha de Documento:", documentDateField);
		datesPanel.addLabeledRow("''   Vencimiento:", dueDateField);
		GridFormPanel amountPanel = new GridFormPanel();
		amountPanel.setBorder(new LabeledBorder());
		amountPanel.addLabeledPair("Importe:", amountField, currencySymbolField);
		amountPanel.addIcon(Icons.saveIcon);

		amountPanel.addLabeledPair("Factura:", yearField, seriesField);
		amountPanel.addComponent(numberField);
		
		owner.bindKeyListeners(new JComponent[]{amountField});

		// With BorderLayout the main panel takes the top edge, the dates panel the left side and
		// the amount panel all remaining space.
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(mainPanel, "North");
		panel.add(datesPanel, "West");
		panel.add(amountPanel, "Center");

		owner.getContentPane().add(panel);
	}
	//--------------------------------------------------------------------
	//addColumns
	//--------------------------------------------------------------------
	private void addColumns()
	{
	    // CODIGO is added without a field because it is only the record key set below, not
	    // something the user edits.
	    Row row = getRecord();
	    row.addColumn("CODIGO");
	    row.addColumn("DOCUMENTO", documentField);
	    row.addColumn("CLIENTE", clientField);
	    row.addColumn("FECHADOC", documentDateField);
	    row.addColumn("FECHAVEN", dueDateField);
	    row.addColumn("IMPORTE", amountField);
	    row.addColumn("CLAUSULAS", clausesField);
	    row.addColumn("ANYO", yearField);
	    row.addColumn("SERIE", seriesField);
	    row.addColumn("NUMERO", numberField);
	    
	    setKeyColumns("CODIGO");
	    // Searches on the document follow the RECIBOS lookup's DOCUMENTO order.
	    addTableLookup("DOCUMENTO");
		 
		 // The type holder starts as "C" and is bound to TIPO in both the client and the contact
		 // rows, so the contact lookup is keyed by that type together with the client code.
		 lib.util.UnwrappingHolder typeHolder = new lib.util.UnwrappingHolder("C");
		 lib.util.SimpleHolder bankAccountHolder = new lib.util.SimpleHolder();
		 lib.util.SimpleHolder currencyHolder = new lib.util.SimpleHolder();
	
		 // The client row is keyed by clientField; its CUEBAN and MONEDA holders are the same
		 // objects used as CODIGO in the bank and currency rows below.
		 Row clientRow = new Row();
		 clientRow.addColumn("CODIGO", clientField);
		 clientRow.addColumn("TIPO", typeHolder);
		 clientRow.addColumn("CUEBAN", bankAccountHolder);
		 clientRow.addColumn("MONEDA", currencyHolder);
		 addCheckedForeignKey("CODIGO", clientRow, "CLIENTES", "Cliente");
	
		 // Contacts are checked on the pair TIPO,CODIGO, and the linked key ties the client field
		 // to the ContactosPorTipo search on CLIENTE.
		 Row contactRow = new Row();
		 contactRow.addColumn("TIPO", typeHolder);
		 contactRow.addColumn("CODIGO", clientField);
		 contactRow.addColumn("NOMBREF", contactNameField);
		 addCheckedForeignKey("TIPO,CODIGO", contactRow, "CONTACTOS", "Cliente");
		 addLinkedForeignKey("CODIGO", contactRow, "ContactosPorTipo", "CLIENTE");
	
		 // Bank details are found by the pair of client code and the account code from the client
		 // row, and fill the bank, branch, control digits and account fields.
		 Row bankRow = new Row();
		 bankRow.addColumn("CLIENTE", clientField);
		 bankRow.addColumn("CODIGO", bankAccountHolder);
		 bankRow.addColumn("ENTIDAD", bankField);
		 bankRow.addColumn("SUCURSAL", branchField);
		 bankRow.addColumn("DCONTROL", controlDigitsField);
		 bankRow.addColumn("CUENTA", accountField);
		 showError("CLIENTE,CODIGO", bankRow, "CLICUBAN");
	
		 Row currencyRow = new Row();
		 currencyRow.addColumn("CODIGO", currencyHolder);
		 currencyRow.addColumn("SIMBOLO", currencySymbolField);
		 showError("CODIGO", currencyRow, "MONEDAS");
		 
		 // Only document, client, both dates and amount are required; contact name, bank details,
		 // clauses and the invoice fields may stay empty.
		 addRequiredCheck(documentField, "Documento");
		 addRequiredCheck(clientField, "Cliente");
		 addRequiredCheck(documentDateField, "Fecha de Documento");
		 addRequiredCheck(dueDateField, "Fecha de Vencimiento");
		 addRequiredCheck(amountField, "Importe");
		 
		 // ANYO, SERIE and NUMERO get no addTableLookup, so searches do not offer them.

	}
	
	
	//--------------------------------------------------------------------
	//Private Properties
	//--------------------------------------------------------------------
	private CodeTextField documentField = new CodeTextField(20);
	private CodeTextField clientField;
	private CodeTextField contactNameField;
	private CodeTextField bankField;
	private CodeTextField branchField;
	private CodeTextField controlDigitsField;
	private CodeTextField accountField;
	private CodeTextField documentDateField;
	private CodeTextField dueDateField;
	private CodeTextField amountField;
	private CodeTextField currencySymbolField;
	private CodeTextField clausesField;
	private CodeTextField yearField;
	private CodeTextField seriesField;
	private CodeTextField numberField;
	
	//references
	final ReceiptsWindow owner;
}
