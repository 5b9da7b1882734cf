/*
 * Asks the field's controller to search backward in the field's data, and reloads the field's
 * value when that search succeeds.
 */
package app.ui;

import java.io.PrintStream;
import java.sql.SQLException;

import lib.util.ValueEquality;

class NextRecordTask extends BackgroundTask
{
    final BaseField owner;

    NextRecordTask(BaseField data, PrintStream out)
      {
        super(out);
        this.owner = data;
      }
    
    @Override
    public void perform() throws SQLException
      {
        // e is true when the data's value under the field's name still equals the field's current
        // value.
        final boolean e = ValueEquality.equalValues(this.owner.data.getValueByName(owner.name), this.owner.current);
        if (this.owner.controller.findBackward(this.owner.data, e)) this.owner.loadValue();
      }
}
