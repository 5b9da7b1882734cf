package app.ui;

import static java.awt.event.KeyEvent.VK_ENTER;
import static java.awt.event.KeyEvent.VK_F1;
import static java.awt.event.KeyEvent.VK_F2;
import static java.awt.event.KeyEvent.VK_F3;
import static java.awt.event.KeyEvent.VK_F4;
import static java.awt.event.KeyEvent.VK_F5;
import static java.awt.event.KeyEvent.VK_F6;
import static java.awt.event.KeyEvent.VK_F7;
import static java.awt.event.KeyEvent.VK_F8;
import static java.awt.event.KeyEvent.VK_F9;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

import lib.util.PlatformUtil;

/**
 * Diálogo de preferencias.
 * <br>Contiene las preferencias del tamaño del texto, el aspecto, los iconos grandes y las teclas de función.
 * <br>Las preferencias se guardan con {@link Preferences} en el nodo de usuario bd4/preferences.
 */
public class PreferencesDialog extends BaseDialog {
    /**
     * fontSizeBox holds Integer font sizes and aspectBox holds Boolean native-look flags.
     * showCentered casts them back when it saves.
     */
    private ChoiceGroup fontSizeBox = new ChoiceGroup("Tamaño del Texto");
    private ChoiceGroup aspectBox = new ChoiceGroup("Aspecto");
    private BoundCheckBox bigIconsCheck = new BoundCheckBox("Iconos Grandes");

    /**
     * Each field holds a function-key number from 1 to 9. PreferencesAcceptListener reads these
     * package-private fields to validate them.
     */
    IntegerField helpField = new IntegerField(2);
    IntegerField saveField = new IntegerField(2);
    IntegerField clearField = new IntegerField(2);
    IntegerField deleteField = new IntegerField(2);
    IntegerField undoField = new IntegerField(2);
    IntegerField findField = new IntegerField(2);
    IntegerField searchAgainField = new IntegerField(2);

    /**
     * Se pone a true si el usuario ha aceptado cambios.
     * Ese valor se usa para generar un mensaje de qué se precisa reiniciar el programa para activar los cambios.
     */
    boolean changed = false;

    /**
     * These statics are read once at class load and are not updated after a save, apart from the
     * font-size fallback in showCentered. The getters below keep the load-time values until the
     * next run.
     */
    private static int defaultFontSize;
    private static int fontSize;
    private static boolean bigIcons = false;
    /**
     * Native look is the default only on macOS and Windows. On Linux the stored preference is
     * never read, so the look stays cross-platform.
     */
    private static boolean nativeLookAndFeel = PlatformUtil.isMacOs || PlatformUtil.isWindows;;
    /**
     * These defaults are used when the stored key number is missing or outside 1 to 9.
     */
    private static int helpKeyIndex = 1;
    private static int saveKeyIndex = 9;
    private static int clearKeyIndex = 8;
    private static int deleteKeyIndex = 6;
    private static int undoKeyIndex = 3;
    private static int findKeyIndex = 4;
    private static int searchAgainKeyIndex = 5;

