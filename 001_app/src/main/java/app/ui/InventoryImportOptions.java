/*
 * Offers DOS-character conversion and deletion of the current inventory, then, once load() gets a
 * file from the open dialog, closes itself and builds an InventoryImportWorker.
 */
package app.ui;

import javax.swing.border.EmptyBorder;

class InventoryImportOptions extends DbActionDialog
{
  private BoundCheckBox dosChars        = new BoundCheckBox("Convertir caracteres de DOS");
  private BoundCheckBox deleteInventory = new BoundCheckBox("Borrar el Inventario Contable Actual");

  final InventoryImportWindow owner;

  InventoryImportOptions (InventoryImportWindow slave)
  {
    super(slave);
    owner = slave;

    GridFormPanel form = new GridFormPanel();
    form.setBorder (new EmptyBorder(5,5,5,5));

    form.addComponentRow (dosChars);
    form.addComponentRow (deleteInventory);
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

    // A cancelled file choice returns before requestClose(), so the dialog stays open.
    if (!dialog.showOpenDialog (getApp()))
      return;

    requestClose();
    // The deleteInventory flag becomes the worker's deleteFirst, which deletes every INVENCAB row
    // before reading.
    new InventoryImportWorker (owner, dialog.getFileWithExtension().getPath(), dosChars.isSelected(), deleteInventory.isSelected());
  }

}
