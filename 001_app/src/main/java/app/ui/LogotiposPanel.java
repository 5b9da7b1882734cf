/*
 * Edits LOGOTIPOS records, each with a code, a name and an image shown in an ImagePanel. The
 * constructor binds the three fields to the record, keys it on CODIGO, requires a name and places
 * its panel in the frame's content pane. showMenu either loads a new image and copies the name
 * openImage returns into nombre before saving, or writes the current image out under nombre.
 */
package app.ui;

import java.awt.BorderLayout;
import java.sql.SQLException;

import javax.swing.JPanel;

class LogotiposPanel extends DataForm {
	private CodeTextField codigo = new IntegerField(2);
	private CodeTextField nombre = new CodeTextField(40);
	private ImagePanel imagen = new ImagePanel(0, 200);
	/**
	 * Built on the first showMenu call that finds an image present, and reused afterwards.
	 */
	private OptionDialog dialogoImagen;

	final LogotiposFrame owner;

	LogotiposPanel(LogotiposFrame frame) {
		super(frame, "LOGOTIPOS", "Logotipos");
		this.owner = frame;
		// Nothing to print; the toolbar menu button (always bound) runs showMenu's image menu.
		setPrintEnabled(false);

		Row record = getRecord();
		record.addColumn("CODIGO", codigo);
		record.addColumn("NOMBRE", nombre);
		record.addColumn("IMAGEN", imagen);
		setKeyColumns("CODIGO");
		addTableLookup("CODIGO");
		addTableLookup("NOMBRE");
		addRequiredCheck(nombre, "Nombre");

		GridFormPanel form = new GridFormPanel();
		form.setBorder(new LabeledBorder());
		form.addLabeledText("Código:", codigo, "  Nombre:");
		form.addComponent(nombre);

		imagen.setBorder(new LabeledBorder());
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(form, BorderLayout.NORTH);
		panel.add(imagen, BorderLayout.CENTER);
		frame.getContentPane().add(panel);
	}

	@Override
	public void showMenu() throws SQLException {
		// With no image loaded the menu is skipped, and a new image is picked and saved at once.
		if (imagen.get() == null) {
			syncNombreFromImage();
			saveTask();
			return;
		}
		// The first option is padded with 35 spaces
		StringBuilder buffer = new StringBuilder();
		for (int i = 0; i < 35; i++)
			buffer.append(' ');
		String changeOption = "Cambiar Imagen" + buffer;
		String saveOption = "Guardar Imagen";
		if (dialogoImagen == null) {
			dialogoImagen = new OptionDialog(getApplication(), "Logotipos - Menú");
			dialogoImagen.addStringOption(changeOption);
			dialogoImagen.addStringOption(saveOption);
		}
		Object choice = dialogoImagen.showAndGetSelection();
		// The dialog holds strings built from the same text, so equals matches them even though
		// changeOption is a new object on each call.
		if (changeOption.equals(choice)) {
			syncNombreFromImage();
			saveTask();
		} else if (saveOption.equals(choice))
			imagen.saveImage((String) nombre.get());
	}

	private void syncNombreFromImage() {
		String newName = imagen.openImage();
		// A name longer than 40 characters keeps only its first 40. A null name is passed to
		// nombre unchanged.
		if (newName != null && newName.length() > 40)
			newName = newName.substring(0, 40);
		nombre.set(newName);
	}
}
