/*
 * Supplies the letterhead layer for each page: a fresh frame with the color-origin setting and the
 * shared content. It returns null when the query had no rows or the page is a recorded duplex back
 * side.
 */
package app.ui;

import java.awt.Rectangle;

class LetterPageSource extends PageSource {
  final LetterDocument document;


  LetterPageSource (LetterDocument document, Rectangle bounds) {
    super (bounds);
    this.document = document;
  }
  
  
  @Override
  public PageFrame pageAt (int pageNo) {
    if (!document.hasRows || document.skippedRows.contains (Integer.valueOf (pageNo))) {
      return null;
    }
    PageFrame p = document.layout.newPage();
    p.setColorOrigin (document.layout.colorOrigin);
    p.addChild (document.layout.content);
    return p;
  }  
  
}
