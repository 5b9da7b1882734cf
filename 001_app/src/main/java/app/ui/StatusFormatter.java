/*
 * Shows a row's unpaid mark: blank when IMPAGADO is null, otherwise G when IMPAGASTO is true and X
 * when it is false.
 */
package app.ui;

import lib.util.Converter;

class StatusFormatter implements Converter
{
   final CollectionSearchPanel owner;

   StatusFormatter(CollectionSearchPanel o)
   {
      this.owner = o;
   }

   @Override
   public Object convert(Object src)
   {
      Row collectionRecord = (Row) src;
      return collectionRecord.isNullByName("IMPAGADO") ? "" :
	    (collectionRecord.getBooleanByName("IMPAGASTO") ? "G" : "X");
   }
}
