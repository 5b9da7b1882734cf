/*
 * Heading page over BALANEPI, the child of the frame's balances page, that edits the headings of
 * one balance and group ordered by line. Each heading has a type: A accumulates child headings, C
 * holds accounts in BALEPICU and F holds summands in BALEPISUM. beforeSave derives PADRE from the
 * dotted code and requires the parent to be an accumulator. prepareSave then refuses a type that
 * contradicts the rows already hanging from the heading. The menu opens the accounts or summands
 * form for the loaded heading.
 */
package app.ui;

import java.awt.BorderLayout;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import lib.util.UnwrappingHolder;

/**
 * Pagina de Balances - Epigrafes.
 */
class EpigrafePage extends TableLookupForm {

  //~ Contexto de la Aplicacion --------------------------------------------------------------------

  private CodeTextField epigrafeField = new CodeTextField (15);

  private IntegerField lineaField = new IntegerField (4);

  private BoundCheckBox soloPositivoCheck = new BoundCheckBox ("Sólo Positivo");

  private BoundCheckBox soloEjercicioCheck = new BoundCheckBox ("Sólo Ejercicio Actual");

  private BoundCheckBox invisibleCheck = new BoundCheckBox ("Invisible");

  /**
   * Items store "A", "C" and "F" in TIPO, the same letters that TipoLabelResolver, showMenu and
   * the save checks test.
   */
  private ChoiceGroup tipoCombo;

  private MultiLineTextPanel nombreField = new MultiLineTextPanel (2, 30);

  final BalanceFrame frame;

  //~ Constructores --------------------------------------------------------------------------------

  EpigrafePage(BalanceFrame owner) {
    super (owner, "BALANEPI", "Epígrafes");
    this.frame = owner;

    // The menu button (showMenu, always on) opens the account or sumando table for the row.

    tipoCombo = new ChoiceGroup ("Tipo:", true);
    tipoCombo.addItem ("Acumulador", "A");
    tipoCombo.addItem ("Cuenta", "C");
    tipoCombo.addItem ("Fórmula", "F");

    nombreField.onToggle (true);
    nombreField.onState (true);
    nombreField.setSettingText (false);

    setupColumns();

    // Codes keep the case they are typed in, since uppercasing is turned off for this field.
    epigrafeField.setUppercase (false);

  }

  //~ Metodos --------------------------------------------------------------------------------------

  /**
   * Organiza las columnas de la página.
   */
  private void setupColumns() {

    // GRUPO takes its value from the frame's group selector, which must already exist, so this
    // page has to be built after BalancesPage.
    UnwrappingHolder grupo = new UnwrappingHolder (frame.grupoCombo);

    Row columns = getRecord();

    columns.addColumn ("BALANCE");
    columns.addColumn ("GRUPO", grupo);
    columns.addColumn ("EPIGRAFE", epigrafeField);
    // PADRE has no component and is set only by beforeSave.
    columns.addColumn ("PADRE");
    columns.addColumn ("LINEA", lineaField);
    columns.addColumn ("TIPO", tipoCombo);
    columns.addColumn ("NOMBRE", nombreField);
    columns.addColumn ("SOLOPOS", soloPositivoCheck);
    columns.addColumn ("SOLOACT", soloEjercicioCheck);
    columns.addColumn ("INVISIBLE", invisibleCheck);

    setKeyColumns ("BALANCE,GRUPO,EPIGRAFE");
    // Rows are listed by line within a balance and group, not by code.
    setOrderBy ("BALANCE,GRUPO,LINEA");
    linkParent (frame.balancesPage);

    getChildKeyRecord().addColumn ("GRUPO", grupo);

    BrowsePanel detail = createTable (7);
    detail.addField ("LINEA", "Línea", 5, "BALANCE,GRUPO,LINEA");
    detail.addWideField ("EPIGRAFE", "Epígrafe", 15, "BALANCE,GRUPO,EPIGRAFE");
    detail.addLookupField ("Tipo", 12, new TipoLabelResolver (this));
    detail.addTextField ("SOLOPOS", "  Sólo Pos.  ");
    detail.addTextField ("SOLOACT", "  Sólo Act.  ");
    detail.addTextField ("INVISIBLE", "  Invisible  ");

    // SOLOPOS and TIPO must be filled before a save; the other two check boxes are not checked.
    addRequiredCheck ("SOLOPOS", "Sólo Positivo");
    addRequiredCheck ("TIPO", "Tipo");
  }