    /**
     * Lee desde las preferencias el tamaño del texto, el aspecto y las teclas de función.
     * <br>El tamaño predeterminado para el texto depende de la resolución vertical del monitor del usuario.
     */
    static {
        // mm ends as the stored font size and size as the screen-based default.
        int mm = 12;
        int size = 12;
        try {
            // The default depends on screen height. Up to 600 px gives 12, 601 to 768 gives 14,
            // and taller gives 16 on macOS and 17 elsewhere.
            int h = Toolkit.getDefaultToolkit().getScreenSize().height;
            if (h > 600) {
                size = 14;
                if (h > 768) {
                    size = PlatformUtil.isMacOs ? 16 : 17;
                }
            }
            Preferences preferences = userPreferences();
            if (PlatformUtil.isMacOs || PlatformUtil.isWindows) {
                nativeLookAndFeel =  preferences.getBoolean("lookAndFeelNativo", true);
            }
            mm = preferences.getInt("fontSize", size);
            helpKeyIndex = readKeyIndex(preferences, "fAyuda", 1);
            saveKeyIndex = readKeyIndex(preferences, "fGuardar", 9);
            clearKeyIndex = readKeyIndex(preferences, "fLimpiar", 8);
            deleteKeyIndex = readKeyIndex(preferences, "fBorrar", 6);
            undoKeyIndex = readKeyIndex(preferences, "fDeshacer", 3);
            findKeyIndex = readKeyIndex(preferences, "fBuscar", 4);
            searchAgainKeyIndex = readKeyIndex(preferences, "fRebuscar", 5);
            bigIcons = preferences.getBoolean("iconosGrandes", false);
            // A stored size outside 11 to 22 is replaced by the screen default. A size inside the
            // range with no list entry, such as 13, passes here and is handled in showCentered.
            if (mm < 11 || mm > 22) {
                mm = size;
            }
        }
        finally {
            // This runs in finally, so both fields take the values reached so far even when a step
            // above throws. The exception still propagates.
            fontSize = mm;
            defaultFontSize = size;
        }
    }

    /**
     * Returns the stored key number when it lies in 1 to 9, otherwise defaultIndex. For example, a
     * stored 0 or 12 gives back the default, which keeps keyStrokeFor away from its
     * AssertionError.
     */
    private static int readKeyIndex(Preferences registry, String index, int defaultIndex) {
        int i = registry.getInt(index, defaultIndex);
        return i < 1 || i > 9 ? defaultIndex : i;
    }

