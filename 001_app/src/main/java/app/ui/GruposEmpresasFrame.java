package app.ui;

public class GruposEmpresasFrame extends FormWindow {
	GruposEmpresasPanel grupos;
	EmpresasGrupoPanel empresas;

	public GruposEmpresasFrame(MainFrame mainFrame) {
		super(mainFrame);
		setResizable(true);
		// grupos and empresas both exist before grupos.buildPanel runs.
		grupos = new GruposEmpresasPanel(this);
		empresas = new EmpresasGrupoPanel(this);
		grupos.buildPanel();
	}

	public static LookupDialog buildTable(MainFrame mainFrame) {
		return new LookupDialog(mainFrame, "Grupos Empresas", "GEMPRESAS", 4, 30);
	}
}
