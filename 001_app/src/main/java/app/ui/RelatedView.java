package app.ui;

import java.awt.BorderLayout;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Vista adicional de un formulario: muestra, sin permitir cambios, todas las columnas de la
 * consulta del registro, incluidas las que vienen de las tablas relacionadas.
 */
class RelatedView extends BaseDialog {

    final DataForm form;
    private final JTextArea text = new JTextArea(16, 48);

    RelatedView(DataForm form) {
        super(form.getApplication(), form.getFullTitle(), false);
        this.form = form;
        text.setEditable(false);
        text.setFont(UiHelper.monoFont);
        getContentPane().add(new JScrollPane(text), BorderLayout.CENTER);
        refresh();
        pack();
    }

    /**
     * One line per column, "NAME: value"; an empty value shows nothing after the colon.
     */
    void refresh() {
        setTitle(form.getFullTitle());
        Row values = form.getQueryRecord() != null ? form.getQueryRecord() : form.getRecord();
        StringBuilder buf = new StringBuilder();
        for (int i = 1; i <= values.getColumnCount(); i++) {
            Object value = values.getValue(i);
            buf.append(values.getColumnName(i)).append(": ");
            if (value != null) buf.append(value);
            buf.append('\n');
        }
        text.setText(buf.toString());
        text.setCaretPosition(0);
    }
}
