/*
 * Action listener that hides the owning HoverMenu's popup whenever any action fires, passing false
 * for both arguments.
 */
package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ActionRelay
    implements ActionListener
{

    ActionRelay(HoverMenu hovermenu)
    {
        controller = hovermenu;
    }

    @Override
	public void actionPerformed(ActionEvent actionevent)
    {
        controller.setPopupShown(false, false);
    }

    final HoverMenu controller;
}
