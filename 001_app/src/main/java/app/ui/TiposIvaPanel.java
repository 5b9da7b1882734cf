/*
 * Edits an IVATIPOS record: a code, a VAT percentage and an equivalence surcharge. When
 * AccountingParams.isEnabled() is true, it also edits six accounts, each shown beside its
 * description. The constructor creates the account fields, binds every field to the record, then
 * builds either a stack of four forms or the single general form. Saving passes through canSave's
 * confirmDiscard prompt, then save either closes an untouched existing record or saves it.
 * saveTask commits straight after the base save and asks AccountingApp to reload its data.
 */
package app.ui;

import java.awt.Component;
import java.sql.SQLException;

import javax.swing.JComponent;

class TiposIvaPanel extends DataForm {
	private CodeTextField codigo = new IntegerField(2);
	private CodeTextField porcentaje = new DecimalField(4, 2, false);
	private CodeTextField recargoEquivalencia = new DecimalField(4, 2, false);
	/**
	 * The six account fields are built in the constructor rather than here, because they need
	 * frame.decimales from the constructor argument.
	 */
	private CodeTextField cuentaIvaRepercutido;
	private CodeTextField cuentaIvaSoportado;
	private CodeTextField cuentaRecargoRepercutido;
	private CodeTextField cuentaRecargoSoportado;
	private CodeTextField cuentaIvaRepercutidoDiferido;
	private CodeTextField cuentaIvaSoportadoDiferido;
	/**
	 * Each description pairs with one account field in replaceAccountInDataAccess and in the
	 * layout; none is bound to a record column.
	 */
	private CodeTextField descRepercutidoIva;
	private CodeTextField descSoportadoIva;
	private CodeTextField descRepercutidoRecargo;
	private CodeTextField descSoportadoRecargo;
	private CodeTextField descRepercutidoDiferido;
	private CodeTextField descSoportadoDiferido;

	/**
	 * Supplies decimales, the content pane, and the close and key-listener hooks used below.
	 */
	final TiposIvaFrame frame;

	TiposIvaPanel(TiposIvaFrame frame) {
		super(frame, "IVATIPOS", "Tipos de IVA");
		this.frame = frame;
		cuentaIvaRepercutido = new TextFieldEnhancer(frame.decimales);
		cuentaIvaSoportado = new TextFieldEnhancer(frame.decimales);
		cuentaRecargoRepercutido = new TextFieldEnhancer(frame.decimales);
		cuentaRecargoSoportado = new TextFieldEnhancer(frame.decimales);
		cuentaIvaRepercutidoDiferido = new TextFieldEnhancer(frame.decimales);
		cuentaIvaSoportadoDiferido = new TextFieldEnhancer(frame.decimales);
		descRepercutidoIva = new CodeTextField(40);
		descSoportadoIva = new CodeTextField(40);
		descRepercutidoRecargo = new CodeTextField(40);
		descSoportadoRecargo = new CodeTextField(40);
		descRepercutidoDiferido = new CodeTextField(40);
		descSoportadoDiferido = new CodeTextField(40);
		setChangeKeyAction(false);
		setSearchEnabled(false);

		// configureFields runs first, so every column is in the record before buildLayout places
		// its field.
		configureFields();
		buildLayout();
	}

	private void configureFields() {
		Row record = getRecord();
		record.addColumn("CODIGO", codigo);
		record.addColumn("PORCENT", porcentaje);
		record.addColumn("REQUIV", recargoEquivalencia);
		// Without accounting the record holds only CODIGO, PORCENT and REQUIV.
		if (AccountingParams.isEnabled()) {
			record.addColumn("CIVAR", cuentaIvaRepercutido);
			record.addColumn("CIVAS", cuentaIvaSoportado);
			record.addColumn("CRECR", cuentaRecargoRepercutido);
			record.addColumn("CRECS", cuentaRecargoSoportado);
			record.addColumn("CIVARD", cuentaIvaRepercutidoDiferido);
			record.addColumn("CIVASD", cuentaIvaSoportadoDiferido);
		}

		setKeyColumns("CODIGO");
		addTableLookup("CODIGO");
		addRequiredCheck(porcentaje, "Porcentaje");
		addRequiredCheck(recargoEquivalencia, "Recargo equivalencia");
		// Only the four non-deferred accounts are required; the deferred pair gets account support
		// but no required check here.
		if (AccountingParams.isEnabled()) {
			addRequiredCheck(cuentaIvaRepercutido, "Cuenta de IVA repercutido");
			addRequiredCheck(cuentaIvaSoportado, "Cuenta de IVA soportado");
			addRequiredCheck(cuentaRecargoRepercutido, "Cuenta de recargo repercutido");
			addRequiredCheck(cuentaRecargoSoportado, "Cuenta de recargo soportado");
			AccountSupport.replaceAccountInDataAccess(this, cuentaIvaRepercutido, descRepercutidoIva, "Cuenta de IVA repercutido");
			AccountSupport.replaceAccountInDataAccess(this, cuentaIvaSoportado, descSoportadoIva, "Cuenta de IVA soportado");
			AccountSupport.replaceAccountInDataAccess(this, cuentaRecargoRepercutido, descRepercutidoRecargo, "Cuenta de recargo repercutido");
			AccountSupport.replaceAccountInDataAccess(this, cuentaRecargoSoportado, descSoportadoRecargo, "Cuenta de recargo soportado");
			AccountSupport.replaceAccountInDataAccess(this, cuentaIvaRepercutidoDiferido, descRepercutidoDiferido, "Cuenta de IVA repercutido diferido");
			AccountSupport.replaceAccountInDataAccess(this, cuentaIvaSoportadoDiferido, descSoportadoDiferido, "Cuenta de IVA soportado diferido");
		}
	}

