/*
 * Builds the parameter dialog for the contacts listing, with a Selección tab of filter controls
 * and a Clasificación tab that holds the report's classification panel. The constructor creates
 * the controls, fills both combos and attaches the type listener, then binds each control to a
 * named report parameter that ContactsReport.buildQuery later reads. It then registers lookups and
 * defaults and lays everything out. The representative and type-group controls appear only when
 * the report groups by type. ContactTypeListener reads the package-private fields and calls
 * setFieldEnabled and setPaymentEnabled to switch controls as the contact type changes.
 */
package app.ui;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import java.sql.SQLException;

import javax.swing.JPanel;

import lib.util.TodayHolder;

class ContactListParamsPanel extends ReportFrame
{
  // Selection fields
  private CodeTextField codeStart, codeEnd, postalStart, postalEnd,
                    countryCode, representativeName,
                    paymentForm, paymentFormName;
  /**
   * Package-private, like contactTypeCombo and tabs below, because ContactTypeListener enables,
   * disables and clears these through its panel reference.
   */
  CodeTextField typeGroup, representative;
  private BoundCheckBox typeGiro, typeRecibo, typeReposicion, typePagare, typeContado;
  ChoiceGroup contactTypeCombo;
  private ChoiceGroup orderCombo;
  private BoundCheckBox hideInactiveCheck, includeObservCheck;
  private DateField altaStartDate, altaEndDate,
                    referenceDate, bajaStartDate, bajaEndDate;

  TabbedPanel tabs;

  /**
   * The owning report, which supplies the model for field widths, the groupByType switch, the
   * classification panel and the destination chooser.
   */
  final ContactsReport report;


  ContactListParamsPanel (ContactsReport report)
  {
    super (report);
    this.report = report;

    // Code fields are sized from the model's summary level, and the representative field uses the
    // same width; the type group and payment form fields take two digits.
    codeStart = new IntegerField (report.model.getSummaryLevel ());
    codeEnd = new IntegerField (report.model.getSummaryLevel ());
    typeGroup = new IntegerField (2);
    postalStart = new CodeTextField (8, true);
    postalEnd = new CodeTextField (8, true);
    countryCode = new CodeTextField (2, true);
    representative = new IntegerField (report.model.getSummaryLevel ());
    representativeName = new CodeTextField (40);
    paymentForm = new IntegerField (2);
    paymentFormName = new CodeTextField (20);
    typeGiro = new BoundCheckBox ("Giro");
    typeRecibo = new BoundCheckBox ("Recibo");
    typeReposicion = new BoundCheckBox ("Reposición");
    typePagare = new BoundCheckBox ("Pagaré");
    typeContado = new BoundCheckBox ("Contado");
    contactTypeCombo = new ChoiceGroup ("Tipo Contacto:");
    orderCombo = new ChoiceGroup ("Ordenación:");
    hideInactiveCheck = new BoundCheckBox ("Ocultar Bajas");
    includeObservCheck = new BoundCheckBox ("Incluir Observaciones");
    altaStartDate = new DateField ();
    altaEndDate = new DateField ();
    referenceDate = new DateField ();
    bajaStartDate = new DateField ();
    bajaEndDate = new DateField ();
    tabs = new TabbedPanel ();

    // The combos are filled and the type listener is attached before the bindings and lookups are
    // set up; the layout comes last, once every control exists.
    setResizable (true);
    syncBorder ();

    applyLinks ();

    // Lookups for the code range, the representative and the payment form
    Row fields;
    // Each end of the code range gets a lookup over type and code, so the search uses whatever
    // contact type the combo currently shows; both rows share the one combo.
    fields = new Row ();
    fields.addColumn ("TIPO", contactTypeCombo);
    fields.addColumn ("CODIGO", codeStart);
    addField ("CODIGO", fields, "ContactosPorTipo", true);
    fields = new Row ();
    fields.addColumn ("TIPO", contactTypeCombo);
    fields.addColumn ("CODIGO", codeEnd);
    addField ("CODIGO", fields, "ContactosPorTipo", true);
    // The representative lookup exists only when grouping by type, matching buildLayout, which
    // shows the representative pair under the same condition.
    if (report.groupByType)
      ContactFormWindow.addContactsByType (this, representative,
        representativeName, "REPRESENTANTES", "Representante");
    addUniqueKey (paymentForm, paymentFormName, "FORMASPAGO", "Forma de Pago");

    // By default inactive contacts are hidden and the reference date is today; buildQuery compares
    // that date against each contact's alta and baja dates.
    addDefault (hideInactiveCheck, Boolean.TRUE);
    addDefault (referenceDate, new TodayHolder ());

    buildLayout ();
  }


