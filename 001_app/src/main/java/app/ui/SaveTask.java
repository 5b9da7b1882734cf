package app.ui;

import java.io.PrintStream;
import java.sql.SQLException;

class SaveTask extends BackgroundTask
{
    final BaseField owner;

    SaveTask(BaseField data, PrintStream out)
      {
        super(out);
        this.owner = data;
      }
    
    @Override
    public void perform() throws SQLException {
        this.owner.controller.seekLast();
        if (this.owner.controller.next()) this.owner.loadValue();
    }
}
