package app.ui;

import java.io.PrintStream;
import java.sql.SQLException;

 class ClearTask extends BackgroundTask 
 {
    final BaseField owner;
    
    ClearTask (BaseField data, PrintStream out)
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
