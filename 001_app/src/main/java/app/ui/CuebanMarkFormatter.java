/*
 * Marks a browse row with X when its CLIENTES.CUEBAN value is not null, and leaves it blank
 * otherwise.
 */
package app.ui;

import lib.util.Converter;

class CuebanMarkFormatter implements Converter
{
   final CollectionSearchPanel owner;

   CuebanMarkFormatter(CollectionSearchPanel o)
   {
      this.owner = o;
   }

   @Override
   public Object convert(Object src)
   {
      return ((Row) src).isNullByName("CLIENTES.CUEBAN") ? "" : "X";
   }
}
