/*
 * Resizable window that creates CompanyGroupForm and EmpresaGroupPage, then lays out the first.
 * buildTable returns a lookup dialog over the GEMPRESAS table.
 */
package app.ui;

public class GruposEmpresasFrame extends FormWindow {
	CompanyGroupForm grupos;
	EmpresaGroupPage empresas;

	public GruposEmpresasFrame(Application mainFrame) {
		super(mainFrame);
		setResizable(true);
		// grupos and empresas both exist before grupos.buildLayout runs.
		grupos = new CompanyGroupForm(this);
		empresas = new EmpresaGroupPage(this);
		grupos.buildLayout();
	}

	public static LookupDialog buildTable(Application mainFrame) {
		return new LookupDialog(mainFrame, "Grupos Empresas", "GEMPRESAS", 4, 30);
	}
}
