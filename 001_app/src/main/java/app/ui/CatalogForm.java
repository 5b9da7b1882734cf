/*
 * A window that keeps the accounting parameters, code field name and title it is given, then gets
 * its content from the overridable createCatalogForm() and runs that form's setup and layout. A
 * static helper builds a separate lookup dialog with one key code column and one name column.
 */
package app.ui;

public class CatalogForm extends FormWindow {

   AccountingParams context;
   String codeField;
   String titleText;


   public CatalogForm(Application app, AccountingParams model, String codeField, String titleText) {
      super(app);
      context = model;
      this.codeField = codeField;
      this.titleText = titleText;

      // Subclasses may override createCatalogForm(). Setup runs before layout.
      SerieIvaForm catalogForm = createCatalogForm();
      catalogForm.setup();
      catalogForm.buildLayout();
   }


   public static LookupDialog buildCatalogDefinition(Application app, String codeField, String title) {
      LookupDialog catDef = new LookupDialog(app, title, codeField, "CODIGO", 0, true);
      catDef.addKeyColumn("CODIGO", " S ", 2, "CODIGO");
      catDef.addLookupColumn("NOMBRE", "Nombre", 30, "NOMBRE,CODIGO");
      return catDef;
   }


   protected SerieIvaForm createCatalogForm() {
      return new SerieIvaForm(this);
   }

}
