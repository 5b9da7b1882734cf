/*
 * Turns a short press and release over a link into a page load: the press stores its coordinates
 * in the shared HelpPage's loadCount and renderCount, and the release opens currentPage, which the
 * hyperlink listener sets.
 */
package app.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class LinkClickAdapter extends MouseAdapter
{
    final HelpWindow pane;
    final HelpPage handler;
  
    LinkClickAdapter(HelpPage helpPage, HelpWindow helpWindow)
    {
        handler = helpPage;
        pane = helpWindow;
    }

    public void mousePressed(MouseEvent theEvent)
    {
        handler.loadCount = theEvent.getX();
        handler.renderCount = theEvent.getY();
    }

    public void mouseReleased(MouseEvent theEvent)
    {
        // A press at (5,5) and a release at (11,13) give 36 + 64 = 100, which is not below 100, so
        // no page opens.
        int currentX = handler.loadCount - theEvent.getX();
        int currentY = handler.renderCount  - theEvent.getY();
        
        // only treat it as a click when the mouse moved less than 10 pixels
        if  (handler.currentPage != null  && currentX * currentX + currentY*currentY < 100 ) 
        {
            handler.showPageWaiting(handler.currentPage);
        }
    }
}
