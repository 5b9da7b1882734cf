/*
 * Shows an options form with three check boxes and a prompt to accept and pick the import file,
 * then hands the chosen path and the three flags to a new AccountsImportWorker. Nothing is
 * imported until load() gets a file from the open dialog.
 */
package app.ui;

import javax.swing.border.EmptyBorder;

class AccountsImportOptions extends DbActionDialog
{
  private BoundCheckBox dosChars = new BoundCheckBox("Convertir caracteres de DOS");
  private BoundCheckBox checkOnly= new BoundCheckBox ("Sólo comprobar importación");
   private BoundCheckBox autoCreate = new BoundCheckBox ("Alta automática de niveles superiores");

  final AccountsImportWindow owner;

  AccountsImportOptions (AccountsImportWindow slave)
  {
    super(slave);
    owner = slave;

    GridFormPanel form = new GridFormPanel();
    form.setBorder (new EmptyBorder(5,5,5,5));

    form.addComponentRow (checkOnly);
    form.addComponentRow (dosChars);
    form.addComponentRow (autoCreate);
    form.addVerticalSpace (2);
    form.addTextNext ("Pulse");
    form.addIcon (Icons.acceptIcon);
    form.addText ("y seleccione el fichero de importación.");

    getContentPane().add (form);
  }

  @Override
public void load ()
  {
    FileDialogHelper dialog = new FileDialogHelper();
    dialog.setTitle (getTitle());

    // A cancelled file choice returns here, before requestClose(), so the options dialog stays
    // open and no worker is built.
    if (!dialog.showOpenDialog (getApp()))
      return;

    requestClose();
    new AccountsImportWorker (owner, dialog.getFileWithExtension().getPath(), dosChars.isSelected(), checkOnly.isSelected(),
      autoCreate.isSelected());
  }

}
