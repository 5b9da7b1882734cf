/*
 * Horizontal text positions; TextLabel indexes copyValues with the stored ordinal.
 */
package app.ui;

public enum HAlign
{
  LEFT,
  CENTER,
  RIGHT;

  public static HAlign[] copyValues()
  {
    return values().clone();
  }
}
