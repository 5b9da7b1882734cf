/*
 * Dialog that prompts the user to pick a destination folder and then starts a CompanyBackup into
 * it for the owning FullBackupWindow.
 */
package app.ui;

import javax.swing.border.EmptyBorder;

@SuppressWarnings("serial")
class FolderChooserDialog extends DbActionDialog {

  final FullBackupWindow parent;

  FolderChooserDialog(FullBackupWindow parent) {
    super(parent);
    this.parent = parent;

    FormPanel panel = new FormPanel();
    panel.setBorder(new EmptyBorder(5, 5, 5, 5));
    panel.addTextRow("Pulse");
    panel.addIcon(Icons.acceptIcon);
    panel.addText("y seleccione la carpeta destino . . .");

    getContentPane().add(panel);
  }

  @Override
  public void load() {
    FileDialogHelper dialog = new FileDialogHelper();
    dialog.setTitle("Selección de la Carpeta Destino");
    dialog.setDirectoryMode();
    // Cancelling the folder chooser returns early and leaves this dialog open; only a confirmed
    // choice closes it before the backup starts.
    if (!dialog.showSaveDialogConfirmed(getApp())) return;
    requestClose();
    new CompanyBackup(parent, dialog.getFileWithExtension());
  }

}
