/*
 * After the group field changes, copies the balance's group name into epigrafeField: "1" copies
 * GRUPO1, "2" copies GRUPO2, and anything else clears the field.
 */
package app.ui;

class GrupoSelectionHandler extends BackgroundTask {

  final EpigrafeCuentasPage page;

  GrupoSelectionHandler (EpigrafeCuentasPage page, MessageHandler handler) {
    super (handler);
    this.page = page;
  }

  @Override
  public void perform() {
    final Object grupo = page.frame.grupoField.get();

    if ("1".equals (grupo)) {
      page.epigrafeField.set (page.grupo1Field.get());
    } else if ("2".equals (grupo)) {
      page.epigrafeField.set (page.grupo2Field.get());
    } else {
      page.epigrafeField.set ((Object) null);
    }
  }

}
