/*
 * Client window that creates the ClientEditor through the overridable createEditor, plus a
 * ClientBankForm for the client's accounts. With show false both steps are left to the caller, and
 * printRecords runs the FichasClientes report.
 */
package app.ui;

public class ClientList extends PartyForm {
   ClientEditor form;
   ClientBankForm bankTab;

   public ClientList(Application a, AccountingParams m) {
      this(a, m, true);
   }

   protected ClientList(Application a, AccountingParams m, boolean show) {
      super(a, m);
      this.setExportEnabled(true);
      if(show) {
         this.createDataForms();
         this.finishDataForm();
      }

   }

   protected void createDataForms() {
      this.form = this.createEditor();
      // Must come after the editor, since ClientBankForm links to form while it is being
      // constructed.
      this.bankTab = new ClientBankForm(this);
   }

   protected void finishDataForm() {
      this.form.setRedirectForm((DataForm)null);
      this.form.buildExtraFields();
   }

   protected ClientEditor createEditor() {
      return new ClientEditor(this, true);
   }

   @Override
   public void printRecords() {
      this.getOwnerWindow().runReport("FichasClientes", this.params);
   }
}
