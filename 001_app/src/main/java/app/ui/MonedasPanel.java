package app.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.Holder;

/**
 * Currency catalog. Currency 1 gets special handling on save, commit and delete.
 */
class MonedasPanel extends DataForm {
	private IntegerField codigo = new IntegerField(2);
	private CodeTextField nombre = new CodeTextField(20);
	private CodeTextField simbolo = new CodeTextField(3);

	final MonedasFrame owner;
	/** Set when the window is (re)opened on the currency shown (startEditing). */
	private boolean reopened;

	MonedasPanel(MonedasFrame frame) {
		super(frame, "MONEDAS", "Monedas");
		this.owner = frame;

		getRecord().addColumn("CODIGO", codigo);
		getRecord().addColumn("NOMBRE", nombre);
		getRecord().addColumn("SIMBOLO", simbolo);
		setKeyColumns("CODIGO");
		addTableLookup("CODIGO");
		addTableLookup("NOMBRE");
		addRequiredCheck("NOMBRE", "Nombre");
	}

	final void buildPanel() {
		GridFormPanel form = new GridFormPanel();
		form.setBorder(new LabeledBorder());
		form.addLabeledText("Código:", codigo, "  Símbolo:");
		form.addComponent(simbolo);
		form.addLabeledIcon("Nombre:", nombre, Icons.saveIcon);

		owner.bindKeyListeners(new JComponent[] { nombre });
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(form, BorderLayout.NORTH);
		panel.add(owner.cambios.buildPanel(), BorderLayout.CENTER);
		owner.getContentPane().add(panel);
	}

	@Override
	public void saveTask() throws SQLException {
		// Currency 1 is the accounting currency: changes to it are committed and reloaded at once
		boolean modified = codigo.getValue().intValue() == 1 && !getRecord().equals(getOriginalRecord());
		super.saveTask();
		if (modified) {
			getConnection().commit();
			((AccountingApp) getApplication()).refreshData();
		}
	}

	/**
	 * The rates take over the view only once a currency is loaded; until then the currency fields
	 * stay current, so a code can be typed.
	 */
	@Override
	public void refreshView(boolean forceAll) throws SQLException {
		DataForm form = getRedirectForm();
		if (!isLoaded())
			setRedirectForm((DataForm) null);
		try {
			super.refreshView(forceAll);
		} finally {
			setRedirectForm(form);
		}
	}

	/**
	 * A stored currency that loads (typed code, lookup) hands the view to its rates, as a saved one
	 * does; only after the grid reload the load queued, which otherwise finds the rates current and
	 * keeps the rows of the currency shown before.
	 */
	@Override
	public void reloadRecord() throws SQLException {
		super.reloadRecord();
		if (isLoaded())
			refreshViewLater();
	}

	/**
	 * The code of the currency shown, left unchanged without Enter (a click after Escape back from
	 * its rates), neither reloads it nor hands it to the rates again. Enter on it, or the first
	 * check in a window (re)opened on it, goes on as a code typed again does.
	 */
	@Override
	void saveUpTo(Holder holder) throws SQLException {
		boolean again = reopened || UiHelper.wasFocused(codigo);
		reopened = false;
		if (!again && isLoaded() && keyRecord.matchesColumns(original, keyColumns))
			return;
		super.saveUpTo(holder);
	}

	@Override
	public void startEditing() throws SQLException {
		reopened = true;
		super.startEditing();
	}

	/**
	 * Currency 1 asks for confirmation only when changed, before the save task runs; declining
	 * leaves it unsaved.
	 */
	@Override
	public boolean canSave() {
		if (codigo.getValue().intValue() == 1 && !getRecord().equals(getOriginalRecord())
				&& !ConfigForm.confirmDiscard((Component) owner))
			return false;
		return super.canSave();
	}

	@Override
	public void save() throws SQLException {
		DataForm form = getRedirectForm();
		try {
			// Currency 1 saves with no DataForm attached.
			if (codigo.getValue().intValue() == 1)
				setRedirectForm((DataForm) null);
			super.save();
		} finally {
			// The DataForm is restored even when the save throws.
			setRedirectForm(form);
		}
	}

	@Override
	public void deleteRow() throws SQLException {
		// Currency 1 can never be deleted. Other codes go straight to the superclass.
		if (codigo.getValue().intValue() == 1)
			throw new SQLException("No se puede borrar la moneda 1 porque es la contable.");
		super.deleteRow();
	}
}
