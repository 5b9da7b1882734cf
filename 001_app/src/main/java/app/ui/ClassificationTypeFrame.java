/*
 * Window for one activity's classification types. It holds the type form and the entry editor, and
 * derives table names and labels from the activity name. Construction order matters: the editor
 * links to typeForm, and the type form's layout needs the editor.
 */
package app.ui;

public class ClassificationTypeFrame extends FormWindow {
	AccountingParams company;
	ClassificationTypeForm typeForm;
	ClassificationEntryEditor entryEditor;

	public ClassificationTypeFrame(Application parent, String activityType,
			AccountingParams company) {
		super(parent);
		this.setResizable(true);
		this.company = company;
		typeForm = new ClassificationTypeForm(this, activityType);
		entryEditor = new ClassificationEntryEditor(this, activityType);
		typeForm.buildLayout(activityType);
	}

	public static LookupDialog createForm(Application parent,
			String activityType, AccountingParams company) {
		return new LookupDialog(parent, titleFor(activityType),
				tableNameFor(activityType), -10, 40);
	}

	static String tableNameFor(String activityType) {
		// Takes the first three letters, e.g. "ACREEDORES" gives "TIPOSACR"; a name shorter than
		// three characters throws.
		return "TIPOS" + activityType.substring(0, 3);
	}

	static String suffixTableName(String activityType) {
		return activityType.substring(0, 3) + "TIPOS";
	}

	/**
	 * Only the three activities listed are accepted; any other throws AssertionError, which also
	 * stops singularLabel.
	 */
	static String singularOf(String activityType) {
		if (activityType.equals("ACREEDORES")) {
			return "ACREEDOR";
		}
		if (activityType.equals("CLIENTES")) {
			return "CLIENTE";
		}
		if (activityType.equals("PROVEEDORES")) {
			return "PROVEEDOR";
		}
		throw new AssertionError();
	}

	static String singularLabel(String activityType) {
		String singular = singularOf(activityType);
		// Capitalises the first letter only, e.g. "PROVEEDORES" gives "PROVEEDOR" and then
		// "Proveedor".
		return singular.charAt(0) + singular.substring(1).toLowerCase();
	}

	static String titleFor(String activityType) {
		return "Tipos de Clasificación de "
				+ activityType.charAt(0)
				+ activityType.substring(1).toLowerCase();
	}
}
