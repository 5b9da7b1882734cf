/*
 * Date formatter that puts a fixed prefix, such as "Madrid, ", in front of the formatted date.
 */
package app.ui;

class PrefixDateFormat extends DateFormatter {
  final String prefix;
  final LetterLayout layout;
  
  
  PrefixDateFormat (LetterLayout layout, String fmt, 
      String lang, String prefix) {
    super (fmt, lang);
    this.layout = layout;
    this.prefix = prefix;
  }
  
  
  @Override
  public String format (Object o) {
    return prefix + super.format (o);
  }
  
  
}
