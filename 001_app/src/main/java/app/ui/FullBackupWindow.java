/*
 * Backup action whose constructor immediately opens a folder chooser bound to it.
 */
package app.ui;

public class FullBackupWindow extends DbAction {

  public FullBackupWindow(Application app) {
    super(app, "Copia de Seguridad de Todo");
    new FolderChooserDialog(this);
  }
}
