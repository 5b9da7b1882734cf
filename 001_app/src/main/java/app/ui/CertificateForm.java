/*
 * Edits the single stored certificate record: a display name plus the raw keystore bytes, which
 * are kept in a SimpleHolder rather than a visible field. When no bytes are held, the menu goes
 * straight to a .pfx import; otherwise it offers details, import and export. Import and export
 * pick a file on the calling thread, then pass the file work to CertificateImportTask or
 * CertificateExportTask through runLater. Both tasks and the details dialog read and write
 * nameField, keyStoreField and detailsArea directly.
 */
package app.ui;

import java.io.File;

import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;

import lib.util.SimpleHolder;

class CertificateForm extends ConfigForm {

   CertificateForm(final CertificateDialog _owner) {
      super(_owner, "PARKEYSTORE", "Certificado Digital");
      dialog = _owner;
      nameField = new CodeTextField(40);
      keyStoreField = new SimpleHolder();
      detailsArea = new MultiLineTextPanel(9, 9);
      _owner.setExportEnabled(true);
      setPrintEnabled(true);
      // Single record: the stored row is read when editing starts.
      setLoadOnOpen(true);
      // The details text is filled only by CertificateDetailsDialog and cannot be typed by the
      // user.
      detailsArea.setEditable(false);
      buildFields();
      buildLayout();
   }

   private void buildFields() {
      final Row record = getRecord();
      record.addColumn("CODIGO");
      record.addColumn("NOMBRE", nameField);
      record.addColumn("KEYSTORE", keyStoreField);
      setKeyColumns("CODIGO");
      addRequiredCheck(nameField, "Nombre");
      // Saving is refused until keyStoreField holds a value, that is, until a certificate has been
      // imported or loaded.
      addRequiredCheck(keyStoreField, "Certificado");
   }

   private void buildLayout() {
      final FormPanel formPanel = new FormPanel();
      formPanel.setBorder(new EmptyBorder(1, 2, 4, 1));
      formPanel.addNext(nameField);
      final StackPanel splitPanel = new StackPanel(true);
      splitPanel.add(new JLabel(" Nombre del Fichero:"));
      splitPanel.add(formPanel);
      splitPanel.add(new JLabel(" Detalles del Certificado:"));
      splitPanel.add(detailsArea, 1);
      dialog.getContentPane().add(splitPanel);
   }

   @Override
   public void clearFields() {
      // Only the details text, which is not a record column, is cleared here.
      detailsArea.set((Object) null);
   }

   @Override
   public void showMenu() {
      // With no bytes held there is nothing to show or export, so import is the only action
      // offered.
      if (keyStoreField.get() == null) {
         importCertificate();
      }
      else {
         // Padding widens the menu.
         final StringBuilder sb = new StringBuilder();
         for (int i = 0; i < 30; ++i) {
            sb.append(' ');
         }
         final String s = "Detalles del Certificado";
         final String string = "Importar Certificado" + (Object)sb;
         final String s2 = "Exportar Certificado";
         // The menu and the details dialog are built once and stored on the owning dialog, so
         // later calls reuse them. Selections are matched with equals against labels rebuilt on
         // each call, and these compare equal to the stored ones.
         if (dialog.menu == null) {
            dialog.menu = new OptionDialog(getApplication(), "Certificado Digital - Men\u00fa");
            dialog.menu.addStringOption(s);
            dialog.menu.addStringOption(string);
            dialog.menu.addStringOption(s2);
         }
         final Object selection = dialog.menu.showAndGetSelection();
         if (s.equals(selection)) {
            if (dialog.detailsDialog == null) {
               dialog.detailsDialog = new CertificateDetailsDialog(dialog);
            }
            dialog.detailsDialog.showCentered();
         }
         else if (string.equals(selection)) {
            importCertificate();
         }
         else if (s2.equals(selection)) {
            exportCertificate();
         }
      }
   }

   public void importCertificate() {
      final FileDialogHelper fileDialogHelper = new FileDialogHelper();
      fileDialogHelper.setExtension(".pfx");
      fileDialogHelper.setTitle("Importar Certificado");
      if (!fileDialogHelper.showOpenDialog(window())) {
         return;
      }
      final File fileWithExtension = fileDialogHelper.getFileWithExtension();
      runLater(new CertificateImportTask(this, fileWithExtension));
   }

   public void exportCertificate() {
      final FileDialogHelper fileDialogHelper = new FileDialogHelper();
      fileDialogHelper.setTitle("Exportar Certificado");
      // The current name is offered as the default export file name.
      fileDialogHelper.setFileName(nameField.getStringValue());
      if (!fileDialogHelper.showSaveDialogConfirmed(window())) {
         return;
      }
      final File fileWithExtension = fileDialogHelper.getFileWithExtension();
      runLater(new CertificateExportTask(this, fileWithExtension));
   }

   CodeTextField nameField;
   SimpleHolder keyStoreField;
   MultiLineTextPanel detailsArea;
   final CertificateDialog dialog;
}
