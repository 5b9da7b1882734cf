/*
 * Shows the text gathered by an ErrorStream in a dialog with an error icon, a scrolling read-only
 * text area and two buttons. The constructor builds the layout and then shows the dialog, and
 * ErrorStream disposes it as soon as construction returns. The text area belongs to the
 * ErrorStream, which fills and sizes it before the dialog is built and clears it afterwards. The
 * second button puts the trace part of the captured text, which the dialog itself does not
 * display, on the system clipboard.
 */
package app.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

/**
 * Un mensaje emergente para mostrar mensajes de excepciones.
 */
class ErrorDialog extends BaseDialog {
    final ErrorStream owner;
    private DebouncedButton acceptButton;

    /**
     * Crear un nuevo objeto mensaje <em>modal</em> con el foco en el botón de aceptar.
     * @param ownerFrame        Ventana padre
     * @param title             Título del diálogo
     */
    ErrorDialog(ErrorStream owner, Frame ownerFrame, String title) {
        super(ownerFrame, title, true);
        this.owner = owner;
        setResizable(true);
        init();
        showCentered();
    }

    private void init() {
        JPanel messagePane = new JPanel(new BorderLayout());
        getContentPane().add(messagePane);
        // The area is disabled so it cannot be edited. The black disabled colour and the panel
        // background keep it looking like plain message text.
        owner.textArea.setTabSize(4);
        owner.textArea.setLineWrap(true);
        owner.textArea.setWrapStyleWord(true);
        owner.textArea.setEnabled(false);
        owner.textArea.setBorder(null);
        owner.textArea.setBackground(messagePane.getBackground());
        owner.textArea.setDisabledTextColor(Color.black);
        // Lines wrap at word boundaries in the text area, so a horizontal scroll bar is never
        // needed.
        JScrollPane textScrollPane = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        textScrollPane.setBorder(new MatteBorder(10, 0, 10, 10, messagePane.getBackground()));
        textScrollPane.setViewportView(owner.textArea);
        // The scroll bars take no keyboard focus, so focus goes to the buttons instead.
        textScrollPane.getVerticalScrollBar().setFocusable(false);
        textScrollPane.getHorizontalScrollBar().setFocusable(false);
        ButtonBar buttonBar = new ErrorButtonBar(this, "Aceptar", "Enviar");
        buttonBar.setBorder(new EmptyBorder(0, 30, 10, 30));
        // The accept button is kept so that showCentered can give it focus.
        acceptButton = buttonBar.getButton(0);
        JLabel icon = new JLabel(UIManager.getIcon("OptionPane.errorIcon"));
        icon.setVerticalAlignment(SwingConstants.TOP);
        icon.setBorder(new EmptyBorder(10, 10, 10, 10));

        messagePane.add(icon, BorderLayout.WEST);
        messagePane.add(textScrollPane, BorderLayout.CENTER);
        messagePane.add(buttonBar, BorderLayout.SOUTH);
    }

    final void copyErrorToClipboard() {
        // se copia el texto desde la marca de la traza
        int traceIndex = owner.capturedText.indexOf("#StackTrace#");
        // With no marker, the whole captured text is copied. Otherwise the copy starts at the
        // marker itself. For example, "Fallo\n#StackTrace#at x" puts "#StackTrace#at x" followed
        // by a newline on the clipboard.
        if (traceIndex < 0) {
            traceIndex = 0;
        }
        String data = owner.capturedText.substring(traceIndex);
        StringSelection contents = new StringSelection(data + "\n");
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(contents, contents);
        Dialogs.showMessage(this, "Enviar Error", "Se ha copiado en el portapapeles el mensaje de error junto con algunos datos internos del programa para comprobarlo.\n\nSi lo desea prepare un correo electrónico dirigido a 'soporte@empresa.example' y \"pegue\" el error en el cuerpo del correo pulsando 'Ctrl+V', o 'edición pegar'.\n\nNos sería de gran utilidad que nos explicara los pasos a seguir para reproducir el error.", "Aceptar", Dialogs.INFORMATION);
    }

    /**
     * Ajusta el tamaño, pide el foco para el botón de aceptar y muestra el diálogo modal.
     */
    @Override
    public void showCentered() {
        // pack runs first so the dialog is sized from the rows and columns that ErrorStream set on
        // the text area.
        pack();
        // The focus request is made before super.showCentered, the call that displays the dialog.
        UiHelper.requestFocusAfter(2, acceptButton);
        super.showCentered();
    }
}
