/*
 * After the group field of the summands frame changes, puts GRUPO1 or GRUPO2 of the loaded balance
 * into padreField for "1" or "2"; any other value, null included, clears it.
 */
package app.ui;

class GrupoSumandoChangeAction extends BackgroundTask {

  final SumandosPage page;

  GrupoSumandoChangeAction (SumandosPage page, MessageHandler handler) {
    super (handler);
    this.page = page;
  }

  @Override
  public void perform() {
    final Object grupo = page.frame.tipoField.get();

    if ("1".equals (grupo)) {
      page.frame.padreField.set (page.grupo1Field.get());
    } else if ("2".equals (grupo)) {
      page.frame.padreField.set (page.grupo2Field.get());
    } else {
      page.frame.padreField.set ((Object) null);
    }
  }

}
