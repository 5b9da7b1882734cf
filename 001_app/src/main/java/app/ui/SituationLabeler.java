/*
 * Labels rows for LinkCollectionsDialog by status: '0' Pendiente, '1' the label given by the
 * dialog, '2' Pagado, and any other code gets the placeholder.
 */
package app.ui;

import lib.util.Converter;

class SituationLabeler implements Converter
{
  final String label;
  final LinkCollectionsDialog owner;
  
  SituationLabeler(LinkCollectionsDialog owner, String label)
  {
    this.owner = owner;
    this.label = label;
  }
  
  @Override
  public Object convert(Object x)
  {
    Row record = (Row)x;
    char status = record.getCharByName("SITUACION");
    switch (status)
    {
      case '0' : return "Pendiente";
      case '1' : return label;
      case '2' : return "Pagado";
      default: return "?????????";
    }
  }
}