  // Fill the contact type and ordering combos
  private void syncBorder ()
  {
    // finishInit is called on each combo before its items are added. The second argument of
    // addItem is the bound value: the one-letter type code read by ContactTypeListener and
    // buildQuery, or, for ordering, the text placed after ORDER BY TIPO.
    contactTypeCombo.finishInit ();
    contactTypeCombo.addItem ("Clientes", "C");
    contactTypeCombo.addItem ("Proveedores", "P");
    contactTypeCombo.addItem ("Acreedores", "A");
    contactTypeCombo.addItem ("Representantes", "R");
    contactTypeCombo.addItem ("Bancos", "B");
    contactTypeCombo.addItem ("Operarios", "O");
    contactTypeCombo.addItem ("Otros", "X");
    // With the listener attached here, every later change of type re-enables or clears the
    // payment, type-group and representative controls.
    contactTypeCombo.addChangeListener (new ContactTypeListener (this));
    orderCombo.finishInit ();
    // Only the plain CODIGO value makes buildQuery move the code range into the INDEX clause; the
    // other two sort by name, with code as the tiebreaker.
    orderCombo.addItem ("Código", "CODIGO");
    orderCombo.addItem ("Nombre Fiscal", "NOMBREF,CODIGO");
    orderCombo.addItem ("Nombre Comercial", "NOMBREC,CODIGO");
  }


  // Enable or disable a field, clearing it (and the representative's name) when disabled
  void setFieldEnabled (CodeTextField field, boolean enable)
  {
    field.setEnabled (enable);
    // Clearing on disable keeps a stale value out of the parameters; for example, switching from
    // clients to banks empties the representative, so REPRESENTANTE becomes null. The name field
    // is the representative's display partner, so it is cleared too.
    if (!enable)
    {
      field.set ((Object) null);
      if (representative == field)
        representativeName.set ((Object) null);
    }
  }


  // Enable or disable the payment filters for non-payable contact types
  void setPaymentEnabled (boolean enable)
  {
    paymentForm.setEnabled (enable);
    typeGiro.setEnabled (enable);
    typeRecibo.setEnabled (enable);
    typeReposicion.setEnabled (enable);
    typePagare.setEnabled (enable);
    typeContado.setEnabled (enable);
    // With the payment form nulled and all five type boxes unchecked, buildQuery adds neither an
    // FP.CODIGO condition nor an FP.TIPO list.
    if (!enable)
    {
      paymentForm.set ((Object) null);
      paymentFormName.set ((Object) null);
      typeGiro.set (Boolean.FALSE);
      typeRecibo.set (Boolean.FALSE);
      typeReposicion.set (Boolean.FALSE);
      typePagare.set (Boolean.FALSE);
      typeContado.set (Boolean.FALSE);
    }
  }


  // Bind the controls to the report parameters
  private void applyLinks ()
  {
    // These are the parameter names that buildQuery, ContactReportPages and ContactReportRows
    // read, so renaming one means changing every reader. Type group and representative are bound
    // even when buildLayout does not show them.
    Row bindings = getBindings ();
    bindings.addColumn ("CONTIP", contactTypeCombo);
    bindings.addColumn ("CODINI", codeStart);
    bindings.addColumn ("CODFIN", codeEnd);
    bindings.addColumn ("TIPOG", typeGroup);
    bindings.addColumn ("CPINI", postalStart);
    bindings.addColumn ("CPFIN", postalEnd);
    bindings.addColumn ("CODPAIS", countryCode);
    bindings.addColumn ("ORDEN", orderCombo);
    bindings.addColumn ("OCULTAR", hideInactiveCheck);
    bindings.addColumn ("BAJAREF", referenceDate);
    bindings.addColumn ("ALTAINI", altaStartDate);
    bindings.addColumn ("ALTAFIN", altaEndDate);
    bindings.addColumn ("BAJAINI", bajaStartDate);
    bindings.addColumn ("BAJAFIN", bajaEndDate);
    bindings.addColumn ("REPRESENTANTE", representative);
    bindings.addColumn ("FORMAPAGO", paymentForm);
    bindings.addColumn ("FPAGT1", typeGiro);
    bindings.addColumn ("FPAGT2", typeRecibo);
    bindings.addColumn ("FPAGT3", typeReposicion);
    bindings.addColumn ("FPAGT4", typePagare);
    bindings.addColumn ("FPAGT5", typeContado);
    bindings.addColumn ("OBSERV", includeObservCheck);
  }


