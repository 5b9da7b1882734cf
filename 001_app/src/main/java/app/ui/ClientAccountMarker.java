package app.ui;

import lib.util.Converter;
import lib.util.ValueEquality;

class ClientAccountMarker implements Converter
{
  final ClientBankForm owner;

  ClientAccountMarker( ClientBankForm f )
    { owner = f; }

  // Marks the account that is set as the client's default bank account
  @Override
  public Object convert( Object value )
  {
    // Compares the client's CUEBAN with this row's CODIGO; a match shows X in the narrow grid
    // column.
    Row r = owner.owner.form.getDetailValues("CLIENTES");
    Row r2 = (Row)value;
    return ValueEquality.equalValues(r.getValueByName("CUEBAN"),r2.getValueByName("CODIGO")) ? "X" : null;
  }
}
