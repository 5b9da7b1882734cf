/*
 * Gives the one-character status column for a collection row: blank if not unpaid, "G" or "X"
 * otherwise.
 */
package app.ui;

import lib.util.Converter;

class StatusRenderer implements Converter
{
   final CollectionsPanel p;
   
   StatusRenderer(CollectionsPanel p)
   {
      this.p = p;
   }
   
   @Override
   public Object convert(Object o)
   {
      Row r = (Row)o;
      // A null IMPAGADO means pending. Otherwise IMPAGASTO true gives "G" and false gives "X".
      return r.isNullByName("IMPAGADO") ? "" :
         r.getBooleanByName("IMPAGASTO") ? "G" : "X";
   }
}
