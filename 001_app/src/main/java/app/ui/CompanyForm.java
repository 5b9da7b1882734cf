package app.ui;

/**
 * Edit form for one EMPRESAS row. The code and name fields belong to the owner, so they are shared
 * with it.
 */
class CompanyForm extends ConfigInternalFrame {

   private TextField dniCif = new ValidatedTextField();
   private TextField countryCode = new TextField(2, true);
   private TextField address = new TextField(40);
   private TextField address2 = new TextField(40);
   private TextField postalCode = new TextField(8, true);
   private TextField town = new TextField(40);
   private TextField province = new TextField(40);
   private TextField groupCompanies = new NumberField(4);
   private TextField groupCompaniesLookup = new TextField(30);
   private TextField menuPermission = new NumberField(2);
   private TextField menuPermissions = new TextField(40);
   private MultiLineTextPanel phoneTexts = new MultiLineTextPanel(2, 2);
   final CompaniesForm owner;


   CompanyForm(CompaniesForm owner) {
      super(owner, "EMPRESAS", "Empresas");
      this.owner = owner;
      owner.setResizable(true);

      // Each entry maps a table column to the field that reads and writes it. CODIGO and NOMBRE
      // use the owner's fields.
      Record saveArgs = getFieldRecord();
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

      // CODIGO is the primary key and also the first search field.
      setPrimaryKey("CODIGO");
      addSearchField("CODIGO");
      addSearchField("NOMBRE");
      // Each code field is paired with its description field and checked against the named table.
      bindLookup(groupCompanies, groupCompaniesLookup, "GEMPRESAS", "Grupo");
      bindLookup(menuPermission, menuPermissions, "MENPERMISOS", "Permisos de Menús");
      setRequired(owner.nameField, "Nombre");
      // The two-character country code starts as "ES" on new rows.
      setDefault(countryCode, "ES");
   }


   /**
    * Components go into the owner's content pane by region name, not into this frame.
    */
   final void createLayout() {
      FormPanel identityForm = new FormPanel();
      identityForm.setBorder(new LineBorder());

      identityForm.addLabeledRow("Código:", owner.codeField);
      identityForm.addLabeledRow("Nombre:", owner.nameField);
      identityForm.addLabeledRow("DNI o CIF:", dniCif);

      // Country and postal code are added as text plus component instead of as separate labeled
      // rows.
      identityForm.addText(" País:");
      identityForm.addComponent(countryCode);
      identityForm.addText(" C.Postal:");
      identityForm.addComponent(postalCode);

      identityForm.addLabeledRow("Domicilio:", address);
      // The ditto label marks the second address line.
      identityForm.addLabeledRow("'' :", address2);
      identityForm.addLabeledRow("Población:", town);
      identityForm.addLabeledRow("Provincia:", province);

      identityForm.addLookupRow("Grupo Empresas:", groupCompanies, groupCompaniesLookup);
      identityForm.addLookupRow("Permisos Menús:", menuPermission, menuPermissions);

      TabbedPanel centerTabs = new TabbedPanel();
      configureTabs(centerTabs, true);
      centerTabs.addTab("Texto Teléfonos Membrete", phoneTexts);

      TabbedPanel eastTabs = new TabbedPanel();
      configureTabs(eastTabs, true);
      eastTabs.addTab("Ejercicios", owner.detailPanel.buildView());

      owner.getContentPane().add(identityForm, "North");
      owner.getContentPane().add(centerTabs, "Center");
      owner.getContentPane().add(eastTabs, "East");
   }
}
