/*
 * Selection dialog for the pending-collections listing. The constructor creates every field, fills
 * the selectors and attaches their listeners, lays the fields out on two tabs, and binds each one
 * under a column name of the form's row. Those names (CLIENTE, ORDENACION, TOTALIZAR, TELEFONO,
 * OBSERV, SELECCION and the rest) are the keys that PendingCollectionsPage and
 * CollectionsRowSource read back, so renaming one breaks the reports. Two listeners keep the
 * totalize label and the management code field in step with their selectors.
 */
package app.ui;

import java.sql.SQLException;

class PendingCollectionsListingDialog
        extends ReportFrame
{
    private CodeTextField clientCodeField;
    private CodeTextField clientNameField;
    private CodeTextField agentCodeField;
    private CodeTextField agentNameField;
    private DateField dueFromField;
    private DateField dueToField;
    /**
     * Package-private, unlike most fields, because TotalizeChangeListener and
     * PendingCollectionsManagementListener read and change these selectors and fields directly.
     */
    ChoiceGroup orderingSelector;
    BoundCheckBox totalizeCheckBox;
    private CodeTextField paymentFormCodeField;
    private CodeTextField paymentFormNameField;
    private BoundCheckBox giroCheckBox;
    private BoundCheckBox receiptCheckBox;
    private BoundCheckBox replacementCheckBox;
    private BoundCheckBox promissoryNoteCheckBox;
    private BoundCheckBox cashCheckBox;
    private ChoiceGroup situationSelector;
    private ChoiceGroup receivedSelector;
    ChoiceGroup managementTypeSelector;
    CodeTextField managementCodeField;
    CodeTextField managementNameField;
    private BoundCheckBox includePhoneCheckBox;
    private BoundCheckBox includeNotesCheckBox;
    private BoundCheckBox includeSelectionCheckBox;
    final PendingCollectionsListing owner;

    PendingCollectionsListingDialog(PendingCollectionsListing owner_)
    {
        super(owner_);
        owner = owner_;
        // Client, agent and management code fields take their width from
        // owner.owner.getSummaryLevel(). The payment-form code is fixed at 2, matching the
        // TextFormatter(2) that PendingCollectionsPage uses for FORMAPAGO.
        clientCodeField = new IntegerField(owner.owner.getSummaryLevel());
        clientNameField = new CodeTextField(40);
        agentCodeField = new IntegerField(owner.owner.getSummaryLevel());
        agentNameField = new CodeTextField(40);
        dueFromField = new DateField();
        dueToField = new DateField();
        orderingSelector = new ChoiceGroup(false);
        totalizeCheckBox = new BoundCheckBox("Totalizar por Cliente");
        paymentFormCodeField = new IntegerField(2);
        paymentFormNameField = new CodeTextField(30);
        giroCheckBox = new BoundCheckBox("Giro");
        receiptCheckBox = new BoundCheckBox("Recibo");
        replacementCheckBox = new BoundCheckBox("Reposición");
        promissoryNoteCheckBox = new BoundCheckBox("Pagaré");
        cashCheckBox = new BoundCheckBox("Contado");
        situationSelector = new ChoiceGroup(false);
        receivedSelector = new ChoiceGroup(false);
        managementTypeSelector = new ChoiceGroup(false);
        managementCodeField = new IntegerField(owner.owner.getSummaryLevel());
        managementNameField = new CodeTextField(40);
        includePhoneCheckBox = new BoundCheckBox("Incluir Teléfono");
        includeNotesCheckBox = new BoundCheckBox("Incluir Observaciones");
        includeSelectionCheckBox = new BoundCheckBox("Incluir Selección en Listado");
        setResizable(true);
        // The selectors get their items in syncBorder before applyLinks places them and before
        // bindFields binds them and sets defaults on them.
        syncBorder();
        applyLinks();
        bindFields();
    }

    /**
     * Gives the selectors their items and listeners; the item order and codes here are what the
     * listeners and the report pages check by index or by value.
     */
    private void syncBorder()
    {
        orderingSelector.finishInit();
        // "C" and "F" are the only ordering values PendingCollectionsPage accepts; any other value
        // reaches an AssertionError there.
        orderingSelector.addItem("Cliente", "C");
        orderingSelector.addItem("Fecha", "F");
        // TotalizeChangeListener picks the label by index, so "Cliente" must stay the first item.
        orderingSelector.addChangeListener(new TotalizeChangeListener(this));
        situationSelector.addItem("Pendiente", "P");
        situationSelector.addItem("Impagado", "I");
        // These Boolean values are read back as RECIBIDO and cast to Boolean in addSelectionLines.
        receivedSelector.addItem("Sí", true);
        receivedSelector.addItem("No", false);
        // Index 0 ("Caja") keeps the management code disabled through
        // PendingCollectionsManagementListener.
        // All four codes must match the ones CollectionsReport maps.
        managementTypeSelector.addItem("Caja", "#");
        managementTypeSelector.addItem("Banco", "B");
        managementTypeSelector.addItem("Cobrador", "R");
        managementTypeSelector.addItem("Reembolso", "A");
        managementTypeSelector.addChangeListener(new PendingCollectionsManagementListener(this));
        // Starts disabled to match the listener's rule for an empty or index-0 selection before
        // any change event fires.
        managementCodeField.setEnabled(false);
    }

    private void applyLinks()
    {
        GridFormPanel panel = new GridFormPanel();
        panel.setBorder(new LabeledBorder());
        panel.addLabeledPair("Cliente:", clientCodeField, clientNameField);
        panel.addLabeledPair("Representante:", agentCodeField, agentNameField);
        panel.addVerticalSpace(4);
        panel.addLabeledText("Vencimiento Inicio:", dueFromField, " Fin:");
        panel.addComponent(dueToField);
        panel.addLabeledRow("Situación:", situationSelector);
        panel.addLabeledRow("Recibido:", receivedSelector);
        panel.addText(" (recibido cheque o pagaré)");
        panel.addVerticalSpace(4);
        panel.addLabeledPair("Forma de Pago:", paymentFormCodeField,
                paymentFormNameField);
        panel.addLabeledRow("Tipos:", giroCheckBox);
        panel.addComponent(receiptCheckBox);
        panel.addComponent(replacementCheckBox);
        panel.addComponent(promissoryNoteCheckBox);
        panel.addComponent(cashCheckBox);
        panel.addVerticalSpace(4);
        panel.addLabeledPair("Ordenación por:", orderingSelector,
                totalizeCheckBox);
        panel.addVerticalSpace(4);
        panel.addLabeledRow("Tipo Gestión:", managementTypeSelector);
        panel.addLabeledPair("Gestión:", managementCodeField,
                managementNameField);
        panel.addLabeledRow("", includePhoneCheckBox);
        panel.addLabeledRow("", includeNotesCheckBox);
        panel.addLabeledRow("", includeSelectionCheckBox);
        // The destination chooser comes from the listing, built with true; the dialog keeps no
        // reference to it.
        panel.addLabeledRow("Destino:", owner.buildDestinationChooser(true));
        TabbedPanel tabs = new TabbedPanel();
        tabs.addTab("Selección", panel);
        // The second tab shows the listing's own typeFilter, which clearForm also clears.
        tabs.addTab("Clasificación Clientes", owner.typeFilter);
        getContentPane().add(tabs);
    }

    /**
     * Registers the bindings, lookups and defaults on the form row; it must run after every field
     * has been created.
     */
    void bindFields()
    {
        // Each column name here is the key that readers of the selection Row use, for example
        // getBooleanByName("TOTALIZAR") in PendingCollectionsPage.
        Row row = getBindings();
        row.addColumn("CLIENTE", clientCodeField);
        row.addColumn("REPRESENTANTE", agentCodeField);
        row.addColumn("FECHAINI", dueFromField);
        row.addColumn("FECHAFIN", dueToField);
        row.addColumn("FORMAPAGO", paymentFormCodeField);
        row.addColumn("FPAGT1", giroCheckBox);
        row.addColumn("FPAGT2", receiptCheckBox);
        row.addColumn("FPAGT3", replacementCheckBox);
        row.addColumn("FPAGT4", promissoryNoteCheckBox);
        row.addColumn("FPAGT5", cashCheckBox);
        row.addColumn("SITUACION", situationSelector);
        row.addColumn("RECIBIDO", receivedSelector);
        row.addColumn("ORDENACION", orderingSelector);
        row.addColumn("GESTIPO", managementTypeSelector);
        row.addColumn("GESCODIGO", managementCodeField);
        // The *_NOM and GESNOMBRE columns hold the names printed next to their codes in the
        // selection block of the page report.
        row.addColumn("CLIENTE_NOM", clientNameField);
        row.addColumn("REPRESENTANTE_NOM", agentNameField);
        row.addColumn("FORMAPAGO_NOM", paymentFormNameField);
        row.addColumn("GESNOMBRE", managementNameField);
        row.addColumn("TOTALIZAR", totalizeCheckBox);
        row.addColumn("TELEFONO", includePhoneCheckBox);
        row.addColumn("OBSERV", includeNotesCheckBox);
        row.addColumn("SELECCION", includeSelectionCheckBox);
        // Links each code field to its name field through the CLIENTES and REPRESENTANTES contact
        // types.
        ContactFormWindow.addContactsByType(this, clientCodeField,
                clientNameField, "CLIENTES", "Cliente");
        ContactFormWindow.addContactsByType(this, agentCodeField,
                agentNameField, "REPRESENTANTES", "Representante");
        addUniqueKey(paymentFormCodeField, paymentFormNameField,
                "FORMASPAGO", "Forma de Pago");
        // The management lookup uses a two-column key, TIPO and CODIGO, taken from the type
        // selector and the code field and checked against CONTACTOS, with NOMBREF bound to the
        // name field.
        Row contactRow = new Row();
        contactRow.addColumn("TIPO", managementTypeSelector);
        contactRow.addColumn("CODIGO", managementCodeField);
        contactRow.addColumn("NOMBREF", managementNameField);
        addForeignKeyWithCheck("TIPO,CODIGO", contactRow, "CONTACTOS", "Gestión");
        showWarning("CODIGO", contactRow, "ContactosPorTipo");
        // Only these two defaults are set here: the received filter starts at false and totalizing
        // starts on; situation and ordering get none.
        addDefault(receivedSelector, false);
        addDefault(totalizeCheckBox, true);
    }

    @Override
    public void load()
            throws SQLException
    {
        // The page is set to landscape when the phone column is listed, on every load, before
        // super.load() runs (setLandscape takes the portrait flag).
        owner.setLandscape(!includePhoneCheckBox.isSelected());
        super.load();
    }

    @Override
    public void clearForm() throws SQLException
    {
        super.clearForm();
        // The classification filter is owned by the listing but is cleared along with this
        // dialog.
        owner.typeFilter.clear();
    }
}
