/*
 * Data form for creditors over ACREEDORES, optionally calling configureQuery during construction.
 */
package app.ui;

public class CreditorsList extends SupplierForm {

  final CreditorList owner;

  protected CreditorsList(CreditorList list, boolean init) {
    super(list, "ACREEDORES", "ACREEDOR", "Acreedores", false);
    owner = list;
    if (init)
      configureQuery();
  }

}
