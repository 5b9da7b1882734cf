/*
 * Shows a small form with a checkbox for converting DOS characters and a prompt to press accept.
 * When the dialog loads, it asks for an import file and, if one is chosen, closes itself and
 * starts a ContactImportJob with that path and the checkbox state.
 */
package app.ui;

import javax.swing.border.EmptyBorder;

class ContactImportDialog extends DbActionDialog {

   private BoundCheckBox dosCheckBox;
   final ContactImportWindow w;

    ContactImportDialog(final ContactImportWindow contactImportWindow) {
      super(contactImportWindow);
     this.dosCheckBox = new BoundCheckBox("Convertir caracteres de DOS");
      this.w = contactImportWindow;
        final FormPanel form = new FormPanel();
        form.setBorder(new EmptyBorder(5, 5, 5, 5));
        form.addComponentRow(this.dosCheckBox);
        form.addVerticalSpace(2);
        form.addTextNext("Pulse");
        form.addIcon(Icons.acceptIcon);
        form.addText("y seleccione el fichero de importación.");
        this.getContentPane().add(form);
    }

    @Override
    public void onLoad() {
        final FileDialogHelper fileDialog = new FileDialogHelper();
        fileDialog.setTitle(this.getTitle());
        // A cancelled file choice returns here, so the dialog stays open and no job is started.
        if (!fileDialog.showOpenDialog(this.getApp())) {
            return;
        }
        this.requestClose();
        new ContactImportJob(this.w, fileDialog.getFileWithExtension().getPath(), this.dosCheckBox.isSelected());
    }

}
