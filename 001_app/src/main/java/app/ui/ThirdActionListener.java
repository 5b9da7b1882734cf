/*
 * Calls the owning field's runThird for each action event, returning early while the field is busy
 * and passing any Throwable to the owner's printStream.
 */
package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import lib.util.PlatformUtil;

class ThirdActionListener implements ActionListener
{
    final BaseField owner;
    
    ThirdActionListener(BaseField data)
      {
        this.owner = data;
      }
    
    @Override
    public void actionPerformed(ActionEvent ev)
    {
         try
         {
            if (owner.tryEnter()) return;
            owner.runThird();
         }
         catch (Throwable t)
         {
            PlatformUtil.reportError(owner.printStream, t);
         }
         finally
         {
            // Keeps the busy count balanced, since tryEnter increments it on every call.
            owner.leave();
         }
    }
}
