/*
 * Two-tab form for browsing TALONARIO entries of one bank and choosing which ones to charge. The
 * "Selección" tab binds type, bank and due-date range as criteria. onLoad on that tab runs
 * showResults, which rebuilds the browse table only when the criteria differ from lastCriteria,
 * and then switches to the "Realización" tab. On the second tab, onLoad opens a reused
 * ChargeDateDialog when rows are selected, and table listeners keep the issue date and the
 * selected total current. canClose only allows closing from the first tab.
 */
package app.ui;

import java.awt.BorderLayout;
import java.math.BigDecimal;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import lib.util.UnwrappingHolder;


class ChequeChargesPanel extends DbActionDialog
{
  /**
   * Bindings used for the last results load. It is null until showResults first runs, so the first
   * comparison never matches.
   */
  private Row lastCriteria;
  private TabbedPanel tabs= new TabbedPanel();

  private FormPanel totalsPanel= new FormPanel();
  private ChoiceGroup typeCombo= new ChoiceGroup(false);
  /**
   * Package-visible because ChargeDateDialog passes its value to the charge procedure.
   */
  CodeTextField bankCode;
  private CodeTextField bankName;
  private DateField dueFrom, dueTo;

  /**
   * Package-visible because ChargeDateDialog reads the selected rows from it; it is replaced each
   * time the criteria change.
   */
  BrowsePanel table;
  private CodeTextField bankCodeRealized;
  private CodeTextField bankNameRealized;
  private DateField issueDate;
  private DecimalField totalAmount;

  private ChargeDateDialog chargeDateDialog;
  final ChequeChargesWindow window;


  ChequeChargesPanel(ChequeChargesWindow window)
  {
    super(window);
    this.window= window;

    bankCode= new IntegerField(window.company.getSummaryLevel());
    bankName= new CodeTextField(40);

    dueFrom= new DateField();
    dueTo= new DateField();

    bankCodeRealized= new IntegerField(window.company.getSummaryLevel());
    bankNameRealized= new CodeTextField(40);
    issueDate= new DateField();
    totalAmount= new DecimalField(9,2);

    setResizable(true);
    // The toolbar menu button (confirm) runs showMenu.
    setConfirmEnabled(true);
    syncBorder();
    applyLinks();
    // The criteria columns and links must exist before buildTabs builds the first table.
    buildTabs();
  }

  private void syncBorder()
  {
    typeCombo.addItem("Cheque","C");
    typeCombo.addItem("Pagar\u00E9","P");

    // The result-side fields are display-only and are filled from the criteria, the current row
    // and the selection.
    bankCodeRealized.setEnabled(false);
    bankNameRealized.setEnabled(false);
    totalAmount.setEnabled(false);
    issueDate.setEnabled(false);

    tabs.setEnabled(false);
  }

  private void applyLinks()
  {
    Row fields= getBindings();

    fields.addColumn("TIPO",typeCombo);
    fields.addColumn("BANCO",bankCode);
    fields.addColumn("FECHAINI",dueFrom);
    fields.addColumn("FECHAFIN",dueTo);

    // The key row pairs a fixed TIPO of "B" with the bank code over CONTACTOS, with NOMBREF tied
    // to the bank name field.
    Row fk= new Row();
    fk.addColumn("TIPO",new UnwrappingHolder("B"));
    fk.addColumn("CODIGO",bankCode);
    fk.addColumn("NOMBREF",bankName);
    showErrorWithOption("TIPO,CODIGO",fk,"CONTACTOS","Banco");
    showWarning("CODIGO",fk,"ContactosPorTipo");
    addRequiredByName("BANCO","Banco");
  }

  void buildChequeTable()
  {
    int pageSize;
    String orderBy;
    int key;

    // An existing table is kept when the bindings equal lastCriteria; otherwise the new table
    // inherits its page size. The first build uses 7 rows.
    if (table!=null)
    {
      Row fields= getBindings();
      if (fields.equals(lastCriteria)) return;
      pageSize= table.getPageSize();
    }
    else pageSize= 7;

    // With no type chosen, the key argument is 2 and due date sorts before type; with a type, it
    // is 3 and type sorts first.
    if (typeCombo.get()==null)
    {
      key= 2;
      orderBy= "BANCO,FCARGO,FECHAVEN,TIPO,SERIE,NUMERO";
    }
    else
    {
      key= 3;
      orderBy= "BANCO,FCARGO,TIPO,FECHAVEN,SERIE,NUMERO";
    }

    table= new BrowsePanel(pageSize,getConnection(),
      "TALONARIO","TIPO,BANCO,SERIE,NUMERO",key,true);
    table.setAutoAdvance(false);
    table.addChoiceField("TIPO","T",1,orderBy);
    table.addChoiceField("SERIE","Serie",4,orderBy);
    table.addField("NUMERO","N\u00FAmero",8,orderBy);
    table.addChoiceField("CONTIP","",1);
    table.addField("CONCOD","",window.company.getSummaryLevel());
    // CONTIP and CONCOD are matched to CONTACTOS on TIPO,CODIGO so that the contact name column
    // can be shown.
    table.addFilter("CONTIP,CONCOD","TIPO,CODIGO","CONTACTOS");
    table.addWideField("CONTACTOS.NOMBREF","Sujeto Pasivo",22);
    table.addBooleanField("FECHAVEN","Vencimiento",orderBy);
    table.addRangeField("IMPORTE","Importe",9,2);
    // FECHA is added as a plain column so that showIssueDate can read it from the current row.
    table.addColumn("FECHA");
    table.buildRows();
    table.addCursorListener(new IssueDateUpdater(this));
    table.addRefreshListener(new ChequeChargesTotalUpdater(this));
  }

