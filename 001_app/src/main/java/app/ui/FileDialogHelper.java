package app.ui;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.text.Normalizer;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import lib.util.PlatformUtil;

/**
 * Encapsula el uso de un FileDialog con una interfaz simple.
 */
public class FileDialogHelper {
    String extension;
    boolean directoryMode;
    private String title;
    private String fileName;
    private File selectedFile;
    /**
     * Static, so every helper shares one folder and each dialog opens where the last one left off.
     */
    private static String lastDirectory;

    /**
     * Establece el título de la ventana.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Establece una extensión válida para los archivos.
     */
    public void setExtension(String extension) {
        this.extension = extension;
        if (this.extension != null) {
            this.extension = this.extension.trim().toLowerCase();
            // Stored lowercase with a leading dot, e.g. " TXT " becomes ".txt", so that endsWith
            // checks against lowercased names match.
            if (this.extension.charAt(0) != '.')
                this.extension = '.' + this.extension;
        }
    }

    /**
     * Habilita el modo "directorio": En este modo, el cuadro de diálogo selecciona
     * carpetas en lugar de archivos.
     */
    public void setDirectoryMode() {
        directoryMode = true;
    }

    /**
     * Devuelve el archivo seleccionado por el usuario, luego de anexarle la
     * extensión actualmente establecida, si aún no la posee.
     */
    public File getFileWithExtension() {
        final File file = selectedFile;

        if (extension != null && file != null) {
            final String path = file.getPath();

            // The extension is added only to files that do not exist yet, e.g. "report" becomes
            // "report.txt". An existing file is returned as chosen.
            if (!file.exists() && !path.toLowerCase().endsWith(extension))
                return new File(path + extension);
        }

        return file;
    }

    /**
     * Inicializa el cuadro de diálogo a una ruta por defecto.
     */
    public void setInitialFile(File file) {
        // In directory mode the file is itself the start folder. Otherwise its parent is the
        // folder and its name is preselected. The file must not be null.
        if (directoryMode)
            lastDirectory = file.getPath();
        else {
            lastDirectory = file.getParent();
            fileName = file.getName();
        }
    }

    /**
     * Inicializa el cuadro de diálogo archivo a mostrar por defecto.
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Muestra un cuadro de diálogo de apertura de archivo.
     *
     * @return true si el usuario eligió un archivo.
     */
    public boolean showOpenDialog(Component comp) {
        // The native AWT dialog is used on Windows and macOS, and the Swing chooser elsewhere.
        return (PlatformUtil.isWindows || PlatformUtil.isMacOs)
                ? showNativeDialog(comp, FileDialog.LOAD, "Abrir")
                : showSwingDialog(comp, JFileChooser.OPEN_DIALOG, "Abrir");
    }

    /**
     * Muestra un cuadro de diálogo de guardado de archivo, y advierte al usuario si
     * el archivo ya existe.
     *
     * @return true si el usuario eligió un archivo (y lo confirmó).
     */
    public boolean showSaveDialogConfirmed(Component comp) {
        // Repeats until the user cancels, picks a name that does not exist, or agrees to replace
        // the file.
        while (true) {
            // fileName is used up by each dialog call, so directory mode sets it again on every
            // pass.
            if (directoryMode)
                fileName = "Selección de Carpeta";

            if (!showSaveDialog(comp))
                return false;

            final File file = getFileWithExtension();

            // No prompt when the file is new, in directory mode, or on native dialogs when
            // getFileWithExtension left the chosen name unchanged.
            if (
                    !file.exists()
                    || directoryMode
                    || ((PlatformUtil.isWindows || PlatformUtil.isMacOs)
                               && file.getName().equals(selectedFile.getName()))
            ) {
                return true;
            }

            // Replace prompt
            if (Dialogs.confirm(comp, "¡Atención!",
                    "'" + file.getName() + "' ya existe.\n\n" + "¿Desea reemplazarlo?",
                    "Sí", "No", Dialogs.QUESTION)
            ) {
                return true;
            }

            // After a refusal the dialog reopens with the same name preselected.
            fileName = file.getName();
        }
    }