  // Place all the components in the dialog
  private void buildLayout ()
  {
    GridBagLayout layout;
    GridBagConstraints c;
    FormPanel pnlTab, pnlCode, pnlPostalCode, pnlHideInactive, pnlBaja, pnlAlta;
    JPanel pnlTop, pnlAll, pnlLeft;

    // Build the filtering panels (each is a form panel with its own group of controls)
    pnlAll = new JPanel ();
    layout = new GridBagLayout ();
    c = new GridBagConstraints ();

    pnlCode = new FormPanel ();
    pnlCode.setBorder (new LabeledBorder ());
    pnlCode.addTextSpanned ("Código Contacto", 2);
    pnlCode.nextRow ();
    pnlCode.addLabeledRow ("   Inicio:", codeStart);
    pnlCode.addLabeledRow ("Fin:", codeEnd);
    if (report.groupByType)
      pnlCode.addLabeledRow ("Tipo:", typeGroup);

    pnlPostalCode = new FormPanel ();
    pnlPostalCode.setBorder (new LabeledBorder ());
    pnlPostalCode.addTextSpanned ("Código Postal", 2);
    pnlPostalCode.nextRow ();
    pnlPostalCode.addLabeledRow ("   Inicio:", postalStart);
    pnlPostalCode.addLabeledRow ("Fin:", postalEnd);
    pnlPostalCode.addLabeledRow ("País:", countryCode);

    pnlHideInactive = new FormPanel ();
    pnlHideInactive.setBorder (new LabeledBorder ());
    pnlHideInactive.addComponentRow (hideInactiveCheck);
    pnlHideInactive.addTextRow ("Fecha Referencia:");
    pnlHideInactive.addComponentRow (referenceDate);

    pnlAlta = new FormPanel ();
    pnlAlta.setBorder (new LabeledBorder ("Fecha de Alta"));
    pnlAlta.addLabeledRow ("Inicio:", altaStartDate);
    pnlAlta.addLabeledRow ("Fin:", altaEndDate);

    pnlBaja = new FormPanel ();
    pnlBaja.setBorder (new LabeledBorder ("Fecha de Baja"));
    pnlBaja.addLabeledRow ("Inicio:", bajaStartDate);
    pnlBaja.addLabeledRow ("Fin:", bajaEndDate);

    // Build the layout with all the panels
    c.fill = GridBagConstraints.BOTH;
    // The same constraints object serves every panel; GridBagLayout.setConstraints stores a copy,
    // so each later change affects only the components added after it.
    c.weightx = 0.0;
    c.weighty = 1.0;
    c.gridwidth = 1;
    c.gridheight = 1;
    pnlTop = new JPanel (layout);
    layout.setConstraints (pnlCode, c);
    pnlTop.add (pnlCode);
    layout.setConstraints (pnlPostalCode, c);
    pnlTop.add (pnlPostalCode);
    // The order combo ends the first row with REMAINDER and takes all the spare width; weightx and
    // gridwidth are then reset, so the second row again starts with fixed-width panels.
    c.weightx = 1.0;
    c.gridwidth = GridBagConstraints.REMAINDER;
    layout.setConstraints (orderCombo, c);
    pnlTop.add (orderCombo);
    c.weightx = 0.0;
    c.gridwidth = 1;
    layout.setConstraints (pnlHideInactive, c);
    pnlTop.add (pnlHideInactive);
    layout.setConstraints (pnlAlta, c);
    pnlTop.add (pnlAlta);
    // The baja panel likewise closes the second row and absorbs its extra width.
    c.weightx = 1.0;
    c.gridwidth = GridBagConstraints.REMAINDER;
    layout.setConstraints (pnlBaja, c);
    pnlTop.add (pnlBaja);

    // Add the remaining controls below the filtering panels
    pnlTab = new FormPanel ();
    pnlTab.setBorder (new LabeledBorder ());
    // Shown only when grouping by type, like the representative lookup registered in the
    // constructor.
    if (report.groupByType)
      pnlTab.addLabeledPair ("Representante:", representative,
                             representativeName);
    pnlTab.addLabeledPair ("Forma de Pago:", paymentForm,
                           paymentFormName);
    // The first type box carries the Tipos label, and the other four follow it as plain
    // components.
    pnlTab.addLabeledRow ("Tipos:", typeGiro);
    pnlTab.addComponent (typeRecibo);
    pnlTab.addComponent (typeReposicion);
    pnlTab.addComponent (typePagare);
    pnlTab.addComponent (typeContado);
    pnlTab.addVerticalSpace (6);
    pnlTab.addLabeledRow ("", includeObservCheck);
    pnlTab.addLabeledRow ("Destino:", report.buildDestinationChooser (true));
    pnlLeft = new JPanel (new BorderLayout ());
    // The type combo sits to the west of the filter panels, and BorderLayout stretches it to their
    // height; this whole block sits above the payment section.
    pnlLeft.add (contactTypeCombo, BorderLayout.WEST);
    pnlLeft.add (pnlTop, BorderLayout.CENTER);
    pnlAll.setLayout (new BorderLayout ());
    pnlAll.add (pnlLeft, BorderLayout.NORTH);
    pnlAll.add (pnlTab, BorderLayout.CENTER);

    tabs.addTab ("Selección", pnlAll);
    // The second tab is the report's own classification panel, the one buildQuery reads for the
    // type filter.
    tabs.addTab ("Clasificación", report.classification);

    getContentPane ().add (tabs);
  }


  @Override
  public void clearForm () throws SQLException
  {
    // The classification panel is not among the bindings, so it is cleared explicitly after the
    // base clearing.
    super.clearForm ();
    report.classification.clear ();
  }

}
