/*
 * Edits the bank accounts of the client shown in ClientList's editor, one CLICUBAN row each, keyed
 * by CLIENTE and CODIGO. Changes reaching the IBAN field run BankRefreshAction, which calls
 * refreshMaskedKey to rebuild CLAVE from the IBAN or the CCC parts, with the last four characters
 * masked. The last* fields hold the inputs of the last rebuild: loading seeds them and clearFields
 * empties them. Saving with the default box ticked copies this account into the client editor and
 * saves the client; unticking or deleting the client's default account clears those client fields
 * instead.
 */
package app.ui;

import java.sql.SQLException;

import javax.swing.JComponent;

import lib.util.SimpleHolder;
import lib.util.ValueEquality;

class ClientBankForm extends TableLookupForm {
   /**
    * Holds CODIGO without a visible field; it is compared with the client editor's clientCode to
    * decide which row is the default.
    */
   private SimpleHolder code = new SimpleHolder();
   private CodeTextField iban = new CodeTextField(34, true);
   private CodeTextField entity = new ZeroPaddedField(4, true);
   private CodeTextField branch = new ZeroPaddedField(4, true);
   private CodeTextField checkDigit = new ZeroPaddedField(2);
   private CodeTextField account = new ZeroPaddedField(10, true);
   private CodeTextField bic = new CodeTextField(11, true);
   private CodeTextField signDate = new DateField();
   private CodeTextField name = new CodeTextField(40);
   private CodeTextField address = new CodeTextField(40);
   private CodeTextField address2 = new CodeTextField(40);
   private CodeTextField postalCode = new CodeTextField(8, true);
   private CodeTextField city = new CodeTextField(40);
   private CodeTextField province = new CodeTextField(40);
   private CodeTextField country = new CodeTextField(40);
   private CodeTextField key = new CodeTextField(40);
   private BoundCheckBox defaultCheckbox = new BoundCheckBox("Cuenta por defecto");
   /**
    * Inputs used by the last CLAVE rebuild; refreshMaskedKey compares against them so it can skip
    * unchanged input.
    */
   private String lastIban;
   private String lastEntity;
   private String lastBranch;
   private String lastAccount;
   final ClientList owner;

   ClientBankForm(ClientList owner) {
      super(owner, "CLICUBAN", "Bancos");
      this.owner = owner;
      this.init();
   }

   private void init() {
      this.mapFields(this.getRecord());
      this.setKeyColumns("CLIENTE,CODIGO");
      // owner.form must already exist, which ClientList.createDataForms ensures by creating the
      // editor before this form.
      this.linkParent(this.owner.form, "CODIGO");
      BankAccountHighlighter.attach(this, this.entity, this.branch, this.checkDigit, this.account);
      BrowsePanel grid = this.getTable();
      grid.addMemoField("CODIGO", "", "CLIENTE,CODIGO");
      grid.addChoiceField("IBAN", "IBAN", 4);
      grid.addWideField("CLAVE", "Clave", 20);
      grid.addWideField("NOMBRE", "Banco", 20);
      // Unnamed column, one wide, filled by ClientAccountMarker, which shows X on the client's
      // default account.
      grid.addLookupField("", 1, new ClientAccountMarker(this));
      this.setComponentEnabled(this.defaultCheckbox, true);
      // New rows start with the default box unticked.
      this.addDefaultValue(this.defaultCheckbox, Boolean.valueOf(false));
      // Hooks BankRefreshAction to the IBAN field so that refreshMaskedKey runs from it.
      this.showResultFor(this.iban, new BankRefreshAction(this, this));
   }

