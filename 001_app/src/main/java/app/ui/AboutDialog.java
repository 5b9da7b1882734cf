/*
 * Shows a fixed-size dialog that puts the caller's content panel above two rows with the JVM's
 * total and free heap, read once when the method runs. Escape is bound on the content pane to a
 * CloseAction, and the dialog is disposed as soon as showCentered returns.
 */
package app.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.border.MatteBorder;

public class AboutDialog {

    public static void showAbout(Frame owner, JPanel content) {
        BaseDialog dialog = new BaseDialog(owner, "Acerca De...", true);
        content.setBorder(new MatteBorder(14, 16, 16, 16, Color.white));
        Runtime runtime = Runtime.getRuntime();
        // Bytes are divided by 1024 with integer division, so 5,000,000 free bytes shows as 4882
        // K. The figures are not refreshed while the dialog is open.
        JLabel freeMemory = new JLabel(Long.toString(runtime.freeMemory() / 1024) + " K");
        JLabel totalMemory = new JLabel(Long.toString(runtime.totalMemory() / 1024) + " K");
        freeMemory.setForeground(Color.black);
        totalMemory.setForeground(Color.black);
        FormPanel memoryPanel = new FormPanel();
        memoryPanel.setBorder(new MatteBorder(0, 16, 16, 16, Color.white));
        memoryPanel.setBackground(Color.white);
        memoryPanel.addLabeledRow("Memoria Asignada:  ", totalMemory);
        memoryPanel.addLabeledRow("Memoria Libre:  ", freeMemory);
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(content, BorderLayout.CENTER);
        panel.add(memoryPanel, BorderLayout.SOUTH);
        JComponent pane = (JComponent) dialog.getContentPane();
        String key = "cerrar";
        CloseAction action = new CloseAction(dialog);
        // WHEN_IN_FOCUSED_WINDOW lets Escape work whichever child holds focus; the key string only
        // links this input-map entry to the action-map entry below.
        pane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), key);
        pane.getActionMap().put(key, action);
        pane.add(panel, BorderLayout.CENTER);
        pane.setFocusable(true);
        dialog.setResizable(false);
        dialog.pack();
        dialog.showCentered();
        dialog.dispose();
    }
}
