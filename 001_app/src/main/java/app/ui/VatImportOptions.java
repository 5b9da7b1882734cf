/*
 * Offers check-only and DOS-character options and, once load() gets a file from the open dialog,
 * closes itself and constructs a ContactImporter with the VAT register window, the path and both
 * flags.
 */
package app.ui;

import java.sql.SQLException;

import javax.swing.border.EmptyBorder;

class VatImportOptions extends DbActionDialog
{
  private BoundCheckBox dosChars = new BoundCheckBox("Convertir caracteres de DOS");
  private BoundCheckBox checkOnly= new BoundCheckBox("Sólo comprobar importación");

  final VatRegisterImportWindow owner;

  VatImportOptions (VatRegisterImportWindow slave)
  {
    super(slave);
    owner = slave;

    GridFormPanel form = new GridFormPanel();
    form.setBorder (new EmptyBorder(5,5,5,5));

    form.addComponentRow (checkOnly);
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

    // Cancelling the file dialog returns before requestClose(), so the options dialog stays open.
    if (!dialog.showOpenDialog (getApp()))
      return;

    requestClose();
    new ContactImporter (owner, dialog.getFileWithExtension().getPath(),
      dosChars.isSelected(), checkOnly.isSelected());
  }

}
