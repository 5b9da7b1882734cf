/*
 * Edit form for EMPRESAS records. The constructor binds each table column to an input component,
 * taking the code and name fields from the owning CompaniesForm, and sets CODIGO as the key. It
 * also adds lookups on code and name, two code fields paired with description fields from other
 * tables, a required name and a default country code. createLayout then places the identity fields
 * at the top of the owner's content pane, a phone-text tab in the centre, and the owner's detail
 * table under an exercises tab on the east.
 */
package app.ui;

class CompanyForm extends DataForm {

   private CodeTextField dniCif = new ValidatedTextField();
   private CodeTextField countryCode = new CodeTextField(2, true);
   private CodeTextField address = new CodeTextField(40);
   private CodeTextField address2 = new CodeTextField(40);
   private CodeTextField postalCode = new CodeTextField(8, true);
   private CodeTextField town = new CodeTextField(40);
   private CodeTextField province = new CodeTextField(40);
   private CodeTextField groupCompanies = new IntegerField(4);
   private CodeTextField groupCompaniesLookup = new CodeTextField(30);
   private CodeTextField menuPermission = new IntegerField(2);
   private CodeTextField menuPermissions = new CodeTextField(40);
   private MultiLineTextPanel phoneTexts = new MultiLineTextPanel(2, 2);
   final CompaniesForm owner;


   CompanyForm(CompaniesForm owner) {
      super(owner, "EMPRESAS", "Empresas");
      this.owner = owner;
      owner.setResizable(true);

      // getRecord() is the form's record row. Each addColumn pairs a column name with the
      // component that holds its value, so the order here does not affect the layout built below.
      Row saveArgs = getRecord();
      saveArgs.addColumn("CODIGO", owner.codeField);
      saveArgs.addColumn("NOMBRE", owner.nameField);
      saveArgs.addColumn("DNICIF", dniCif);
      saveArgs.addColumn("CODPAIS", countryCode);
      saveArgs.addColumn("DOMICILIO", address);
      saveArgs.addColumn("DOMICILIO2", address2);
      saveArgs.addColumn("CPOSTAL", postalCode);
      saveArgs.addColumn("POBLACION", town);
      saveArgs.addColumn("PROVINCIA", province);
      saveArgs.addColumn("TELEFONOS", phoneTexts);
      saveArgs.addColumn("GRUPO", groupCompanies);
      saveArgs.addColumn("MENPERMISO", menuPermission);

      setKeyColumns("CODIGO");
      addTableLookup("CODIGO");
      addTableLookup("NOMBRE");
      // Each call pairs a code field with the field that shows its description from the named
      // table, GEMPRESAS for the group and MENPERMISOS for menu permissions. The last argument is
      // the caption for that pair.
      addCheckedKeyPair(groupCompanies, groupCompaniesLookup, "GEMPRESAS", "Grupo");
      addCheckedKeyPair(menuPermission, menuPermissions, "MENPERMISOS", "Permisos de Menús");
      addRequiredCheck(owner.nameField, "Nombre");
      // A new company starts with ES as its country code.
      addDefaultValue(countryCode, "ES");
   }


   final void createLayout() {
      FormPanel identityForm = new FormPanel();
      identityForm.setBorder(new LabeledBorder());

      identityForm.addLabeledRow("Código:", owner.codeField);
      identityForm.addLabeledRow("Nombre:", owner.nameField);
      identityForm.addLabeledRow("DNI o CIF:", dniCif);

      // Country and postal code share one row, each preceded by plain text rather than a labeled
      // row.
      identityForm.addText(" País:");
      identityForm.addComponent(countryCode);
      identityForm.addText(" C.Postal:");
      identityForm.addComponent(postalCode);

      identityForm.addLabeledRow("Domicilio:", address);
      // The second address line gets a ditto-mark caption instead of repeating the caption above
      // it.
      identityForm.addLabeledRow("'' :", address2);
      identityForm.addLabeledRow("Población:", town);
      identityForm.addLabeledRow("Provincia:", province);

      identityForm.addLabeledPair("Grupo Empresas:", groupCompanies, groupCompaniesLookup);
      identityForm.addLabeledPair("Permisos Menús:", menuPermission, menuPermissions);

      TabbedPanel centerTabs = new TabbedPanel();
      setComponentEnabled(centerTabs, true);
      centerTabs.addTab("Texto Teléfonos Membrete", phoneTexts);

      TabbedPanel eastTabs = new TabbedPanel();
      setComponentEnabled(eastTabs, true);
      eastTabs.addTab("Ejercicios", owner.detailPanel.getTable());

      // North, Center and East are BorderLayout region names. The identity block spans the top,
      // and the two tab panes share the space below it.
      owner.getContentPane().add(identityForm, "North");
      owner.getContentPane().add(centerTabs, "Center");
      owner.getContentPane().add(eastTabs, "East");
   }
}
