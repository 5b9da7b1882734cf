/*
 * Offers a DOS-character option and, once load() gets a file from the open dialog, closes itself
 * and builds an EntriesImportWorker with the path and that flag.
 */
package app.ui;

import java.sql.SQLException;

import javax.swing.border.EmptyBorder;

class EntriesImportOptions extends DbActionDialog
{
  private BoundCheckBox dosChars = new BoundCheckBox("Convertir caracteres de DOS");
  final EntriesImportWindow owner;

  EntriesImportOptions (EntriesImportWindow slave)
  {
    super(slave);
    owner = slave;

    GridFormPanel form = new GridFormPanel();
    form.setBorder (new EmptyBorder(5,5,5,5));

    form.addComponentRow (dosChars);
    form.addVerticalSpace (2);
    form.addTextNext ("Pulse");
    form.addIcon (Icons.acceptIcon);
    form.addText ("y seleccione el fichero de importación.");

    getContentPane().add (form);
  }

  @Override
public void load () throws SQLException
  {
    FileDialogHelper dialog = new FileDialogHelper();
    dialog.setTitle (getTitle());

    // Cancelling the file dialog returns before requestClose(), leaving the options dialog open.
    if (!dialog.showOpenDialog (getApp()))
      return;

    requestClose();
    // load() declares SQLException because this constructor throws one when the file cannot be
    // opened.
    new EntriesImportWorker (owner, dialog.getFileWithExtension().getPath(), dosChars.isSelected());
  }

}