  /**
   * Crea y organiza el panel.
   */
  final JComponent createPanel() {
    // Enter moves focus from the code to the name and from the name to the type, and from the last
    // check box back to the code.
    UiHelper.addEnterFocusHandler (epigrafeField, new JComponent[] {
      nombreField
    });

    UiHelper.addEnterFocusHandler (nombreField, new JComponent[] {
      tipoCombo
    });

    UiHelper.addEnterFocusHandler (invisibleCheck, new JComponent[] {
      epigrafeField
    });

    GridFormPanel pnl = new GridFormPanel();
    pnl.setBorder (new LabeledBorder());

    pnl.addLabeledRow ("Línea:", lineaField);
    pnl.addLabeledRow ("Epígrafe:", epigrafeField);

    StackPanel panelCheckBoxes = new StackPanel (true);
    panelCheckBoxes.setBorder (new LabeledBorder());
    panelCheckBoxes.add (soloPositivoCheck);
    panelCheckBoxes.add (soloEjercicioCheck);
    panelCheckBoxes.add (invisibleCheck);
    panelCheckBoxes.add (new JLabel(), 1);

    StackPanel col1 = new StackPanel (false);

    col1.add (pnl);
    col1.add (tipoCombo, 1);
    col1.add (panelCheckBoxes, 1);

    JPanel nombrePanel = new JPanel (new BorderLayout());
    nombrePanel.add (new JLabel ("Nombre: "), BorderLayout.NORTH);

    JPanel epigrafePanel = new JPanel (new BorderLayout());
    epigrafePanel.setBorder (new EmptyBorder (0, 2, 0, 0));
    epigrafePanel.add (nombrePanel, BorderLayout.WEST);
    epigrafePanel.add (nombreField, BorderLayout.CENTER);

    StackPanel arriba = new StackPanel (true);
    arriba.add (col1);
    arriba.add (epigrafePanel, 1);

    SplitPane p = new SplitPane (true, getTable(), arriba);
    p.setResizeWeight (1.0);

    return p;
  }

  @Override
  public void beforeSave() throws SQLException {

    // computamos el padre
    Row columns = getRecord();

    // PADRE is the code up to its last dot, so "1.2.3" gives "1.2". A code without a dot is a top
    // heading and has no parent. No code leaves PADRE with whatever it held (a balance saved with
    // its headings' page prepared as its child).
    String str = columns.getStringByName ("EPIGRAFE");
    int pos = str == null ? -1 : str.lastIndexOf ('.');

    if (pos != -1) {
      str = str.substring (0, pos);
      columns.setValueByName ("PADRE", str);
    } else if (str != null)
      columns.setValueByName ("PADRE", null);

    // The base hook runs after PADRE is set, so it sees the derived value.
    super.beforeSave();

    // Top headings skip this check. For "1.2.3", the row with code "1.2" in the same balance and
    // group must exist and be of type A, otherwise the save stops with one of the two messages.
    if (!columns.isNullByName ("PADRE")) {
      PreparedStatement st =
        getConnection().prepareStatement ("SELECT TIPO FROM BALANEPI WHERE BALANCE=? AND GRUPO=? AND EPIGRAFE=?");
      String tipo;

      try {
        int i = 1;

        st.setObject (i++, columns.getValueByName ("BALANCE"));
        st.setObject (i++, columns.getValueByName ("GRUPO"));
        st.setObject (i++, columns.getValueByName ("PADRE"));

        ResultSet rs = st.executeQuery();

        if (!rs.next()) {
          throw new SQLException ("El epígrafe padre no existe");
        }

        tipo = rs.getObject (1).toString();
      } finally {
        st.close();
      }

      if (!tipo.equals ("A")) {
        throw new SQLException ("El epígrafe padre debe ser de tipo 'acumulador'");
      }
    }
  }

