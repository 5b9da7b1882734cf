/*
 * Background task that seeks the owner's controller to the end and loads the field's value only
 * when next() then reports a record.
 */
package app.ui;

import java.io.PrintStream;
import java.sql.SQLException;

class LastRecordTask extends BackgroundTask
{
    final BaseField owner;

    LastRecordTask(BaseField data, PrintStream out)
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
