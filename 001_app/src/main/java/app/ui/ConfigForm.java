package app.ui;

import java.awt.Component;
import java.sql.SQLException;

import javax.swing.JFrame;

import lib.util.UnwrappingHolder;

/**
 * Base para un formulario de parámetros de configuración.
 */
public class ConfigForm extends DataForm {

	private boolean transactional = false;
	/**
	 * The key is fixed to one, so every configuration form reads its stored row when it opens.
	 */
	private boolean loadOnOpen = true;
	/**
	 * Never changed in this class, so save always closes the window after a save.
	 */
	private boolean refreshAfterSave = true;

	/**
	 * Crea un formulario vinculado con una instancia de {@code FormWindow}.
	 *
	 * @param frame
	 * 		Ventana interna que usará el formulario.
	 * @param tableName
	 * 		Tabla de la configuración.
	 * @param caption
	 * 		Título del formulario.
	 */
	public ConfigForm(FormWindow frame, String tableName, String caption) {
		// Configuration rows can be neither updated in place nor deleted through the base form.
		super(frame, tableName, caption);
		frame.setFrameIcon(Icons.configureIcon);
		setChangeKeyAction(false);
		setDeleteAction(false);
	}

	@Override
	public void setKeyColumns(String selectedColumns) {
		// Añadir una clave ficticia con el valor uno
		getRecord().setHolderOf(selectedColumns, new UnwrappingHolder(1));
		super.setKeyColumns(selectedColumns);
		window().setClosable(false);
	}

	/**
	 * Fija si el formulario confirma la transacción y reconecta tras guardar.
	 *
	 * @param value
	 * 		<b>true</b> para fijar el modo transaccional, <b>false</b> para el
	 * 		modo por defecto.
	 */
	public void setTransactional(boolean value) {
		transactional = value;
	}

	/**
	 * Fija si el formulario carga la fila guardada al abrirse, en vez de empezar en blanco.
	 */
	public void setLoadOnOpen(boolean value) {
		loadOnOpen = value;
	}

	@Override
	public void startEditing() throws SQLException {
		// The key is fixed, so the stored configuration row is read before editing starts.
		if (loadOnOpen) reloadRecord();
		super.startEditing();
	}

	@Override
	public boolean canClose() {
		// Unmodified forms close without asking.
		if (!isChanged())
			return true;
		// In transactional mode, closing is confirmed with the connection warning; otherwise the
		// user is asked whether to save.
		if (transactional)
			return confirmDiscard(window());
		else
			return Dialogs.confirm(window(), "Parámetros de Configuración",
					"¿Desea guardar los cambios realizados?", "Sí", "No", Dialogs.QUESTION);
	}

	@Override
	public void save() throws SQLException {
		// The first row is new: its snapshot was just taken from it, so it is never "changed".
		if (isNewRecord() || isChanged()) {
			super.save();
			if (refreshAfterSave)
				window().requestClose();
		}
	}

	@Override
	public void insert() throws SQLException {
		super.insert();
		// In transactional mode, every commit is followed by a reconnection, so later work uses a
		// fresh connection.
		if (transactional) {
			getConnection().commit();
			getApplication().reconnect();
		}
	}

	@Override
	public void update() throws SQLException {
		super.update();
		if (transactional) {
			getConnection().commit();
			getApplication().reconnect();
		}
	}

	/**
	 * Pide confirmación antes de modificar los parámetros de configuración.
	 *
	 * @param parent
	 * 		objeto relativo a la pantalla en la que debe mostrarse el diálogo
	 * @return
	 *		{@code true} si el usuario decide continuar.
	 */
	static public boolean confirmDiscard(Component parent) {
		StringBuilder message = new StringBuilder();
		message.append("Se dispone a realizar modificaciones en los parámetros de configuración.\n\n");
		JFrame frame = UiHelper.findFrame(parent);
		// The warning about other connections is added only when the main frame has a ready driver
		// and can name the database.
		if (frame instanceof Application && ((Application)frame).isDriverReady())
			message.append("Es necesario que no haya más conexiones en la base de datos '"
				+ ((Application)frame).getDatabaseName() + "' aparte de la actual.\n\n");
		message.append("¿ Desea continuar ?");
		return Dialogs.confirm(parent, "Parámetros de Configuración", message.toString(), "Sí", "No", Dialogs.QUESTION);
	}

}
