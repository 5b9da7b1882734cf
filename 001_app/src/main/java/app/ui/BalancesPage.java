/*
 * Master page over BALANCES, keyed by CODIGO, that also builds the frame's group selector and lays
 * out the top of the window. Choosing a group fires NewBalanceAction, which reloads the headings
 * of the loaded balance for that group.
 */
package app.ui;

import java.awt.BorderLayout;

/**
 * Pagina de Balances - Principal.
 */
class BalancesPage extends DataForm {

  //~ Contexto de la Aplicacion --------------------------------------------------------------------

  private CodeTextField nombreField = new CodeTextField (40);

  private CodeTextField grupo1Field = new CodeTextField (40);

  private CodeTextField grupo2Field = new CodeTextField (40);

  final BalanceFrame frame;

  //~ Constructores --------------------------------------------------------------------------------

  BalancesPage(BalanceFrame owner) {
    super (owner, "BALANCES", "Balances");
    this.frame = owner;

    Row columns = getRecord();

    columns.addColumn ("CODIGO", owner.codigoField);
    columns.addColumn ("NOMBRE", nombreField);
    columns.addColumn ("GRUPO1", grupo1Field);
    columns.addColumn ("GRUPO2", grupo2Field);

    setKeyColumns ("CODIGO");
    addTableLookup ("CODIGO");
    addTableLookup ("NOMBRE");

    addRequiredCheck (nombreField, "Nombre");


    // Each item carries the GRUPO value "1" or "2", which EpigrafePage stores through its holder
    // on this combo.
    owner.grupoCombo = new ChoiceGroup (false);
    owner.grupoCombo.addItem ("G1", "1");
    owner.grupoCombo.addItem ("G2", "2");

    owner.grupoCombo.finishInit();
    owner.grupoCombo.addActionListener (new NewBalanceAction (this, owner));

    setComponentEnabled (owner.grupoCombo, true);
  }

  //~ Metodos --------------------------------------------------------------------------------------

  /**
   * Organiza el panel de filtros principal.
   */
  final void layoutFilters() {

    GridFormPanel form = new GridFormPanel();
    form.setBorder (new LabeledBorder());

    form.addLabeledPair ("Balance:", frame.codigoField, nombreField);
    form.addLabeledRow ("Grupo 1:", grupo1Field);
    form.addText ("  ");
    form.addText ("Epígrafes:");
    form.addLabeledRow ("2:", grupo2Field);
    form.addText ("  ");
    form.addComponent (frame.grupoCombo);

    // Filters go north and the heading page's panel goes in the centre, so this must run after
    // frame.epigrafesPage is set, as the BalanceFrame constructor ensures.
    frame.getContentPane().add (form, BorderLayout.NORTH);
    frame.getContentPane().add (frame.epigrafesPage.createPanel(), BorderLayout.CENTER);
  }

}
