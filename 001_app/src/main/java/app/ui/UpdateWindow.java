/*
 * Swing window for updating the installed program: the user enters the server address and
 * credentials, optionally makes a backup, and starts the update. Settings come from update.txt and
 * credentials from the deflated update.usr, both in the application directory. UpdateDownloader
 * reads the fields, runs on its own thread and reports back through showResultLater and
 * MessageRunnable, while backups run on BackupZipper with BackupCompletionTask. The busy flag and
 * setControlsEnabled keep one operation at a time. Started with arguments, main instead writes an
 * update.txt from nine values for publishing.
 */
package app.ui;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.zip.InflaterInputStream;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

import lib.util.PlatformUtil;
import lib.util.ValueEquality;

@SuppressWarnings("serial")
public class UpdateWindow extends BaseFrame {

  /**
   * Read by UpdateDownloader.checkVersions to allow updates that require a backup, and ticked
   * automatically after a successful backup.
   */
  BoundCheckBox backupDoneBox = new BoundCheckBox("He realizado una copia de seguridad.");
  CodeTextField addressField = new CodeTextField(60);
  CodeTextField loginField = new CodeTextField(30);
  MaskedPasswordField passwordField = new MaskedPasswordField(30);

  private DebouncedButton updateButton = new DebouncedButton("Actualizar ", Icons.processIcon, true);
  private DebouncedButton backupButton = new DebouncedButton("Realizar Copia de Seguridad ", Icons.processIcon, true);
  private DebouncedButton helpButton = new DebouncedButton("Ayuda ", Icons.helpIcon, true);

  SafeLabel statusLabel = new SafeLabel(" ");

  /**
   * Set by startUpdate and cleared only when an update fails or is abandoned at the confirmation,
   * so the button does nothing while a download runs.
   */
  boolean busy;
  /**
   * Holds the contents of update.txt (TITULO, DIRECCION, VERSION, COMMIT), while userProps below
   * holds update.usr (LOGIN, PASSWORD). UpdateDownloader reads and saves both.
   */
  Properties configProps = new Properties();
  Properties userProps = new Properties();

  /**
   * Both files live in the application directory; UpdateDownloader.saveLocalConfig writes them and
   * loadConfig reads them.
   */
  static File updateFile = new File(AppLocation.getDirectory() + "update.txt");
  static File userFile = new File(AppLocation.getDirectory() + "update.usr");

  public static void main(String[] args) {
    // With no arguments the window opens; any argument switches to writing an update.txt from the
    // command line.
    if (args.length == 0) {
      UiHelper.installLookAndFeel();
      new UpdateWindow();
    } else {
      writeUpdateProperties(args);
    }
  }

  public UpdateWindow() {
    super("Actualización");
    setResizable(false);
    setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);

    addressField.setLimitLength(false);
    loginField.setLimitLength(false);
    statusLabel.setBorder(new EmptyBorder(1, 2, 1, 1));

    FormPanel panel1 = new FormPanel();
    panel1.setBorder(new LabeledBorder());
    panel1.addLabeledRow("", backupDoneBox);
    panel1.addVerticalSpace(4);
    panel1.addLabeledRow("Usuario:", loginField);
    panel1.addLabeledRow("Contraseña:", passwordField);
    panel1.addVerticalSpace(4);
    panel1.addLabeledRow("Dirección:", addressField);

    updateButton.addActionListener(new StartUpdateListener(this));
    backupButton.addActionListener(new BackupListener(this));
    helpButton.addActionListener(new HelpListener(this));
    backupDoneBox.addActionListener(new BackupWarningListener(this));

    JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    left.add(updateButton);
    left.add(new JLabel("   "));
    left.add(backupButton);

    JPanel panel2 = new JPanel(new BorderLayout());
    panel2.setBorder(new EmptyBorder(4, 2, 4, 2));
    panel2.add(left, BorderLayout.WEST);
    panel2.add(helpButton, BorderLayout.EAST);

    JPanel panel3 = new JPanel(new BorderLayout());
    panel3.setBorder(new EmptyBorder(4, 4, 4, 4));
    panel3.add(panel2, BorderLayout.NORTH);
    panel3.add(panel1, BorderLayout.CENTER);
    panel3.add(statusLabel, BorderLayout.SOUTH);

    getContentPane().add(panel3);

    loadConfig();
    pack();
    setLocationRelativeTo(null);
    showLater();
    UiHelper.requestFocusLater(updateButton);

