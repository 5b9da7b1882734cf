/*
 * Renders a row's MATERIAL flag as "X" when true and null otherwise.
 */
package app.ui;

import lib.util.Converter;

final class MaterialMarker implements Converter {
  @Override
  public Object convert(Object value) {
    boolean material = ((Row)value).getBooleanByName("MATERIAL");
    return material ? "X" : null;
  }
}
