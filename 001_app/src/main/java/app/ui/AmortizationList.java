/*
 * Holds the amortization-record window's shared state: the type, code and account fields, the
 * record and line panels, and the company parameters. The dialogs in this package read that state
 * through their owner reference. It also supplies the AMORTIZ lookup definition, joined to AMORTIP
 * for the type name, and a useful-life calculation delegated to AMORTIZ_SELECT.
 */
package app.ui;

import apl.cont.call.AMORTIZ_SELECT;

import java.math.BigDecimal;

public class AmortizationList extends FormWindow {

  CodeTextField typeField = new IntegerField(2);
  CodeTextField codeField;
  CodeTextField accountField;
  CodeTextField accountNameField;
  IntegerField typeNameField = new IntegerField(2);
  CodeTextField descriptionField = new CodeTextField(40);

  TabbedPanel filterState = new TabbedPanel();

  AmortFichaPanel table;
  AmortLinesPanel lineTable;
  DerivedInternalFrame tableScroll;

  AccountingParams company;

  public AmortizationList(Application app, AccountingParams em) {
    super(app);
    setResizable(true);
    company = em;
    codeField = new IntegerField(this.company.getSummaryLevel());
    accountField = new TextFieldEnhancer(em);
    accountNameField = new TextFieldEnhancer(em);
    table = new AmortFichaPanel(this);
    lineTable = new AmortLinesPanel(this);
    tableScroll = new DerivedInternalFrame(this, table);
    table.setRedirectForm((DataForm)null);
    table.buildLayout();
  }

  public static LookupDialog buildTableDef(Application app, AccountingParams em) {
    LookupDialog rep = new LookupDialog(app, "Fichas de Amortización", "AMORTIZ", "TIPO,CODIGO");
    rep.addColumn("TIPO", "T", 2, "TIPO,CODIGO");
    rep.addColumn("CODIGO", "Código", em.getSummaryLevel(), "TIPO,CODIGO");
    rep.addLookupColumn("NOMBRE", "Nombre", 40, "NOMBRE,TIPO,CODIGO");
    rep.addRelatedColumn("TIPO", "CODIGO", "AMORTIP T");
    rep.setKey("T.NOMBRE");
    rep.addAdvancedSearch("TIPO,T.NOMBRE", "CODIGO,NOMBRE", app.getSearchDialog("AMORTIP"), new Object[0]);
    return rep;
  }
  public static BigDecimal computeUsefulLife(BigDecimal coefficient) {
    return AMORTIZ_SELECT.calcularVidaUtil(coefficient);
  }

  // a 4-character prefix is completed with the code, padded with zeros after the prefix
  void setAccountCode(CodeTextField field, String accountCode) {
    if (accountCode != null && codeField.get() != null) {
      int accountLevel = company.getMovementLevel();
      if (accountCode.length() == accountLevel)
        field.set(accountCode);
      else if (accountCode.length() == 4) {
        StringBuilder sb = new StringBuilder(accountCode);
        sb.append(codeField.get());
        while (sb.length() < accountLevel)
          sb.insert(4, '0');
        field.set(sb.toString());
      }
      else
        field.set((Object)null);
    }
    else
      field.set((Object)null);
  }
}