    // The lock is tried after the window is shown, so a second instance displays the error over
    // its own window and then exits.
    if (!InstanceLock.tryAcquireLock()) {
      String title = configProps.getProperty("TITULO");
      String msg = "El proceso de actualización se debe ejecutar solo.";
      Dialogs.showMessage(this, title, msg, "Aceptar", Dialogs.ERROR);
      System.exit(0);
    }
  }

  private void loadConfig() {
    try {
      configProps = new Properties();
      // The default title is set before the existence check. Without update.txt the window keeps
      // that title and empty fields, and update.usr is not read.
      configProps.setProperty("TITULO", "Actualización");
      if (!updateFile.exists()) return;
      InputStream in = new BufferedInputStream(new FileInputStream(updateFile));
      try {
        configProps.load(in);
      } finally {
        in.close();
      }
      if (configProps.getProperty("TITULO") == null) {
        configProps.setProperty("TITULO", "Actualización");
      }
      // Unreadable credentials are reported, and loading continues with the remaining fields. With
      // no update.usr the default login values are used instead.
      if (userFile.exists()) {
        try {
          in = new InflaterInputStream(new BufferedInputStream(new FileInputStream(userFile)));
          try {
            userProps.load(in);
          } finally {
            in.close();
          }
        } catch (IOException ex) {
          PlatformUtil.reportError(ex);
        }
      } else {
        userProps.setProperty("LOGIN", "demo");
        userProps.setProperty("PASSWORD", "PASSWORD_PLACEHOLDER");
      }
      setTitle(configProps.getProperty("TITULO"));
      addressField.set(configProps.getProperty("DIRECCION"));
      loginField.set(userProps.getProperty("LOGIN"));
      passwordField.set(userProps.getProperty("PASSWORD"));
    } catch (IOException ex) {
      PlatformUtil.reportError(ex);
    }
  }

  final void startUpdate() {
    // Checking and setting busy under the lock lets only one click start an update; the
    // confirmation dialog and the thread start happen outside it.
    synchronized (this) {
      if (busy) return;
      busy = true;
    }
    // Declining the changed settings clears busy again, so the button works on the next click.
    if (!confirmConfigChange()) {
      busy = false;
      return;
    }
    setControlsEnabled(false);
    new UpdateDownloader(this).start();
  }

  final void startBackup() {
    String title = configProps.getProperty("TITULO") + " - Copia de Seguridad";
    FileDialogHelper dialog = new FileDialogHelper();
    dialog.setTitle(title);
    dialog.setFileName("backup.zip");
    dialog.setExtension(".zip");
    // Cancelling the file dialog returns before the controls are disabled, so nothing changes.
    if (!dialog.showSaveDialogConfirmed(this)) return;
    setControlsEnabled(false);
    BackupZipper zipper = new BackupZipper(dialog.getFileWithExtension(), statusLabel);
    // The zipper invokes the completion task when done. That task re-posts to the event thread,
    // where the result is shown and the controls are re-enabled.
    zipper.setOnFinished(new BackupCompletionTask(this, zipper, title));
    zipper.start();
  }

  private boolean confirmConfigChange() {
    // When address, login and password all match the stored values, the update proceeds without
    // asking.
    if (ValueEquality.equalValues(configProps.getProperty("DIRECCION"), addressField.get())
     && ValueEquality.equalValues(userProps.getProperty("LOGIN"), loginField.get())
     && ValueEquality.equalValues(userProps.getProperty("PASSWORD"), passwordField.get())) return true;
    String title = configProps.getProperty("TITULO");
    String msg = "Ha realizado cambios en la configuración de la actualización.\n\n¿Desea continuar?";
    boolean ok = Dialogs.confirm(this, title, msg, "Sí", "No", Dialogs.QUESTION);
    if (!ok) return false;
    // Accepted values go into the in-memory properties only, and a null value removes the key.
    // UpdateDownloader.checkVersions writes them to disk before contacting the server.
    setOrRemoveProperty(configProps, "DIRECCION", addressField.getStringValue());
    setOrRemoveProperty(userProps, "LOGIN", loginField.getStringValue());
    setOrRemoveProperty(userProps, "PASSWORD", (String) passwordField.get());
    return true;
  }

  private void setOrRemoveProperty(Properties p, String property, String value) {
    if (value == null) {
      p.remove(property);
    } else {
      p.setProperty(property, value);
    }
  }

  void showResultLater(boolean failed, File setup, String txt) {
    // Called from the downloader thread, so the message and the control changes are posted to the
    // event thread.
    EventQueue.invokeLater(new MessageRunnable(this, txt, failed, setup));
  }

  void setControlsEnabled(boolean enabled) {
    updateButton.setEnabled(enabled);
    backupButton.setEnabled(enabled);
    helpButton.setEnabled(enabled);
    backupDoneBox.setEnabled(enabled);
    addressField.setEnabled(enabled);
    loginField.setEnabled(enabled);
    passwordField.setEnabled(enabled);
    // Only enabling resets focus and status; disabling leaves the status text for the running
    // operation to overwrite.
    if (enabled) {
      UiHelper.requestFocusLater(updateButton);
      statusLabel.setText(" ");
    }
  }

  void saveUpdateFile(File setupFile) {
    String title = configProps.getProperty("TITULO") + " - Guardar Actualización";
    FileDialogHelper dialog = new FileDialogHelper();
    dialog.setTitle(title);
    // The installer sits in the application directory under its remote name and is proposed as the
    // initial file.
    dialog.setInitialFile(setupFile);
    if (!dialog.showSaveDialogConfirmed(this)) return;
    File dest = dialog.getFileWithExtension();
    // A rename moves the installer at once. When it fails, for instance across file systems,
    // FileCopier copies the file and deletes the original, and SaveResultRunnable exits
    // afterwards.
    if (setupFile.renameTo(dest)) {
      System.exit(0);
    }
    FileCopier copier = new FileCopier(setupFile, dest, statusLabel);
    copier.setOnDone(new SaveResultRunnable(this, copier, title));
    copier.start();
  }

  final void showHelp() {
    String title = configProps.getProperty("TITULO") + " - Ayuda";
    String msg = "Si la actualización necesita que se haga copia de seguridad y no se ha marcado la opción \"he realizado copia de seguridad\", no se realizará el proceso de actualización.";
    Dialogs.showMessage(this, title, msg, "Aceptar", Dialogs.INFORMATION);
  }

  final void showBackupWarning() {
    // Only a change to checked shows the warning; unchecking is silent.
    if (!backupDoneBox.isSelected()) return;
    String title = configProps.getProperty("TITULO") + " - Copia de Seguridad";
    String msg = "Acaba de indicar que ya ha realizado la copia de seguridad.\n\nSi no es así y el proceso de actualización lo requiere, en caso de error podría haber pérdida de datos.";
    Dialogs.showMessage(this, title, msg, "Aceptar", Dialogs.WARNING);
  }

  // Escritura de propiedades para el proceso de actualización
  private static void writeUpdateProperties(String[] args) {
    // Expects exactly nine values in the order TITULO DIRECCION VERSION MINIMO JAVA BACKUP COMMIT
    // UPDATE SETUP, and otherwise prints usage and exits. The literal null leaves a key out. For
    // example, null in the BACKUP position publishes an update that UpdateDownloader does not gate
    // on a backup.
    int index;
    if (args.length != 9) {
      System.out.println("Para generar el archivo de propiedades 'update.txt' hay que indicar los siguientes valores separados por espacios (null permite omitir un valor):\nTITULO DIRECCION VERSION MINIMO JAVA BACKUP COMMIT UPDATE SETUP");
      System.exit(0);
    }
    index = 0;
    Properties updateProps = new Properties();
    String value;
    // TITULO
    value = args[index++];
    if (!value.equals("null")) updateProps.put("TITULO", value);
    // DIRECCION (ftp, http...)
    value = args[index++];
    if (!value.equals("null")) updateProps.put("DIRECCION", value);
    // VERSION
    value = args[index++];
    if (!value.equals("null")) updateProps.put("VERSION", value);
    // MINIMO
    value = args[index++];
    if (!value.equals("null")) updateProps.put("MINIMO", value);
    // JAVA
    value = args[index++];
    if (!value.equals("null")) updateProps.put("JAVA", value);
    // BACKUP
    value = args[index++];
    if (!value.equals("null")) updateProps.put("BACKUP", value);
    // COMMIT
    value = args[index++];
    if (!value.equals("null")) updateProps.put("COMMIT", value);
    // UPDATE
    value = args[index++];
    if (!value.equals("null")) updateProps.put("UPDATE", value);
    // SETUP
    value = args[index++];
    if (!value.equals("null")) updateProps.put("SETUP", value);
    try {
      // updateFile.getName() is just update.txt, so this file is written in the current working
      // directory, not the application directory.
      OutputStream out = new BufferedOutputStream(new FileOutputStream(updateFile.getName()));
      updateProps.store(out, null);
      out.close();
    } catch (IOException ex) {
      PlatformUtil.reportError(ex);
    }
  }

}
