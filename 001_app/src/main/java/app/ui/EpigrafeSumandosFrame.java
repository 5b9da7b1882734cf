/*
 * Window for editing the summands of a formula heading. Its fields hold the heading key and names
 * shared by the heading page and the detail window.
 */
package app.ui;

/**
 * Formulario de mantenimiento de los sumandos por epígrafe.
 */
public class EpigrafeSumandosFrame extends FormWindow {

  //~ Contexto -------------------------------------------------------------------------------------

  SumandosPage sumandosPage;

  BalanceSumWindow detailPage;

  CodeTextField balanceField = new IntegerField (4);

  CodeTextField nombreField = new CodeTextField (40);

  CodeTextField epigrafeField = new CodeTextField (15);

  CodeTextField tipoField = new CodeTextField (1);

  CodeTextField padreField = new CodeTextField (15);

  //~ Constructores --------------------------------------------------------------------------------

  /**
   * Crea el formulario de sumandos por epígrafe.
   */
  public EpigrafeSumandosFrame (Application app) {
    super (app);

    sumandosPage = new SumandosPage (this);
    // The detail window must exist before createPanel, which places
    // frame.detailPage.buildContent() in the centre.
    detailPage = new BalanceSumWindow (this);
    sumandosPage.createPanel();

    setResizable (true);
  }

}
