/*
 * Edits a VAT series for either of two catalogs, IVASREP or IVASSOP, chosen by the CatalogForm's
 * codeField. The constructor fills the choice groups, adding the ticket type only for IVASREP,
 * along with that catalog's register and operation options. setup binds the fields to the record,
 * then configure sets the key, the lookups, the account support and the catalog's validators,
 * which read the choice groups and check boxes straight from this form. canSave asks for
 * confirmation when a series already used in VAT records changes type.
 */
package app.ui;

import java.awt.BorderLayout;

import javax.swing.JComponent;

import lib.util.SimpleHolder;
import lib.util.ValueEquality;
import lombok.SneakyThrows;

public class SerieIvaForm extends DataForm {
	/**
	 * Package-private so that SerieIvaExistenciaCheck can read the series code.
	 */
	CodeTextField codigo = new CodeTextField(2);
	private CodeTextField nombre = new CodeTextField(30);
	private CodeTextField contrapartida;
	private CodeTextField contrapartidaDescripcion;
	/**
	 * tipoFactura, tipoRegistro, tipoOperacion and the three non-private check boxes below are
	 * read directly by the validator tasks.
	 */
	ChoiceGroup tipoFactura;
	ChoiceGroup tipoRegistro;
	ChoiceGroup tipoOperacion;
	private ChoiceGroup inmueble;
	BoundCheckBox regimenBienesUsados;
	BoundCheckBox inversionSujetoPasivo;
	BoundCheckBox importacionDua;
	private BoundCheckBox exento;

	final CatalogForm catalog;

	protected SerieIvaForm(CatalogForm catalogForm) {
		super(catalogForm, catalogForm.codeField, catalogForm.titleText);
		this.catalog = catalogForm;
		contrapartida = new TextFieldEnhancer(catalogForm.context);
		contrapartidaDescripcion = new CodeTextField(40);
		tipoFactura = new ChoiceGroup("Tipo Factura");
		tipoRegistro = new ChoiceGroup("Tipo Registro");
		tipoOperacion = new ChoiceGroup("Tipo Operación");
		inmueble = new ChoiceGroup(false);
		regimenBienesUsados = new BoundCheckBox("Régimen especial de bienes usados");
		importacionDua = new BoundCheckBox("Importación con DUA");
		exento = new BoundCheckBox("Exento");

		tipoFactura.finishInit();
		tipoFactura.addItem("Normal", "N");
		tipoFactura.addItem("Rectificativa", "R");
		tipoFactura.addItem("Rectificada", "X");
		tipoFactura.addItem("Diferida", "D");
		tipoRegistro.finishInit();
		tipoOperacion.finishInit();
		// Any codeField other than IVASREP takes the IVASSOP branch; the assert checks this only
		// when assertions are enabled.
		if (catalogForm.codeField.equals("IVASREP")) {
			tipoFactura.addItem("Tickets", "T");
			tipoRegistro.addItem("Facturas expedidas", "V");
			tipoRegistro.addItem("Bienes de inversión", "B");
			tipoRegistro.addItem("Determinadas op. intracomunitarias", "I");
			tipoOperacion.addItem("Nacional", "N");
			tipoOperacion.addItem("Exportación", "X");
			tipoOperacion.addItem("Entrega intracomunitaria", "I");
			// inversionSujetoPasivo is created in both branches with only its label differing, so
			// addFields and buildLayout can use it for either catalog.
			inversionSujetoPasivo = new BoundCheckBox("Operaciones no sujetas o con inversión del sujeto pasivo");
		} else {
			assert catalogForm.codeField.equals("IVASSOP");
			tipoRegistro.addItem("Facturas recibidas", "C");
			tipoRegistro.addItem("Bienes de inversión", "B");
			tipoRegistro.addItem("Determinadas op. intracomunitarias", "I");
			tipoOperacion.addItem("Nacional", "N");
			tipoOperacion.addItem("Importación", "X");
			tipoOperacion.addItem("Adquisición intracomunitaria", "I");
			inversionSujetoPasivo = new BoundCheckBox("Inversión del sujeto pasivo");
		}
		inmueble.addItem("Alquiler", "A");
		inmueble.addItem("Transmisión", "T");
	}

	/**
	 * Binds the fields first, then configure registers key columns, lookups and checks over those
	 * columns. Both steps are protected, so a subclass can change either one while keeping this
	 * order.
	 */
	final void setup() {
		addFields(getRecord());
		configure();
	}

