/*
 * Background task that moves the owner field's controller to the start, then reloads the field's
 * value only when the following previous() call returns true.
 */
package app.ui;

import java.io.PrintStream;
import java.sql.SQLException;

 class FirstRecordTask extends BackgroundTask 
 {
    final BaseField owner;
    
    FirstRecordTask (BaseField data, PrintStream out)
      {
        super(out);
        
        this.owner = data;
      }

    @Override
    public void perform() throws SQLException 
     {
        this.owner.controller.seekFirst();
        
        if (this.owner.controller.previous()) this.owner.loadValue();
    }
}
