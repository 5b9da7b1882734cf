package app.ui;

import javax.swing.JComponent;

/**
 * Gestor de documentos de un formulario: la tabla DOC<i>tabla</i> vinculada con la clave del
 * formulario padre, que la ventana muestra en una pestaña propia.
 */
public class DerivedInternalFrame extends DocumentForm {

	private JComponent panel;

	/**
	 * @param frame
	 * 		Ventana interna que muestra el formulario padre.
	 * @param parent
	 * 		Formulario cuyos registros llevan documentos.
	 */
	public DerivedInternalFrame(FormWindow frame, DataForm parent) {
		super(frame, parent);
	}

	/**
	 * Panel con la tabla de documentos y sus datos; se crea una sola vez.
	 */
	public JComponent buildDocumentsPanel() {
		if (panel == null)
			panel = createEditorPanel();
		return panel;
	}
}
