/*
 * Turns a collection row into a situation label. A row that has a group shows "Agrupado" only when
 * its status is '2'. An ungrouped row maps '0' to '3' to Pendiente, Remesado, Pagado and Impagado,
 * and any other code gets the placeholder.
 */
package app.ui;

import lib.util.Converter;

class CollectSituationLabeler implements Converter
{
  final VatBookPanel owner;
  final CollectPage page;
  
  CollectSituationLabeler(CollectPage page, VatBookPanel owner)
  {
    this.page = page;
    this.owner = owner;
  }
  
  @Override
  public Object convert(Object x)
  {
    Row record = (Row)x;
    char status = record.getCharByName("COBROS.SITUACION");
    // Collections that belong to a group
    if (!record.isNullByName("COBROS.GRUPO"))
    {
      // A grouped row with any status other than '2' gets the placeholder.
      return (status == '2') ? "Agrupado" : "?????????";
    }
    else
    {
      switch (status)
      {
        case '0' : return "Pendiente";
        case '1' : return "Remesado";
        case '2' : return "Pagado";
        case '3' : return "Impagado";
        default: return "?????????";
      }
    }
  }
}
