package app.ui;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.SwingUtilities;

/**
 * Modal message and question boxes of the program, shown with MessageDialog over the window of
 * the component given.
 */
public class Dialogs
{
    /** No icon; the last button has the focus. */
    public static final MessageType DEFAULT_OPTION = MessageType.MENSAJE;
    public static final MessageType INFORMATION = MessageType.INFORMACION;
    public static final MessageType QUESTION = MessageType.PREGUNTA;
    public static final MessageType WARNING = MessageType.PELIGRO;
    public static final MessageType ERROR = MessageType.ERROR;

    /**
     * Shows the message with one button per option and returns the index of the option chosen;
     * closing the box chooses the last one.
     */
    public static int showOptions(Component parent, String title, String message,
            String[] options, MessageType type)
    {
        Window window = (parent == null || parent instanceof Window)
                ? (Window) parent
                : SwingUtilities.getWindowAncestor(parent);
        MessageDialog dialog = (window instanceof Dialog)
                ? new MessageDialog((Dialog) window, title, message, options, type)
                : new MessageDialog((Frame) (window instanceof Frame ? window : null),
                        title, message, options, type);
        dialog.showCentered();
        dialog.dispose();
        return dialog.selectedIndex;
    }

    /** True when the first button (yes) is chosen. */
    public static boolean confirm(Component parent, String title, String message,
            String yes, String no, MessageType type)
    {
        return showOptions(parent, title, message, new String[] { yes, no }, type) == 0;
    }

    public static void showMessage(Component parent, String title, String message,
            String button, MessageType type)
    {
        showOptions(parent, title, message, new String[] { button }, type);
    }

    /**
     * Columns (width) and rows (height) of the text area for message: the longest line, between
     * 30 and 60 columns, and the lines it takes at that width, at most 20.
     */
    public static Dimension textSize(String message)
    {
        String[] lines = message.split("\n", -1);
        int columns = 30;
        for (int i = 0; i < lines.length; i++)
            columns = Math.max(columns, lines[i].length());
        columns = Math.min(columns, 60);
        int rows = 0;
        for (int i = 0; i < lines.length; i++)
            rows += Math.max(1, (lines[i].length() + columns - 1) / columns);
        return new Dimension(columns, Math.min(rows, 20));
    }
}