  @Override
  public void prepareSave() throws SQLException {

    super.prepareSave();

    // A balance saved with this page prepared as its child has no heading loaded: nothing to check
    // (a null code would take the top headings, whose PADRE is null, for its children).
    if (epigrafeField.get() == null)
      return;

    // Each of the three checks below runs only for the types that forbid its kind of row, so every
    // type skips one check and faces the other two.
    char tipo = getRecord().getCharByName ("TIPO");
    PreparedStatement st;

    // A heading with child headings must be of type A; its children are the rows whose PADRE
    // equals this code.
    if (tipo != 'A') {
      st =
        getConnection().prepareStatement (
          "SELECT TIPO FROM BALANEPI ORDER BY BALANCE,GRUPO,PADRE INDEX BALANCE=?,GRUPO=?,PADRE=?");

      int i = 1;

      // The keys come from the frame's code field, the group selector and this page's code field
      // rather than from the record.
      st.setObject (i++, frame.codigoField.get());
      st.setObject (i++, frame.grupoCombo.get());
      st.setObject (i++, epigrafeField.get());

      // Only whether a row exists matters, so a single row is fetched.
      st.setFetchSize (1);

      boolean hijos = st.executeQuery().next();

      st.close();

      if (hijos) {
        throw new SQLException (
          "El epígrafe tiene hijos, por tanto, debería ser de tipo 'acumulador'");
      }
    }

    // Accounts in BALEPICU for this heading require type C. For example, a heading changed from C
    // to A while its accounts remain is refused here.
    if (tipo != 'C') {
      st =
        getConnection().prepareStatement (
          "SELECT GRUPO FROM BALEPICU ORDER BY BALANCE,GRUPO,EPIGRAFE INDEX BALANCE=?,GRUPO=?,EPIGRAFE=?");

      int i = 1;

      st.setObject (i++, frame.codigoField.get());
      st.setObject (i++, frame.grupoCombo.get());
      st.setObject (i++, epigrafeField.get());

      st.setFetchSize (1);

      boolean cuentas = st.executeQuery().next();

      st.close();

      if (cuentas) {
        throw new SQLException (
          "El epígrafe tiene cuentas asignadas, por tanto, debería ser de tipo 'cuenta'");
      }
    }

    // Summands in BALEPISUM for this heading require type F.
    if (tipo != 'F') {
      st =
        getConnection().prepareStatement (
          "SELECT GRUPO FROM BALEPISUM ORDER BY BALANCE,GRUPO,EPIGRAFE INDEX BALANCE=?,GRUPO=?,EPIGRAFE=?");

      int i = 1;

      st.setObject (i++, frame.codigoField.get());
      st.setObject (i++, frame.grupoCombo.get());
      st.setObject (i++, epigrafeField.get());

      st.setFetchSize (1);

      boolean sumandos = st.executeQuery().next();

      st.close();

      if (sumandos) {
        throw new SQLException (
          "El epígrafe tiene sumandos asignados, por tanto, debería ser de tipo 'fórmula'");
      }
    }
  }

  /**
   * Despliega la subpagina correspondiente.
   */
  @Override
  public void showMenu() {

    // Types C and F open the BALEPICU or BALEPISUM form with this page's key; type A and any other
    // value do nothing.
    switch (getRecord().getCharByName ("TIPO")) {
      case 'C':
        getApplication().runForm ("BALEPICU", getKeyRecord());
        break;
      case 'F':
        getApplication().runForm ("BALEPISUM", getKeyRecord());
        break;
    }
  }

}