    /**
     * Genera la ventana con los controladores de las preferencias y los listeners de los botones.
     */
    @SuppressWarnings({"FeatureEnvy"})
    public PreferencesDialog(JFrame messageParent) {
        super(messageParent, "Preferencias", true);
        setResizable(false);

        // The second button restores defaults instead of cancelling. It gets the undo icon and
        // ResetListener.
        ScaledIconButton acceptButton = new ScaledIconButton(Icons.acceptIcon);
        ScaledIconButton cancelButton = new ScaledIconButton(Icons.undoIcon);
        // bindButton also maps the save function key and Ctrl+Enter to this button, plus Cmd+Enter
        // on macOS.
        bindButton(acceptButton, "Aceptar", new PreferencesAcceptListener(this));
        cancelButton.setToolTipText("Valores por defecto");
        cancelButton.setActionListener(new ResetListener(this));
        fontSizeBox.finishInit();
        // The list skips 13. showCentered falls back to the default size when the stored size
        // matches no item here.
        fontSizeBox.addItem(" 11 : Muy pequeño", 11);
        fontSizeBox.addItem(" 12 : Pequeño ", 12);
        fontSizeBox.addItem(" 14", 14);
        fontSizeBox.addItem(" 15", 15);
        fontSizeBox.addItem(" 16 : Mediano ", 16);
        fontSizeBox.addItem(" 17", 17);
        fontSizeBox.addItem(" 18 : Grande ", 18);
        fontSizeBox.addItem(" 19", 19);
        fontSizeBox.addItem(" 20 : Muy grande ", 20);
        fontSizeBox.addItem(" 21", 21);
        fontSizeBox.addItem(" 22 : Extra grande ", 22);
        aspectBox.finishInit();
        // false selects the cross-platform look and true the system look, matching
        // nativeLookAndFeel and getLookAndFeelClassName.
        aspectBox.addItem(" Java ", false);
        aspectBox.addItem(" " + System.getProperty("os.name") + " ", true);

        // Each row pairs an editable key number with the icon and names of the actions it
        // triggers.
        GridFormPanel functionKeyPanel = new GridFormPanel();
        functionKeyPanel.setBorder(new LabeledBorder("Teclas de Función"));
        functionKeyPanel.addComponentRow(helpField);
        functionKeyPanel.addText(":");
        functionKeyPanel.addIcon(Icons.helpLargeIcon);
        functionKeyPanel.addText("Ayuda");
        functionKeyPanel.addComponentRow(saveField);
        functionKeyPanel.addText(":");
        functionKeyPanel.addIcon(Icons.saveIcon);
        functionKeyPanel.addText("Guardar");
        functionKeyPanel.addText(" / ");
        functionKeyPanel.addIcon(Icons.acceptIcon);
        functionKeyPanel.addText("Aceptar");
        functionKeyPanel.addComponentRow(clearField);
        functionKeyPanel.addText(":");
        functionKeyPanel.addIcon(Icons.clearIcon);
        functionKeyPanel.addText("Limpiar");
        functionKeyPanel.addComponentRow(deleteField);
        functionKeyPanel.addText(":");
        functionKeyPanel.addIcon(Icons.deleteIcon);
        functionKeyPanel.addText("Borrar");
        functionKeyPanel.addComponentRow(undoField);
        functionKeyPanel.addText(":");
        functionKeyPanel.addIcon(Icons.undoIcon);
        functionKeyPanel.addText("Deshacer");
        functionKeyPanel.addComponentRow(findField);
        functionKeyPanel.addText(":");
        functionKeyPanel.addIcon(Icons.searchIcon);
        functionKeyPanel.addText("Buscar  /  Zoom");
        functionKeyPanel.addComponentRow(searchAgainField);
        functionKeyPanel.addText(":");
        functionKeyPanel.addIcon(Icons.searchAgainIcon);
        functionKeyPanel.addText("Rebuscar  /  Buscar Página");

        // The validators hold the load-time indices and refill an empty field with them.
        bindKeyField(helpField, helpKeyIndex);
        bindKeyField(saveField, saveKeyIndex);
        bindKeyField(clearField, clearKeyIndex);
        bindKeyField(deleteField, deleteKeyIndex);
        bindKeyField(undoField, undoKeyIndex);
        bindKeyField(findField, findKeyIndex);
        bindKeyField(searchAgainField, searchAgainKeyIndex);

        JToolBar buttonBar = new JToolBar();
        buttonBar.setFloatable(false);
        buttonBar.setBorderPainted(true);
        buttonBar.setBorder(new EmptyBorder(2, 2, 4, 2));
        buttonBar.add(acceptButton);
        buttonBar.add(new JLabel(" Aceptar    "));
        buttonBar.add(cancelButton);
        buttonBar.add(new JLabel(" Valores por defecto"));
        JPanel bigIconsPanel = new JPanel(new BorderLayout());
        bigIconsPanel.setBorder(new LabeledBorder());
        bigIconsPanel.add(bigIconsCheck, BorderLayout.CENTER);
        JPanel fontSizePanel = new JPanel(new BorderLayout());
        fontSizePanel.add(fontSizeBox, BorderLayout.NORTH);
        fontSizePanel.add(bigIconsPanel, BorderLayout.CENTER);
        JComponent content = (JComponent)getContentPane();
        content.setBorder(new EmptyBorder(4, 4, 4, 4));
        content.add(buttonBar, BorderLayout.NORTH);
        content.add(fontSizePanel, BorderLayout.CENTER);
        content.add(functionKeyPanel, BorderLayout.EAST);
        // On Linux the look choice is hidden, but its value is still written on save.
        if (!PlatformUtil.isLinux) {
            content.add(aspectBox, BorderLayout.WEST);
        }
        pack();
    }

    /**
     * The validator refills an empty field with keyIndex and rejects numbers outside 1 to 9.
     */
    private void bindKeyField(IntegerField keyField, int keyIndex) {
        keyField.addValidator(new FunctionKeyValidator(this, keyField, keyIndex));
    }