	protected void addFields(Row record) {
		record.addColumn("CODIGO", codigo);
		record.addColumn("NOMBRE", nombre);
		// The CONTRAP column, and its account lookup in configure, exist only when
		// AccountingParams.isEnabled() is true.
		if (AccountingParams.isEnabled())
			record.addColumn("CONTRAP", contrapartida);
		record.addColumn("TIPOFAC", tipoFactura);
		record.addColumn("TIPOREG", tipoRegistro);
		record.addColumn("TIPOPER", tipoOperacion);
		record.addColumn("INMUEBLE", inmueble);
		record.addColumn("EXENTO", exento);
		record.addColumn("ISP", inversionSujetoPasivo);
		// Both check boxes are always constructed, but only the one for this catalog is bound:
		// REBU for IVASREP, DUA otherwise.
		if (catalog.codeField.equals("IVASREP"))
			record.addColumn("REBU", regimenBienesUsados);
		else
			record.addColumn("DUA", importacionDua);
	}

	protected void configure() {
		setKeyColumns("CODIGO");
		addTableLookup("CODIGO,NOMBRE");
		addRequiredCheck(nombre, "Nombre");
		if (AccountingParams.isEnabled())
			AccountSupport.replaceAccountInDataAccess(this, contrapartida, contrapartidaDescripcion, "Contrapartida");
		if (catalog.codeField.equals("IVASREP"))
			addEmitidasValidators();
		else
			addRecibidasValidators();
		showResultFor(tipoOperacion, new TipoOperacionValidator(this, this));
	}

	private void addEmitidasValidators() {
		showResultFor(tipoRegistro, new FacturaDiferidaEmitidaValidator(this, this));
		showResult(new NoSujetasInversionValidator(this, this));
	}

	private void addRecibidasValidators() {
		showResultFor(tipoRegistro, new FacturaDiferidaRecibidaValidator(this, this));
		showResult(new InversionDuaValidator(this, this));
	}

	final void buildLayout() {
		GridFormPanel form = new GridFormPanel();
		form.setBorder(new LabeledBorder());
		form.addLabeledRow("Serie:", codigo);
		form.addText(" Nombre:");
		form.addComponent(nombre);
		form.addText("");
		form.addComponent(exento);
		// Enter on nombre moves focus to contrapartida when accounting is enabled, and otherwise
		// to inmueble, since the account field is then not laid out.
		if (AccountingParams.isEnabled()) {
			UiHelper.addEnterFocusHandler(nombre, new JComponent[] { contrapartida });
			form.addLabeledPair("Contrapartida:", contrapartida, contrapartidaDescripcion);
		} else
			UiHelper.addEnterFocusHandler(nombre, new JComponent[] { inmueble });

		form.addVerticalSpace(2);
		form.addLabeledRow("Inmuebles:", inmueble);
		form.addVerticalSpace(2);
		form.addLabeledRow("", inversionSujetoPasivo);
		// Lays out the same catalog-specific check box that addFields binds.
		if (catalog.codeField.equals("IVASREP"))
			form.addLabeledRow("", regimenBienesUsados);
		else
			form.addLabeledRow("", importacionDua);

		StackPanel split = new StackPanel(false);
		split.add(tipoFactura, 3);
		split.add(tipoRegistro, 2);
		split.add(tipoOperacion, 1);

		catalog.getContentPane().add(form, BorderLayout.NORTH);
		catalog.getContentPane().add(split, BorderLayout.CENTER);
	}

	/**
	 * Asked before the save task runs; "No" leaves the series unsaved.
	 */
	@Override
	@SneakyThrows
	public boolean canSave() {
		// New records skip the lookup and go straight to super.canSave.
		if (!isNewRecord()) {
			// Changing the type of a series that already has VAT records needs confirmation
			final SimpleHolder result = new SimpleHolder();
			SerieIvaExistenciaCheck check = new SerieIvaExistenciaCheck(this, this, result);
			check.execute();
			// Only changes to EXENTO, TIPOFAC, TIPOREG or TIPOPER prompt. Renaming a used series
			// saves without asking, while switching TIPOFAC from N to R asks first.
			if (result.get() != null) {
				Row now = getRecord();
				Row old = getOriginalRecord();
				if (!ValueEquality.equalValues(now.getValueByName("EXENTO"), old.getValueByName("EXENTO"))
						|| !ValueEquality.equalValues(now.getValueByName("TIPOFAC"), old.getValueByName("TIPOFAC"))
						|| !ValueEquality.equalValues(now.getValueByName("TIPOREG"), old.getValueByName("TIPOREG"))
						|| !ValueEquality.equalValues(now.getValueByName("TIPOPER"), old.getValueByName("TIPOPER"))) {
					if (!Dialogs.confirm(getApplication(), catalog.titleText, "Existen registros de IVA con la serie " + now.getValueByName("CODIGO") + ".\n\n" + "¿Seguro que quiere modificar el tipo de la serie?",
							"Sí", "No", Dialogs.QUESTION))
						return false;
				}
			}
		}
		// Reached when the record is new, unused, unchanged in type, or confirmed with Sí.
		return super.canSave();
	}
}