    /**
     * Muestra un cuadro de diálogo para guardar archivos.
     *
     * @return true si el usuario eligió un archivo.
     */
    private boolean showSaveDialog(Component comp) {
        return (PlatformUtil.isWindows || PlatformUtil.isMacOs)
                ? showNativeDialog(comp, FileDialog.SAVE, "Guardar")
                : showSwingDialog(comp, JFileChooser.SAVE_DIALOG, "Guardar");
    }

    /**
     * Abre un cuadro de diálogo de archivo en el sistema operativo nativo.
     *
     * @param comp      Componente padre del cuadro de diálogo
     * @param mode      SAVE o LOAD
     * @param uiTitle   Título
     * @return true si el usuario eligió un archivo.
     */
    private boolean showNativeDialog(
            Component comp,
            int mode,
            String uiTitle
    ) {
        // Clear previous selection.
        this.selectedFile = null;

        FileDialog dialog = createFileDialog(comp, mode, uiTitle);

        if (directoryMode || extension != null)
            dialog.setFilenameFilter(new ChooserFilenameFilter(this));

        if (fileName != null) {
            dialog.setFile(fileName);
            // Used only once; later dialogs do not preselect it unless it is set again.
            fileName = null;
        }

        if (lastDirectory != null)
            dialog.setDirectory(lastDirectory);

        dialog.setVisible(true);

        final String file = dialog.getFile();
        // The directory is remembered before the cancel check.
        lastDirectory = dialog.getDirectory();

        if (file != null) {
            final Normalizer.Form form = Normalizer.Form.NFC;

            // Convertir los nombres de archivos y directorios a la forma
            // precompuesta (NFC).
            lastDirectory = Normalizer.normalize(lastDirectory, form);
            // NFC turns a decomposed 'e' plus combining accent into a single 'é', so these names
            // compare equal to composed strings.
            final String name = Normalizer.normalize(file, form);

            // In directory mode the selection is the folder; the name returned by the dialog is
            // not used.
            this.selectedFile = directoryMode
                    ? new File(lastDirectory)
                    : new File(lastDirectory, name);
        }

        dialog.dispose();

        return (selectedFile != null);
    }

    private FileDialog createFileDialog(Component comp, int mode, String uiTitle) {
        if (title != null)
            uiTitle = title;

        // Resolves to a Dialog, a Frame or null. Any other Window type fails the Frame cast.
        final Window window = getWindow(comp);
        final FileDialog dialog =
                (window instanceof Dialog
                        ? new FileDialog((Dialog)window, uiTitle)
                        : new FileDialog((Frame)window, uiTitle));

        dialog.setMode(mode);
        return dialog;
    }

    /**
     * Abre una caja de diálogo para abrir o guardar un archivo.
     *
     * @param comp Componente padre de la ventana de diálogo
     * @param mode El modo de diálogo, JFileChooser.OPEN_DIALOG o JFileChooser.SAVE_DIALOG
     * @return true si el usuario eligió un archivo.
     */
    private boolean showSwingDialog(
            Component comp,
            int mode,
            String uiTitle
    ) {
        if (title != null)
            uiTitle = title;

        // Cleared first so that a cancelled dialog leaves no earlier selection behind.
        this.selectedFile = null;
        final Window window = getWindow(comp);

        final JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle(uiTitle);

        if (directoryMode)
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

        if (lastDirectory != null)
            chooser.setCurrentDirectory(new File(lastDirectory));

        if (fileName != null) {
            chooser.setSelectedFile(new File(fileName));
            fileName = null;
        }

        final int result;

        switch (mode) {
            case JFileChooser.OPEN_DIALOG:
                result = chooser.showOpenDialog(window);
                break;

            case JFileChooser.SAVE_DIALOG:
                result = chooser.showSaveDialog(window);
                break;

            default:
                // Only OPEN_DIALOG and SAVE_DIALOG are accepted.
                throw new AssertionError();
        }

        if (result != JFileChooser.APPROVE_OPTION)
            return false;

        this.selectedFile = chooser.getSelectedFile();
        // Unlike the native path, the folder is remembered only when the user approves.
        lastDirectory = selectedFile.getParent();
        return true;
    }

    private Window getWindow(Component comp) {
        // A Window is used as it is. Other components resolve to their ancestor window, which may
        // be null.
        if (comp != null && !(comp instanceof Window))
            comp = SwingUtilities.windowForComponent(comp);

        return (Window)comp;
    }
}
