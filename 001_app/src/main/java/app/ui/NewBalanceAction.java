package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;

class NewBalanceAction implements ActionListener {

  final BalanceFrame frame;
  
  final BalancesPage page;

  NewBalanceAction(BalancesPage page, BalanceFrame owner) {
    this.page = page;
    this.frame = owner;
  }

  @Override
  public void actionPerformed (ActionEvent e) {

    // With no balance loaded the group change is ignored. Otherwise the epigrafes are reloaded at
    // BALANCE and the chosen GRUPO, and the epigrafe loaded (of the other group) is cleared.
    if (!page.getRecord().isNullByName ("CODIGO")) {
      Row key = new Row();

      key.addColumn ("BALANCE", page.frame.codigoField);
      key.addColumn ("GRUPO", page.frame.grupoCombo);

      page.frame.epigrafesPage.getTable().reloadAtKey (key, false);
      try {
        page.frame.epigrafesPage.clearTable();
      } catch (SQLException x) {
        page.frame.epigrafesPage.printError (x);
      }
    }
  }
}
