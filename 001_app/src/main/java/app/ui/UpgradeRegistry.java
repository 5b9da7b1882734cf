/*
 * Version updater targeting 7.0.8 that marks 4.7 unsupported and registers the chain of migrations
 * from 4.7.1 through 7.0.8, each keyed by the version it belongs to.
 */
package app.ui;


public class UpgradeRegistry extends DatabaseVersionUpdater
{
  public UpgradeRegistry(Application ownerApp)
  {
    super(ownerApp,"7.0.8");
  }


  public void applyChanges()
  {
    addUnsupportedVersion("4.7");

    // Keys run in ascending version order; "6" and "7" appear as bare major versions between the
    // dotted ones.
    addUpdate("4.7.1",new UpgradeCollectionLetters());
    addUpdate("4.7.2",new TiposRetIva347Migration());
    addUpdate("4.7.3",new IspColumnMigration());
    addUpdate("4.7.6",new DuplexColumnMigration());
    addUpdate("5.0.4",new ContactosStatusMigration());
    addUpdate("5.0.7",new InmuebleColumnMigration());
    addUpdate("6",new RecoverSaldosMigration());
    addUpdate("6.0.2",new TalonCartaColumnsMigration());
    addUpdate("6.0.6",new ReciboFlagsMigration());
    addUpdate("6.0.7",new TotalPagarMigration());
    addUpdate("6.1",new IvaRepLineTablesMigration());
    addUpdate("6.1.3",new IspDefaultMigration());
    addUpdate("6.1.5",new IspSchemaMigration());
    addUpdate("7",new DocumentTablesMigration());
    addUpdate("7.0.5",new FontObservMigration());
    addUpdate("7.0.8",new RecMigration());
  }
}
