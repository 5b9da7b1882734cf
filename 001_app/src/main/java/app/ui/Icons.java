/*
 * Builds every shared icon once, when the class is first used, from GIF files under /man/img on
 * the classpath. loadIcon and loadScaledIcon use the file and, when asked, enlarge it for fonts
 * above 12 points. loadIconFallback uses the file only at normal font size with big icons off;
 * otherwise it creates a drawn icon class through reflection. Font preferences are read only
 * during this first setup, so later changes don't affect these fields.
 */
package app.ui;

import java.awt.Image;
import java.net.URL;

import javax.swing.ImageIcon;

public class Icons {

    /**
     * Fields are set in the order written, each by one loader call. anagramIcon is loaded without
     * font scaling.
     */
    public static final ImageIcon
            openIcon = loadIcon("abrir"),
            formIcon = loadIconFallback("formulario", FormIcon.class),
            acceptIcon = loadIconFallback("aceptar", AcceptIcon.class),
            forwardIcon = loadIconFallback("adelante", ForwardIcon.class),
            anagramIcon = loadScaledIcon("anagrama16", false),
            previousIcon = loadIconFallback("anterior", PreviousIcon.class),
            previousVerticalIcon = loadIconFallback("anterior_v", PreviousVerticalIcon.class),
            backIcon = loadIconFallback("atras", BackIcon.class),
            helpIcon = loadIcon("ayuda16"),
            helpLargeIcon = loadIconFallback("ayuda18", HelpLargeIcon.class),
            searchIcon = loadIconFallback("buscar", SearchIcon.class),
            searchSmallIcon = loadIconFallback("buscar12", SearchSmallIcon.class),
            deleteIcon = loadIconFallback("borrar", SizedComponent.class),
            changePasswordIcon = loadIconFallback("cambiarClave", ChangePasswordIcon.class),
            configureIcon = loadIcon("configurar"),
            undoIcon = loadIconFallback("deshacer", UndoIcon.class),
            runIcon = loadIcon("ejecutar"),
            exportIcon = loadIcon("exportar"),
            formIconPlain = loadIcon("formulario"),
            saveIcon = loadIconFallback("guardar", SaveIcon.class),
            saveSmallIcon = loadIconFallback("guardar12", SaveSmallIcon.class),
            savePdfIcon = loadIconFallback("guardarPdf", SavePdfIcon.class),
            printIcon = loadIconFallback("imprimir16", PrintIcon.class),
            printLargeIcon = loadIconFallback("imprimir18", PrintLargeIcon.class),
            reportIcon = loadIcon("informe"),
            reportDialogIcon = loadIcon("informeDlg"),
            enterIcon = loadIconFallback("intro", EnterIcon.class),
            clearIcon = loadIconFallback("limpiar", ClearIcon.class),
            manualIcon = loadIconFallback("manual", ManualIcon.class),
            menuIcon = loadIconFallback("menu", MenuIcon.class),
            newIcon = loadIconFallback("nuevo", NewIcon.class),
            firstIcon = loadIconFallback("primero", FlagItem.class),
            firstVerticalIcon = loadIconFallback("primero_v", FirstVerticalIcon.class),
            processIcon = loadIcon("proceso"),
            processDialogIcon = loadIcon("procesoDlg"),
            searchAgainIcon = loadIconFallback("rebuscar", BookIcon.class),
            exitIcon = loadIconFallback("salir", SmallPanel.class),
            nextIcon = loadIconFallback("siguiente", PlainPanel.class),
            nextVerticalIcon = loadIconFallback("siguiente_v", PlainToggleablePanel.class),
            submenuIcon = loadIcon("submenu"),
            lastIcon = loadIconFallback("ultimo", PlainItem.class),
            lastVerticalIcon = loadIconFallback("ultimo_v", ToggleItem.class);

    /**
     * Cargar ícono desde archivo, escalado.
     */
    private static ImageIcon loadIcon(String name) {
        // Same as loadScaledIcon with scaling turned on.
        return loadScaledIcon(name, true);
    }

    /**
     * Cargar ícono desde archivo, con o sin ajuste de escala.
     */
    private static ImageIcon loadScaledIcon(String fileName, boolean scale) {
        // The leading slash resolves the path from the classpath root, not from this class's
        // package.
        URL url = Icons.class.getResource("/man/img/" + fileName + ".gif");
        // A missing file gives a MissingIcon instead of null.
        if (url == null) return new MissingIcon();
        ImageIcon icon = new ImageIcon(url);

        // Re-escalar según el tamaño de fuente.
        if (scale) {
            int defaultPointSize = PreferencesDialog.getFontSize();
            // Scale is the point size over 12, using integer arithmetic. For a 16-pixel icon at 14
            // points, 16 * 14 / 12 = 18; at 13 points it gives 17.
            if (defaultPointSize > 12) {
                int w0 = icon.getIconWidth();
                int w1 = w0 * defaultPointSize / 12;
                int h0 = icon.getIconHeight();
                int h1 = h0 * defaultPointSize / 12;
                // Both sides must grow by more than one pixel. The 14-point case grows by 2 and is
                // rescaled; the 13-point case grows by 1 and keeps the original image.
                if (w1 - w0 > 1 && h1 - h0 > 1) {
                    icon = new ImageIcon(icon.getImage().
                            getScaledInstance(w1, h1, Image.SCALE_SMOOTH));
                }
            }
        }

        return icon;
    }

    /**
     * Cargar imagen desde archivo, si es posible, o generar.
     */
    private static ImageIcon loadIconFallback(String name, Class fallback) {

        // Con fuente normal y sin forzar íconos generados, usar el archivo.
        if (PreferencesDialog.getFontSize() <= 12 && !PreferencesDialog.isBigIcons()) {
            // A file found here is returned at its own size, with no scaling.
            URL iconURL = Icons.class.getResource("/man/img/" + name + ".gif");
            if (iconURL != null) return new ImageIcon(iconURL);
        }

        // Generar ícono.
        try {
            // newInstance calls the class's no-argument constructor, and the result is cast to
            // ImageIcon.
            return (ImageIcon) fallback.newInstance();
        } catch (Exception e) {
            // Any failure, in construction or in the cast, leaves the icon field null.
            return null;
        }
    }

}