    /**
     * Muestra el diálogo con los valores actuales y, si el usuario acepta, guarda las preferencias.
     */
    @Override
    @SuppressWarnings({"CallToNativeMethodWhileLocked"})
    public void showCentered() {
        // If the stored size leaves the box without a selection, the screen default is selected
        // and also becomes fontSize.
        fontSizeBox.set(fontSize);
        if (fontSizeBox.get() == null) {
            fontSize = defaultFontSize;
            fontSizeBox.set(defaultFontSize);
        }
        bigIconsCheck.set(bigIcons);
        aspectBox.set(nativeLookAndFeel);
        helpField.set(helpKeyIndex);
        saveField.set(saveKeyIndex);
        clearField.set(clearKeyIndex);
        deleteField.set(deleteKeyIndex);
        undoField.set(undoKeyIndex);
        findField.set(findKeyIndex);
        searchAgainField.set(searchAgainKeyIndex);

        // Cleared before showing so that an earlier acceptance does not cause a save. Only
        // PreferencesAcceptListener sets it to true.
        changed = false;
        // The dialog was created modal, and changed is read as soon as this call returns.
        super.showCentered();
        // Nothing is written when the dialog is closed or reset. After ResetListener removes the
        // nodes, writing here would restore the values it just deleted.
        if (!changed) {
            return;
        }

        // Values go to storage only and the static fields keep their old values, hence the restart
        // message.
        Preferences preferences = userPreferences();
        preferences.putBoolean("lookAndFeelNativo", (Boolean)aspectBox.get());
        preferences.putInt("fontSize", (Integer)fontSizeBox.get());
        preferences.putInt("fAyuda", helpField.getValue());
        preferences.putInt("fGuardar", saveField.getValue());
        preferences.putInt("fLimpiar", clearField.getValue());
        preferences.putInt("fBorrar", deleteField.getValue());
        preferences.putInt("fDeshacer", undoField.getValue());
        preferences.putInt("fBuscar", findField.getValue());
        preferences.putInt("fRebuscar", searchAgainField.getValue());
        preferences.putBoolean("iconosGrandes", bigIconsCheck.isSelected());
        // A failed flush is rethrown unchecked with the original stack trace, and the restart
        // message is not shown.
        try {
            preferences.flush();
        } catch(BackingStoreException error) {
            RuntimeException e = new RuntimeException(error);
            e.setStackTrace(error.getStackTrace());
            throw e;
        }
        Dialogs.showMessage(getParent(), "Preferencias", "Los cambios no tendrán efecto hasta la próxima ejecución del programa.", "Aceptar", Dialogs.INFORMATION);
    }

    /**
     * Node path is bd4/preferences under the user root. ResetListener removes this same node.
     */
    private static Preferences userPreferences() {
        return Preferences.userRoot().node("bd4").node("preferences");
    }

    /**
     * Devuelve el tamaño de letra preferido.
     * <ul>
     * <li>11: Muy pequeño
     * <li>12: Pequeño
     * <li>14: ...
     * <li>15: ...
     * <li>16: Mediano
     * <li>17: ...
     * <li>18: Grande
     * <li>19: ...
     * <li>20: Muy grande
     * <li>21: ...
     * <li>22: Extra grande
     * </ul>
     * Si el valor guardado no es válido se usa el tamaño predeterminado según la altura de la pantalla.
     *
     * @return  Tamaño del texto
     */
    @SuppressWarnings({"AccessingNonPublicFieldOfAnotherObject"})
    public static int getFontSize() {
        return fontSize;
    }

    /** Indica si el usuario ha preferido los iconos más grandes. */
    @SuppressWarnings({"AccessingNonPublicFieldOfAnotherObject"})
    public static boolean isBigIcons() {
        return bigIcons;
    }

    /** Genera el identificador de aspecto a utilizar en UIManager.setLookAndFeel */
    public static String getLookAndFeelClassName() {
        return nativeLookAndFeel ? UIManager.getSystemLookAndFeelClassName() : UIManager.getCrossPlatformLookAndFeelClassName();
    }

