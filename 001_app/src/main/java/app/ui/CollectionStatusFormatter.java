/*
 * Converts a receipt row into its one-letter status: an empty string when IMPAGADO is null, "G"
 * when IMPAGASTO is true, otherwise "X".
 */
package app.ui;

import lib.util.Converter;

class CollectionStatusFormatter implements Converter {
  final CollectionsDialog owner;

  CollectionStatusFormatter(CollectionsDialog app) {
    owner = app;
  }

  @Override
  public Object convert(Object object) {
    Row record = (Row) object;
    return (record.isNullByName("IMPAGADO") ? "" :
      record.getBooleanByName("IMPAGASTO") ? "G" : "X");
  }
}