	private void buildLayout() {
		GridFormPanel form = new GridFormPanel();
		form.setBorder(new LabeledBorder());
		form.addLabeledField("Código:", codigo);
		form.addLabeledField("  Porcentaje:", porcentaje);
		form.addLabeledField("  Recargo Equivalencia:", recargoEquivalencia);

		if (AccountingParams.isEnabled()) {
			GridFormPanel vatForm = new GridFormPanel();
			vatForm.setBorder(new LabeledBorder("Cuentas de IVA"));
			vatForm.addLabeledPair("Repercutido:", cuentaIvaRepercutido, descRepercutidoIva);
			vatForm.addLabeledPair("Soportado:", cuentaIvaSoportado, descSoportadoIva);

			GridFormPanel surchargeForm = new GridFormPanel();
			surchargeForm.setBorder(new LabeledBorder("Cuentas de recargo"));
			surchargeForm.addLabeledPair("Repercutido:", cuentaRecargoRepercutido, descRepercutidoRecargo);
			surchargeForm.addLabeledPair("Soportado:", cuentaRecargoSoportado, descSoportadoRecargo);

			GridFormPanel deferredForm = new GridFormPanel();
			deferredForm.setBorder(new LabeledBorder("Cuentas de IVA diferido"));
			deferredForm.addLabeledPair("Repercutido:", cuentaIvaRepercutidoDiferido, descRepercutidoDiferido);
			deferredForm.addLabeledPair("Soportado:", cuentaIvaSoportadoDiferido, descSoportadoDiferido);
			deferredForm.addIcon(Icons.saveIcon);

			// Key listeners bind to cuentaIvaSoportadoDiferido in this layout and to
			// recargoEquivalencia in the plain one, the field of the form that carries the save
			// icon in each.
			frame.bindKeyListeners(new JComponent[] { cuentaIvaSoportadoDiferido });

			// The general form comes first, followed by the VAT, surcharge and deferred account
			// groups.
			StackPanel split = new StackPanel(true);
			split.add(form);
			split.add(vatForm);
			split.add(surchargeForm);
			split.add(deferredForm);
			frame.getContentPane().add(split);
		} else {
			form.addIcon(Icons.saveIcon);
			frame.bindKeyListeners(new JComponent[] { recargoEquivalencia });
			frame.getContentPane().add(form);
		}
	}

	/**
	 * A changed or new record saves only after confirmDiscard agrees, asked before the save task
	 * runs. Declining leaves the window open with the edits unsaved.
	 */
	@Override
	public boolean canSave() {
		return ConfigForm.confirmDiscard((Component) frame);
	}

	/**
	 * An unchanged record just closes the window. A new one is always saved: its snapshot was
	 * just taken from it.
	 */
	@Override
	public void save() throws SQLException {
		// Opening rate 21 and changing nothing closes the window; changing PORCENT from 21.00 to
		// 10.00 saves.
		if (!isNewRecord() && getRecord().equals(getOriginalRecord()))
			frame.requestClose();
		else
			super.save();
	}

	@Override
	public void saveTask() throws SQLException {
		// The base save runs first, so a failure there skips both the commit and the reload.
		super.saveTask();
		// The commit comes before refreshData, so settings are reloaded only after the change
		// is committed. If the commit throws, no reload happens.
		getConnection().commit();
		((AccountingApp) getApplication()).refreshData();
	}
}