    /**
     * Inserta en la etiqueta la tecla de ayuda según las preferencias.
     * @return Texto que contiene la etiqueta, unos espacios en blanco y la nomenclatura de la tecla
     */
    @SuppressWarnings({"AccessingNonPublicFieldOfAnotherObject"})
    public static String appendHelpKey(String text) {
        // For example, "Ayuda" with helpKeyIndex 1 gives "Ayuda    F1".
        return text + "    F" + helpKeyIndex;
    }

    /**
     * Genera el identificador de tecla que representa la tecla de ayuda seleccionada en las preferencias.
     * @return  Tecla de ayuda
     */
    public static KeyStroke helpKeyStroke() {
        return keyStrokeFor(helpKeyIndex);
    }

    /**
     * Vincula el botón con la tecla correspondiente a Guardar/Aceptar.
     * @param button    Botón
     * @param text      Texto del botón
     * @return  Texto con la tecla añadida
     */
    public static String bindSaveButton(ScaledIconButton button, String text) {
        // ctext is both the tooltip and the action-map key, so every key bound below clicks this
        // button.
        String ctext = appendSaveKey(text);
        button.setToolTipText(ctext);

        // The function key is bound plain, with no modifier.
        button.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(keyStrokeFor(saveKeyIndex), ctext);
        // Adds Ctrl+Enter, plus Cmd+Enter on macOS. A null label leaves the tooltip as set above.
        bindKeyStroke(button, ctext, VK_ENTER, null);
        return ctext;
    }

    /**
     * Vincula el botón con la tecla correspondiente a Guardar/Aceptar y activa el oyente dado.
     * @param button    Botón
     * @param text      Texto del botón
     * @param listener  Oyente
     */
    public static String bindButton(ScaledIconButton button, String text, ActionListener listener) {
        String ctext = bindSaveButton(button, text);
        button.setActionListener(listener);
        return ctext;
    }

    @SuppressWarnings({"AccessingNonPublicFieldOfAnotherObject"})
    public static String appendSaveKey(String text) {
        // For example, "Aceptar" with saveKeyIndex 9 gives "Aceptar    F9  ó  Ctrl+Intro", or
        // Cmd+Intro on macOS.
        String mac = PlatformUtil.isMacOs ? "Cmd+Intro" : "Ctrl+Intro";
        return text + "    F" + saveKeyIndex + "  ó  " + mac;
    }

    /**
     * Binds keyCode with Ctrl, and also with Meta on macOS, to a ButtonClickAction that clicks the
     * button. A non-null label extends both the tooltip and the action key with the modifier hint.
     */
    public static void bindKeyStroke(ScaledIconButton button, String ctext, int keyCode, String label) {
        if (label != null) {
            ctext = withModifierHint(ctext, label);
            button.setToolTipText(ctext);
        }
        InputMap inputMap = button.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        // Ctrl stays bound on macOS as well.
        inputMap.put(KeyStroke.getKeyStroke(keyCode, InputEvent.CTRL_MASK), ctext);
        if (PlatformUtil.isMacOs) {
            inputMap.put(KeyStroke.getKeyStroke(keyCode, InputEvent.META_MASK), ctext);
        }
        button.getActionMap().put(ctext, ButtonClickAction.getInstance());
    }

    /**
     * For example, ctext "Borrar    F6" with label "D" gives "Borrar    F6    Ctrl+D", with Cmd
     * instead of Ctrl on macOS.
     */
    public static String withModifierHint(String ctext, String label) {
        return ctext + "    " + (PlatformUtil.isMacOs ? "Cmd" : "Ctrl") + "+" + label;
    }

    /**
     * Inserta en la etiqueta la tecla de limpiar según las preferencias.
     * @return Texto que contiene la etiqueta, unos espacios en blanco y la nomenclatura de la tecla
     */
    @SuppressWarnings({"AccessingNonPublicFieldOfAnotherObject"})
    public static String appendClearKey(String text) {
        return text + "    F" + clearKeyIndex;
    }