   // Builds the masked account description kept in CLAVE; the CCC is used when no full IBAN is given
   final void refreshMaskedKey() {
      String ibanText = this.iban.getStringValue();
      String entityText = this.entity.getStringValue();
      String branchText = this.branch.getStringValue();
      String accountText = this.account.getStringValue();
      // If nothing changed since the last rebuild, CLAVE is left as it is, so a hand-edited key
      // survives a refresh with unchanged inputs.
      if(ValueEquality.equalValues(ibanText, this.lastIban) && ValueEquality.equalValues(entityText, this.lastEntity) && ValueEquality.equalValues(branchText, this.lastBranch) && ValueEquality.equalValues(accountText, this.lastAccount)) {
         return;
      }

      this.lastIban = ibanText;
      this.lastEntity = entityText;
      this.lastBranch = branchText;
      this.lastAccount = accountText;
      StringBuilder builder = new StringBuilder();
      boolean ibanComplete = false;
      // A null IBAN adds nothing. An IBAN counts as complete only above four characters, so a lone
      // country code with check digits such as ES12 still falls through to the CCC.
      if(ibanText != null) {
         builder.append("IBAN ");
         builder.append(ibanText);
         ibanComplete = ibanText.length() > 4;
      }

      // The CCC form is written only when there is no complete IBAN: entity and branch, then **
      // where the check digits would go, then the account as two digits followed by groups of
      // four. With entity 1234, branch 5678, account 0011223344 and no IBAN, this gives ' 1234
      // 5678 **00 1122 3344', 25 characters with a leading space.
      if(!ibanComplete && entityText != null) {
         builder.append(" " + entityText);
         if(branchText != null) {
            builder.append(" " + branchText);
         }

         builder.append(" **");
         if(accountText != null) {
            if(accountText.length() >= 2) {
               builder.append(accountText.substring(0, 2));
            }

            // A final group shorter than four characters is appended without a leading space.
            for(int pos = 2; pos < accountText.length(); pos += 4) {
               if(pos + 4 <= accountText.length()) {
                  builder.append(" " + accountText.substring(pos, pos + 4));
               } else {
                  builder.append(accountText.substring(pos));
               }
            }
         }
      }

      // Caps the text at 40 characters, the width of CLAVE, then replaces its last four characters
      // with ****. The example above becomes ' 1234 5678 **00 1122 ****', and 'IBAN
      // ES1234567890123456789012' (29 characters) becomes 'IBAN ES123456789012345678****'. Text
      // under four characters is kept unmasked.
      if(builder.length() >= 4) {
         if(builder.length() > 40) {
            builder.setLength(40);
         }

         builder.setLength(builder.length() - 4);
         builder.append("****");
      }

      // An empty builder, with neither an IBAN nor an entity, stores null rather than an empty
      // string.
      this.key.set(builder.length() == 0?null:builder.toString());
   }

   /**
    * CLIENTE has no field of its own; the account part goes to CUENTA here, unlike NCUENTA in
    * BANCOS.
    */
   private void mapFields(Row record) {
      record.addColumn("CLIENTE");
      record.addColumn("CODIGO", this.code);
      record.addColumn("ENTIDAD", this.entity);
      record.addColumn("SUCURSAL", this.branch);
      record.addColumn("DCONTROL", this.checkDigit);
      record.addColumn("CUENTA", this.account);
      record.addColumn("IBAN", this.iban);
      record.addColumn("BIC", this.bic);
      record.addColumn("FECHAFIRMA", this.signDate);
      record.addColumn("NOMBRE", this.name);
      record.addColumn("DOMICILIO", this.address);
      record.addColumn("DOMICILIO2", this.address2);
      record.addColumn("CPOSTAL", this.postalCode);
      record.addColumn("POBLACION", this.city);
      record.addColumn("PROVINCIA", this.province);
      record.addColumn("PAIS", this.country);
      record.addColumn("CLAVE", this.key);
   }

   private FormPanel buildAccountPanel() {
      FormPanel panel = new FormPanel();
      panel.addLabeledRow("CCC - Entidad:", this.entity);
      panel.addText("Sucursal:");
      panel.addComponent(this.branch);
      panel.addText("DC:");
      panel.addComponent(this.checkDigit);
      panel.addText("Cuenta:");
      panel.addComponent(this.account);
      panel.addLabeledRow("IBAN:", this.iban);
      panel.addLabeledRow("BIC:", this.bic);
      panel.addText("Fecha Firma Mandato:");
      panel.addComponent(this.signDate);
      panel.addVerticalSpace(2);
      panel.addLabeledRow("", this.defaultCheckbox);
      panel.addVerticalSpace(2);
      panel.addLabeledRow("Banco:", this.name);
      panel.addLabeledRow("Clave:", this.key);
      // Enter in Clave moves focus to the address field on the Dirección tab.
      UiHelper.addEnterFocusHandler(this.key,new JComponent[]{this.address});
      return panel;
   }

