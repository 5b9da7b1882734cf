/*
 * Selects all text in the owner's component; loadValue queues it only for JTextField components.
 */
package app.ui;

import javax.swing.JTextField;

class SelectAllRunnable implements Runnable
{
    final BaseField owner;
    
    SelectAllRunnable(BaseField data)
      {
        this.owner = data;
      }
    
    @Override
    public void run() 
      {
	((JTextField)this.owner.component).selectAll();
      }
}
