/*
 * Routes hyperlink events to the shared HelpPage: activating a link opens its URL through
 * showPageWaiting, and entering or leaving a link records or clears currentPage so that a later
 * mouse release can open the hovered link.
 */
package app.ui;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

class LinkActivationListener implements HyperlinkListener
{
    final HelpWindow pane;

    final HelpPage handler;
    
    LinkActivationListener(HelpPage helpPage, HelpWindow helpWindow)
    {
        this.handler = helpPage;
        this.pane = helpWindow;
    }

    public void hyperlinkUpdate(HyperlinkEvent theEvent)
    {
        if (theEvent.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
        {
            handler.showPageWaiting(theEvent.getURL());
        }
        else if (theEvent.getEventType() == HyperlinkEvent.EventType.ENTERED)
        {
            handler.currentPage = theEvent.getURL();
        }
        else if (theEvent.getEventType() == HyperlinkEvent.EventType.EXITED)
        {
            // Clearing on exit means a release made outside any link opens nothing.
            handler.currentPage = null;
        }
    }
}