   final JComponent createContent() {
      FormPanel accountPanel = this.buildAccountPanel();
      FormPanel addressPanel = new FormPanel();
      addressPanel.addLabeledRow("Domicilio:", this.address);
      addressPanel.addLabeledRow("\'\' :", this.address2);
      addressPanel.addLabeledRow("Cód. Postal:", this.postalCode);
      addressPanel.addLabeledRow("Población:", this.city);
      addressPanel.addLabeledRow("Provincia:", this.province);
      addressPanel.addLabeledIcon("País:", this.country, Icons.saveIcon);
      this.owner.bindKeyListeners(new JComponent[]{this.country});
      TabbedPanel tabs = new TabbedPanel();
      tabs.addTab("Cuenta", accountPanel);
      tabs.addTab("Dirección", addressPanel);
      this.setComponentEnabled(tabs, true);
      StackPanel split = new StackPanel(true);
      split.add(this.getTable(), 1);
      split.add(tabs);
      return split;
   }

   @Override
   public void onAfterLoad() {
      // Ticked only when this row is the client's default. The last* values are seeded from the
      // loaded row, so loading alone never rebuilds CLAVE.
      this.defaultCheckbox.setSelected(this.code.get().equals(this.owner.form.clientCode.get()));
      this.lastIban = this.iban.getStringValue();
      this.lastEntity = this.entity.getStringValue();
      this.lastBranch = this.branch.getStringValue();
      this.lastAccount = this.account.getStringValue();
   }

   @Override
   protected void reloadRecordActions() throws SQLException {
      super.reloadRecordActions();
      // A row loaded for the client shown (DataForm.reloadChildren) takes its own tick too.
      if(!this.isNewRecord() && !this.isKeyNull()) {
         this.onAfterLoad();
      }
   }

   @Override
   public void clearFields() {
      super.clearFields();
      // Cleared so the next edit of a new record always rebuilds CLAVE, also for a new record of
      // another client reached from a shown row (DataForm.loadRecord).
      this.lastAccount = null;
      this.lastBranch = null;
      this.lastEntity = null;
      this.lastIban = null;
   }

   @Override
   public void save() throws SQLException {
      // The row is saved first; only after that is the client record updated and saved.
      super.save();
      if(this.defaultCheckbox.isSelected()) {
         // Copies this account's code, IBAN, CCC parts and bank name into the client editor as its
         // default account.
         this.owner.form.clientCode.set(this.code.get());
         this.owner.form.iban.set(this.iban.get());
         this.owner.form.bankEntity.set(this.entity.get());
         this.owner.form.bankBranch.set(this.branch.get());
         this.owner.form.checkDigits.set(this.checkDigit.get());
         this.owner.form.bankAccount.set(this.account.get());
         this.owner.form.bankName.set(this.name.get());
         this.owner.form.save();
      } else if(this.code.get().equals(this.owner.form.clientCode.get())) {
         this.owner.form.clientCode.set(null);
         this.owner.form.iban.set((Object)null);
         this.owner.form.bankEntity.set((Object)null);
         this.owner.form.bankBranch.set((Object)null);
         this.owner.form.checkDigits.set((Object)null);
         this.owner.form.bankAccount.set((Object)null);
         this.owner.form.bankName.set((Object)null);
         this.owner.form.save();
      }

   }

   @Override
   public void deleteRow() throws SQLException {
      super.deleteRow();
      // Deleting the default account clears the same client fields as unticking it in save.
      if(this.code.get().equals(this.owner.form.clientCode.get())) {
         this.owner.form.clientCode.set(null);
         this.owner.form.iban.set((Object)null);
         this.owner.form.bankEntity.set((Object)null);
         this.owner.form.bankBranch.set((Object)null);
         this.owner.form.checkDigits.set((Object)null);
         this.owner.form.bankAccount.set((Object)null);
         this.owner.form.bankName.set((Object)null);
         this.owner.form.save();
      }

   }
}
