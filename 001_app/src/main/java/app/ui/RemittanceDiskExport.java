/*
 * Saves the selected remittance to disk: the row's code and type pick a default file name, and a
 * confirmed save dialog hands the code and chosen file to RemesaExporter.
 */
package app.ui;

public class RemittanceDiskExport extends DbAction {
  AccountingParams remittance;
  
  public RemittanceDiskExport(Application owner, AccountingParams remittance) {
    super(owner, "Remesa a Disco");
    this.remittance = remittance;
  }
  
  @Override
  public void executeWith(final Row selRow) {
    Integer nro;
    String tipo, ext;
    
    nro = (Integer) selRow.getValueByName("CODIGO");
    tipo = selRow.getStringByName("TIPO");
    // Any TIPO other than C or D throws AssertionError before a dialog opens; e.g. code 12 with
    // type D suggests Remesa-12.c58.
    if ("C".equals(tipo))
      ext = ".c19";
    else if ("D".equals(tipo))
      ext = ".c58";
    else
      throw new AssertionError();
    FileDialogHelper dlg = new FileDialogHelper();
    dlg.setTitle("Remesa a Disco");
    dlg.setFileName("Remesa-" + nro + ext);
    if (dlg.showSaveDialogConfirmed(getSession())) {
      new RemesaExporter(this, nro, dlg.getFileWithExtension());
    }
  }
}