    /**
     * Genera el identificador de tecla que representa la tecla de limpiar seleccionada en las preferencias.
     * @return  Tecla de limpiar
     */
    public static KeyStroke clearKeyStroke() {
        return keyStrokeFor(clearKeyIndex);
    }

    /**
     * Inserta en la etiqueta la tecla de borrado según las preferencias.
     * @return Texto que contiene la etiqueta, unos espacios en blanco y la nomenclatura de la tecla
     */
    @SuppressWarnings({"AccessingNonPublicFieldOfAnotherObject"})
    public static String appendDeleteKey(String text) {
        return text + "    F" + deleteKeyIndex;
    }

    /**
     * Genera el identificador de tecla que representa la tecla de borrado seleccionada en las preferencias.
     * @return  Tecla de borrado
     */
    public static KeyStroke deleteKeyStroke() {
        return keyStrokeFor(deleteKeyIndex);
    }

    /**
     * Inserta en la etiqueta la tecla de deshacer según las preferencias.
     * @return Texto que contiene la etiqueta, unos espacios en blanco y la nomenclatura de la tecla
     */
    @SuppressWarnings({"AccessingNonPublicFieldOfAnotherObject"})
    public static String appendUndoKey(String text) {
        return text + "    F" + undoKeyIndex;
    }

    /**
     * Genera el identificador de tecla que representa la tecla de deshacer seleccionada en las preferencias.
     * @return  Tecla de deshacer
     */
    public static KeyStroke undoKeyStroke() {
        return keyStrokeFor(undoKeyIndex);
    }

    /**
     * Inserta en la etiqueta la tecla de buscar según las preferencias.
     * @return Texto que contiene la etiqueta, unos espacios en blanco y la nomenclatura de la tecla
     */
    @SuppressWarnings({"AccessingNonPublicFieldOfAnotherObject"})
    public static String appendFindKey(String text) {
        return text + "    F" + findKeyIndex;
    }

    /**
     * Genera el identificador de tecla que representa la tecla de buscar seleccionada en las preferencias.
     * @return  Tecla de buscar
     */
    public static KeyStroke findKeyStroke() {
        return keyStrokeFor(findKeyIndex);
    }

    /**
     * Inserta en la etiqueta la tecla de buscar otra vez según las preferencias.
     * @return Texto que contiene la etiqueta, unos espacios en blanco y la nomenclatura de la tecla
     */
    @SuppressWarnings({"AccessingNonPublicFieldOfAnotherObject"})
    public static String appendSearchAgainKey(String text) {
        return text + "    F" + searchAgainKeyIndex;
    }

    /**
     * Genera el identificador de tecla que representa la tecla de buscar otra vez seleccionada en las preferencias.
     * @return  Tecla de buscar otra vez
     */
    public static KeyStroke searchAgainKeyStroke() {
        return keyStrokeFor(searchAgainKeyIndex);
    }

    /**
     * Maps 1 to 9 onto F1 to F9 with no modifier. Any other index throws AssertionError, and
     * readKeyIndex keeps the stored indices inside that range.
     */
    private static KeyStroke keyStrokeFor(int index) {
        switch (index) {
            case 1:
                return KeyStroke.getKeyStroke(VK_F1, 0);
            case 2:
                return KeyStroke.getKeyStroke(VK_F2, 0);
            case 3:
                return KeyStroke.getKeyStroke(VK_F3, 0);
            case 4:
                return KeyStroke.getKeyStroke(VK_F4, 0);
            case 5:
                return KeyStroke.getKeyStroke(VK_F5, 0);
            case 6:
                return KeyStroke.getKeyStroke(VK_F6, 0);
            case 7:
                return KeyStroke.getKeyStroke(VK_F7, 0);
            case 8:
                return KeyStroke.getKeyStroke(VK_F8, 0);
            case 9:
                return KeyStroke.getKeyStroke(VK_F9, 0);
            default:
                throw new AssertionError();
        }
    }

}