  void buildTabs()
  {

    getContentPane().add(tabs);

    GridFormPanel form0= new GridFormPanel();
    form0.setBorder(new EmptyBorder(7,7,7,7));
    form0.addLabeledRow("Tipo:",typeCombo);
    form0.addLabeledPair("Banco:",bankCode,bankName);
    form0.addVerticalSpace(4);
    form0.addLabeledField("Vencimiento Inicio:",dueFrom);
    form0.addText(" Fin:");
    form0.addComponent(dueTo);
    tabs.addTab("Selecci\u00F3n",form0);

    totalsPanel.setBorder(new LabeledBorder());
    totalsPanel.addLabeledPair("Banco:",bankCodeRealized,bankNameRealized);
    totalsPanel.addEmpty();
    totalsPanel.addLabeledField("F. Emisi\u00F3n:",issueDate);
    totalsPanel.addLabeledField("Tot. Realizaci\u00F3n:",totalAmount);
    // The results tab comes from newResultsPanel, so buildChequeTable already runs during
    // construction.
    tabs.addTab("Realizaci\u00F3n",newResultsPanel());
  }

  JComponent newResultsPanel()
  {
    buildChequeTable();
    // Each new results page starts with no issue date and a zero total.
    issueDate.set(null);
    totalAmount.set(BigDecimal.valueOf(0));

    JPanel page= new JPanel(new BorderLayout());
    page.add(table,BorderLayout.CENTER);
    page.add(totalsPanel,BorderLayout.SOUTH);
    return page;
  }


  public void onLoad()
  {
    if (tabs.getSelectedIndex()==0)
    {
      showResults();
      tabs.setSelectedIndex(1);
    }
    else if (tabs.getSelectedIndex()==1)
    {
      // Reads the selection through window.panel, which ChequeChargesWindow sets to this panel
      // once the constructor returns.
      if (window.panel.table.hasSelections())
      {
        if (chargeDateDialog==null)
        {
          chargeDateDialog= new ChargeDateDialog(window);
        }
        chargeDateDialog.showCentered();
      }
    }
    else throw new AssertionError();
  }

  public boolean canClose()
  {

    if (tabs.getSelectedIndex()==0) return true;
    else if (tabs.getSelectedIndex()==1)
    {
      // On the results tab, closing is refused and focus returns to the type selector.
      UiHelper.requestFocusLater(typeCombo);
      return false;
    }
    else throw new AssertionError();
  }


  void showResults()
  {
    // The bank code and name are copied on every call, even when the existing table is kept.
    bankCodeRealized.set(bankCode.get());
    bankNameRealized.set(bankName.get());

    if (!getBindings().equals(lastCriteria))
    {
      tabs.setComponentAt(1,newResultsPanel());


      StringBuilder buff= new StringBuilder();
      // With both dates set, the buffer holds two conditions; once the first five characters are
      // removed it reads FECHAVEN>='from' AND FECHAVEN<='to'.
      if (dueFrom.get()!=null)
      {
        buff.append(" AND FECHAVEN>='"+dueFrom.get()+"'");
      }
      if (dueTo.get()!=null)
      {
        buff.append(" AND FECHAVEN<='"+dueTo.get()+"'");
      }

      if (buff.length()>0)
      {
        // drop the leading " AND "
        buff.delete(0,5);
        table.setOrderClause(buff.toString());
      }
      else
      {
        // With no date bounds, the clause is cleared.
        table.setOrderClause(null);
      }
    }

    // Carries the chosen TIPO and BANCO values for the sort; FCARGO is added as a column but left
    // unset.
    Row criteria2= new Row();
    criteria2.addColumn("TIPO");
    criteria2.addColumn("BANCO");
    criteria2.addColumn("FCARGO");
    criteria2.setValueByName("TIPO",typeCombo.get());
    criteria2.setValueByName("BANCO",bankCode.get());

    totalAmount.setDecimal(BigDecimal.valueOf(0));
    table.sortByColumn("FECHAVEN",criteria2);

    // Remembered so that later calls can skip rebuilding when the criteria have not changed.
    lastCriteria= new Row(getBindings());
    table.focusCurrentCell();
  }


  final void showIssueDate()
  {
    Row currentRow= table.copyCurrentRow();

    // With no current row, the issue date keeps its previous value.
    if (currentRow!=null)
    {
      issueDate.set(currentRow.getDate("FECHA"));
    }
  }


  final void updateTotal()
  {
    // Sums IMPORTE over the selected rows: selecting 100.00 and 25.50 gives 125.50, and no
    // selection gives 0.
    BigDecimal sum= BigDecimal.valueOf(0);

    for (Row row: (ArrayList<Row>)table.getSelections())
    {
      sum= sum.add(row.getDecimal("IMPORTE"));
    }
    totalAmount.set(sum);
  }

  public void showMenu()
  {
    // Acts only on the results tab, opening the TALONARIO form for the current row when there is
    // one.
    if (tabs.getSelectedIndex()!=1) return;
    Row form= table.copyCurrentRow();

    if (form!=null)
    {
      getApp().runForm("TALONARIO",form);
    }
  }


  final void resetRealization()
  {
    // Called from ChargeDateDialog.init. It clears the issue date and the total, then reloads the
    // table.
    issueDate.set(null);
    totalAmount.setDecimal(AppConstants.CERO);
    table.reload();
  }
}
