/*
 * Handles an action event by calling the owner's runFirst unless the field is already busy, and
 * reports any Throwable through the owner's printStream.
 */
package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import lib.util.PlatformUtil;

class FirstActionListener implements ActionListener
{
    final BaseField owner;
    
    FirstActionListener(BaseField data)
      {
        this.owner = data;
      }
    
    @Override
    public void actionPerformed(ActionEvent ev)
    {
         try
         {
	    if (this.owner.tryEnter()) return;
	    this.owner.runFirst();
         }
         catch (Throwable t)
         {
            PlatformUtil.reportError(this.owner.printStream, t);
         }
         finally
         {
            // Always balances the increment from tryEnter, including when it returned early.
            this.owner.leave();
         }
    }
}
